/*
 * Plays a zoom-in animation and enables the layout when it becomes visible, and plays a zoom-out
 * while disabling it when it becomes invisible or gone. Each constructor loads both animations
 * through initAnimations, and both report to this layout, whose onAnimationEnd clears the finished
 * animation.
 */
package unnamed;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.Qualavio.controlcenter.R;

public class ZoomLayout extends ConstraintLayout implements Animation.AnimationListener {
  private String tag;
  private Animation zoomInAnimation, zoomOutAnimation;
  
  
  public ZoomLayout (Context context, AttributeSet attributeSet, int defaultStyle) {
    super(context, attributeSet, defaultStyle);
    this.tag = "ConstraintLayoutZoomAnimation";
    this.initAnimations(context);
  }

  
  public ZoomLayout(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    this.tag = "ConstraintLayoutZoomAnimation";
    this.initAnimations(context);
  }

  
  public ZoomLayout (Context context) {
    super(context);
    this.tag = "ConstraintLayoutZoomAnimation";
    this.initAnimations(context);
  }
  
  
  /**
   * Called by each constructor after super, so both animations exist once construction completes.
   */
  private void initAnimations (Context context) {
    this.zoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
    this.zoomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
    this.zoomInAnimation.setAnimationListener(this);
    this.zoomOutAnimation.setAnimationListener(this);
  }


  @Override 
  public void onAnimationEnd (Animation animation) {
    ZoomLayout.this.clearAnimation();
  }


  @Override 
	public void onAnimationRepeat (Animation animation) {
    
  }


  @Override 
	public void onAnimationStart (Animation animation)
  { }


  @Override 
  public void setVisibility (int visibility) {
    // Animations run only on a real change of visibility, so repeated calls with the same value
    // just reach super; the animation is started before super applies the new visibility.
    if (this.getVisibility() != visibility)
      if (visibility == VISIBLE) {
        ZoomLayout.this.setEnabled(true);
        
        if (this.zoomInAnimation != null)
          ZoomLayout.this.startAnimation(this.zoomInAnimation);
      } else {
        // Both INVISIBLE and GONE take this branch.
        ZoomLayout.this.setEnabled(false);
        
        if (this.zoomOutAnimation != null)
          ZoomLayout.this.startAnimation(this.zoomOutAnimation);
      }
    
    super.setVisibility(visibility);
  }

}
