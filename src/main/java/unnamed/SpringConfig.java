package unnamed;

/**
 * The spring of a SpringAnimator: its stiffness, damping ratio and rest position.
 */
public final class SpringConfig {
    /**
     * The value the spring comes to rest at.
     */
    public double targetPosition = 0;
    float stiffness = 1500f;
    float dampingRatio = 0.5f;

    /**
     * 1 settles without overshoot; below 1 the spring bounces, the more the lower it is.
     */
    public void setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
    }

    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }
}
