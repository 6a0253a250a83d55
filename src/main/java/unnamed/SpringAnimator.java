package unnamed;

import android.view.Choreographer;
import android.view.View;

/**
 * Moves one property of a view from its start value to springConfig.targetPosition like a damped
 * spring, one step each frame, until it is closer than minVisibleChange and nearly still.
 */
public final class SpringAnimator implements Choreographer.FrameCallback {
    public SpringConfig springConfig = new SpringConfig();
    /**
     * The smallest change, in the property's unit, that still shows.
     */
    public float minVisibleChange = 1f;
    private final View view;
    private final AnimationDirections direction;
    private float value;
    private float velocity;
    private long lastFrameNanos;
    private boolean running;

    public SpringAnimator(View view, AnimationDirections direction, float finalPosition) {
        this.view = view;
        this.direction = direction;
        springConfig.targetPosition = finalPosition;
    }

    public void setStartValue(float value) {
        this.value = value;
    }

    public void setEndValue(float value) {
        springConfig.targetPosition = value;
    }

    public void start() {
        velocity = 0;
        lastFrameNanos = 0;
        direction.property.set(view, value);
        if (!running) {
            running = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        float seconds = lastFrameNanos == 0 ? 0.016f : (frameTimeNanos - lastFrameNanos) / 1e9f;
        lastFrameNanos = frameTimeNanos;
        float target = (float) springConfig.targetPosition;
        float omega = (float) Math.sqrt(springConfig.stiffness);
        // Steps of 1 ms keep the integration stable at any frame rate.
        for (float t = 0; t < seconds; t += 0.001f) {
            float acceleration = -omega * omega * (value - target)
                    - 2 * springConfig.dampingRatio * omega * velocity;
            velocity += acceleration * 0.001f;
            value += velocity * 0.001f;
        }
        // At rest once it is within minVisibleChange and moves less than that in a 16 ms frame.
        running = Math.abs(value - target) >= minVisibleChange
                || Math.abs(velocity) * 0.016f >= minVisibleChange;
        if (running) {
            Choreographer.getInstance().postFrameCallback(this);
        } else {
            value = target;
        }
        direction.property.set(view, value);
    }
}
