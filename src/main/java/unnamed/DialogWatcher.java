package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the system closes the open dialogs (Home, Recents, the power menu) or the
 * screen goes off. The owner registers receiver with intentFilter on context.
 */
public final class DialogWatcher {
    DialogListener listener;
    BroadcastReceiver receiver;
    final Context context;
    final IntentFilter intentFilter = new IntentFilter();

    public DialogWatcher(Context context) {
        this.context = context;
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    public interface DialogListener {
        /** A system window opens and asks the dialogs to close. */
        void onDialogOpened();

        /** The screen went off. */
        void onScreenOff();
    }

    final class DialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onScreenOff();
            } else {
                listener.onDialogOpened();
            }
        }
    }
}
