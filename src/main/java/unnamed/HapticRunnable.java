/*
 * Vibrates the layout's vibrator once for 38 ms, using a VibrationEffect with amplitude 50 on
 * Android O and later and the duration-only call on older versions.
 */
package unnamed;

import android.os.Build;
import android.os.VibrationEffect;

final class HapticRunnable implements Runnable {
  final FadeLayout layout;
  
  
  HapticRunnable (FadeLayout layout) {
    this.layout = layout;
  }
  
  
  @Override 
  public final void run () {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      layout.vibrator.vibrate(VibrationEffect.createOneShot(38L, 50));
    else
      layout.vibrator.vibrate(38L);
  }
}
