// Stand-in for a Samsung device's own android.os.Vibrator, for compiling only: it declares the
// members the app calls, including Samsung's sem* additions. The build compiles it with the app
// and deletes its classes right after, so at run time the host's own Vibrator is loaded and the
// sem* calls fail into the app's plain-vibration fallback.
package android.os;

import android.media.AudioAttributes;

public abstract class Vibrator {

    public enum SemMagnitudeTypes { TYPE_TOUCH }

    public abstract void vibrate(long milliseconds);

    public abstract void vibrate(VibrationEffect effect);

    public abstract boolean semIsHapticSupported();

    public abstract void semVibrate(int index, int repeat, AudioAttributes attributes, SemMagnitudeTypes type);
}
