package com.solteno.customui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.Qualavio.controlcenter.R;

/**
 * Slides in when made visible and out when hidden, at the edge the animation type names: 0 top,
 * 1 left, 2 right, 3 bottom; 4 fades instead.
 */
public class ConstraintLayoutAnimation extends ConstraintLayout implements Animation.AnimationListener {
    private static final int[] IN = {R.anim.control_view_slide_in_top, R.anim.control_view_slide_in_left,
            R.anim.control_view_slide_in_right, R.anim.control_view_slide_in_bottom, R.anim.fade_in_0};
    private static final int[] OUT = {R.anim.control_view_slide_up_top, R.anim.control_view_slide_left_out,
            R.anim.control_view_slide_right_out, R.anim.control_view_slide_down, R.anim.fade_out_0};
    private int animationType = 4;

    public ConstraintLayoutAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }

    @Override
    public void setVisibility(int visibility) {
        // Animates only on a real change; INVISIBLE and GONE both slide out.
        if (getVisibility() != visibility) {
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    (visibility == VISIBLE ? IN : OUT)[animationType]);
            animation.setAnimationListener(this);
            startAnimation(animation);
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only its own animation is cleared, not a hide animation the panel started since.
        if (getAnimation() == animation) {
            clearAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
