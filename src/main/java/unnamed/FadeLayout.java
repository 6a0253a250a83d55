/*
 * Gives a short haptic tick and fades the layout in when it is attached to a window, and disables
 * it and starts a fade-out on detach. Both animations report to this layout, whose onAnimationEnd
 * clears the finished animation. The vibration first tries the sem-prefixed Vibrator calls and, if
 * they are unsupported or throw, falls back to HapticRunnable on a new thread.
 */
package unnamed;

import android.content.Context;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.Qualavio.controlcenter.R;

public class FadeLayout extends ConstraintLayout implements Animation.AnimationListener {
  String tag;
  Vibrator vibrator;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  

  public FadeLayout (Context context) {
    super(context);
    this.tag = "ConstraintLayoutFade";
    this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    this.fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_0);
    this.fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_0);
    this.fadeInAnimation.setAnimationListener(this);
    this.fadeOutAnimation.setAnimationListener(this);
  }
  
  
  /**
   * Returns true only when the device reports haptic support and the call completes; catching
   * Throwable also covers errors such as NoSuchMethodError where these methods are absent.
   */
  private boolean tryHapticVibrate () {
    try {
      if (this.vibrator.semIsHapticSupported()) {
        this.vibrator.semVibrate(50025, -1, null, Vibrator.SemMagnitudeTypes.TYPE_TOUCH);
        return true;
      }
    } catch (Throwable e) {
      // ignored; the caller falls back to a plain vibration
    }
    
    return false;
  }
  

  /**
   * Shared by both animations, so either one ending clears the view's animation.
   */
  @Override 
  public void onAnimationEnd (Animation animation) {
    FadeLayout.this.clearAnimation();
  }


  @Override 
	public void onAnimationRepeat (Animation animation) {
    
  }


  @Override 
	public void onAnimationStart (Animation animation)
  { }

  
  @Override 
  protected void onAttachedToWindow () {
    super.onAttachedToWindow();
    
    try {
      if (!this.tryHapticVibrate()) {
        try {
          new Thread(new HapticRunnable(this)).start();
        } catch (Throwable e) {
          // ignored
        }
      }
    } catch (Throwable e) {
      // ignored
    }
    
    this.setEnabled(true);
    
    if (this.fadeInAnimation != null)
      this.startAnimation(this.fadeInAnimation);
  }

  
  @Override 
  protected void onDetachedFromWindow () {
    super.onDetachedFromWindow();
    this.setEnabled( false);
    
    if (this.fadeOutAnimation != null)
      this.startAnimation(this.fadeOutAnimation);
  }

}
