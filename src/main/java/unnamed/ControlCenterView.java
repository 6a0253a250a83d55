/*
 * Builds and runs a swipe-in control panel: it inflates quick toggles, up to eight favourite
 * shortcut slots, brightness and volume seek bars and a music strip, and routes their clicks, long
 * clicks, touches and seek bar events back into this one view. A finger drag moves the main panel
 * and fades the background. On release the panel either plays a slide-out animation, whose end
 * calls hidePanels, or springs back into place. Expanded overlays (brightness, sound mode, flash,
 * music, screen timeout) replace the main panel while shown, and swipes are ignored until they
 * close. Volume and brightness writes go through a HandlerThread fed by static last-value fields.
 * A shared main-thread handler runs an auto-hide job that each interaction reschedules, and the
 * drag maths needs setContainerSize to have supplied the container size first.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.os.VibrationEffect;
import android.provider.Settings;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.ChooseCalculatorSettings;
import com.solteno.activity.ChooseCameraSettings;
import com.solteno.activity.ChooseClockSettings;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.customui.ConstraintLayoutAnimation;
import com.solteno.customui.ConstraintLayoutClickAnimation;
import com.solteno.customui.ImageViewClickAnimation;
import com.solteno.customui.VerticalSeekBar;
import com.solteno.view.AirplaneActionView;
import com.solteno.view.AutoRotationSaver;
import com.solteno.view.BluetoothActionView;
import com.solteno.view.BluetoothActionToggleTask;
import com.solteno.view.CalculatorActionView;
import com.solteno.view.CameraActionView;
import com.solteno.view.ClockActionView;
import com.solteno.view.FlashActionView;
import com.solteno.view.MusicPanelLayout;
import com.solteno.view.RotateActionView;
import com.solteno.view.ScreenTimeOutLayout;
import com.solteno.view.SilentActionToggleTask;
import com.solteno.view.SilentActionView;
import com.solteno.view.SyncActionToggleTask;
import com.solteno.view.SyncActionView;
import com.solteno.view.WifiActionToggleTask;
import com.solteno.view.WifiActionView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the single listener for its own children, seek bars, animations, preference changes and
 * the expanded panels, so every callback below works on the shared fields of this one instance.
 * Outside the app's own package the constructor stops early, which leaves most view fields null.
 */
@SuppressLint("ClickableViewAccessibility")
public final class ControlCenterView extends SwipeLayout
        implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, Animation.AnimationListener, SwipeLayout.OnSwipeListener,
        PreferenceStore.PreferenceListener, BrightnessExpandedLayout.PermissionListener,
        MusicLayoutExpanded.ControlMusicListener, MusicLayoutExpanded.StartActivityListener,
        MusicPanelLayout.ControlMusicListener, VerticalSeekBar.OnSeekBarChangeListener,
        ConstraintLayoutClickAnimation.OnStartActivityListener, ImageViewClickAnimation.OnStartActivityListener,
        ScreenTimeOutLayout.OnTimeoutFinishedListener {
    /**
     * Last brightness requested by a drag, on the 0..255 seek bar scale. It is static and read by
     * the worker thread only when message 2 is handled, so if several drags queue up, only the
     * newest value reaches the controller.
     */
    static int lastBrightnessSent = 200;
    /**
     * Last volume requested, already scaled down from the seek bar range to stream steps. The
     * initial -1 differs from any real step, so the first drag is always sent. The worker reads it
     * when it handles message 1.
     */
    static int lastVolumeSent = -1;
    static String TAG = "RelativeLayoutEvent";
    /**
     * Created when the class loads, so it posts to that thread's looper, and every instance shares
     * it. That is why onDetachedFromWindow, which clears all of its callbacks, also drops any
     * pending auto-hide job.
     */
    private static Handler handler = new Handler();
    /**
     * Set when a spring-back had no background drawable whose alpha it could animate. While set,
     * setBackground fades a newly set drawable in from 0 to 255. It is cleared on detach and after
     * a successful alpha animation.
     */
    public boolean blurReady = false;
    public ConstraintLayoutAnimation mainLayout;
    BrightnessController brightnessController;
    SoundModeController soundModeController;
    Vibrator vibrator;
    private int containerWidth = 0;
    private int containerHeight = 0;
    private int panelHeight = 0;
    /**
     * Panel style. Styles 0 and 3 move vertically, 1 and 2 move horizontally, and 4 hides with a
     * fade-out; any other value falls back to the slide-down animation in hideOrAnimatePanel. The
     * constructor and the "position" preference overwrite the initial 4.
     */
    private int animationType = 4;
    /**
     * Maximum music stream volume, read from the sound controller in initViews. Together with
     * maxBrightness it converts between the 0..255 seek bar scale and volume steps in both
     * directions.
     */
    private int maxVolume = 10;
    /**
     * Top of the seek bar scale that both bars use, volume included, and not only brightness.
     */
    private int maxBrightness = 255;
    /**
     * Every click, long click, touch-down on a child and music control action pushes the auto-hide
     * job back by this delay.
     */
    private int autoHideDelay = 60000; // 1 minute
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Framework blur flag. When it is set, drag and release skip the background alpha fades, and a
     * release that springs back reports through onBackKeyPressed.
     */
    private boolean useSamsungBlur = false;
    /**
     * True from the start of a seek bar drag until onTrackingEnded. While it is set, notifySwipe
     * ignores swipes, so moving a bar cannot dismiss the panel.
     */
    private boolean seekBarTracking = false;
    /**
     * Whether a long press on the music strip opens the expanded music panel. It needs both the
     * setting and this package being an enabled notification listener.
     */
    private boolean musicLayoutExpand = false;
    /**
     * True while a slide or fade-out animation of mainLayout is running, so hideOrAnimatePanel
     * does not restart it on a repeated back press or outside tap.
     */
    private boolean animating = false;
    /**
     * Latest raw screen coordinates of the whole-panel drag, updated on down, move and up.
     */
    private float rawX = 0;
    private float rawY = 0;
    /**
     * Extremes reached during the current drag. The maxima are reset to 0 on release, and the
     * minima are seeded with the down point. On release the final point is compared with them to
     * choose between dismissing and springing back.
     */
    private float maxTouchX = 0;
    private float maxTouchY = 0;
    private float minTouchX = 0;
    private float minTouchY = 0;
    /**
     * Pixel distance the finger must travel back from its extreme before a release dismisses the
     * panel. The constructor replaces it with a dimension resource.
     */
    private int minDistance = 100;
    /**
     * Offsets between the finger and the panel edge while dragging. Each is the action margin plus
     * the parent padding on that side; the constructor computes both.
     */
    private int horizontalMargin = 100;
    private int verticalMargin = 100;
    /**
     * Current background alpha, 0..255, driven by the drag. It is also the start value of the
     * release fades and sets their duration.
     */
    private int backgroundAlpha = 255;
    private Context context;
    private Resources resources;
    private PreferenceStore settingsStore;
    private Animation slideUpAnimation;
    private Animation slideLeftOutAnimation;
    private Animation slideRightOutAnimation;
    private Animation slideDownAnimation;
    private Animation fadeOutAnimation;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private ConstraintLayoutClickAnimation timeOutButton;
    private ScreenTimeOutLayout screenTimeOutLayout;
    private FlashExpandedView flashPanel;
    private BrightnessExpandedLayout brightnessPanel;
    private SoundModeExpandedView soundModePanel;
    private MusicLayoutExpanded musicPanel;
    private MusicPanelLayout musicControlPanel;
    private Toast toast;
    private TextView toastText;
    private AppCompatImageView arrowDown;
    private AirplaneActionView airplaneAction;
    private SyncActionView syncAction;
    private WifiActionView wifiAction;
    private BluetoothActionView bluetoothAction;
    private RotateActionView rotateAction;
    private SilentActionView silentAction;
    private VerticalSeekBar brightnessSeekBar;
    private VerticalSeekBar volumeSeekBar;
    private ConstraintLayoutClickAnimation connectionsLayout;
    private ImageViewClickAnimation control1, control2, control3, control4, control5, control6,
            control7, control8;
    private ViewStub controlStub1, controlStub2, controlStub3, controlStub4, controlStub5,
            controlStub6, controlStub7, controlStub8;
    private AppCompatImageView brightnessIcon;
    private AppCompatImageView volumeIcon;
    /**
     * Restores the hint arrow 4 seconds after showToast has faded it out.
     */
    private Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            arrowDown.animate().alpha(1.0F).setDuration(800L).start();
        }
    };
    /**
     * Auto-hide job, posted with autoHideDelay. hidePanels removes it first, so a run it triggers
     * itself is not left queued.
     */
    private Runnable hidePanelsRunnable = new Runnable() {
        @Override
        public void run() {
            hidePanels();
        }
    };
    /**
     * List order is slot order: flashlight, clock, calculator and camera fill control slots 0 to 3
     * when no favourite list is stored.
     */
    private ArrayList<String> defaultFavorites = new ArrayList<>(Arrays.asList(
            "com.Qualavio.controlcenter.control_flashlight",
            "com.Qualavio.controlcenter.control_clock",
            "com.Qualavio.controlcenter.control_calculator",
            "com.Qualavio.controlcenter.control_camera"));
    /**
     * Background drawable kept for alpha animation. Below API 21 it stays null, because
     * setBackground ignores the call there.
     */
    private Drawable background;
    private BackKeyListener backKeyListener;
    private DialogWatcher dialogWatcher;

    /**
     * Records the context and resources and subscribes to preference changes. In the app's own
     * package it then reads dimensions, arms auto-hide, builds the views and wires the dialog
     * watcher. Any failure is swallowed, so the instance can end up only partly built.
     */
    public ControlCenterView(Context context, int animationType) {
        super(context);
        // animation
        this.animationType = animationType;
        try {
            this.context = context;
            this.resources = getResources();
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            settingsStore = PreferenceStoreFactory.getInstance(this.context);
            settingsStore.addListener(this);
            // The expanded music panel depends on notification listener access, so the setting
            // alone is not enough to enable it.
            musicLayoutExpand = getBooleanSetting("music_layout_expand") && isNotificationListenerEnabled();

            // the rest of the setup only runs inside the app's own package
            if (!context.getPackageName().contains("com.Qualavio.controlcenter")) {
                return;
            }
            //
            this.minDistance = this.resources.getDimensionPixelSize(R.dimen.min_distance);
            //
            int margin_action = this.resources.
                    getDimensionPixelOffset(R.dimen.margin_action);
            // For example, a 16 px action margin with 24 px side padding gives a 40 px offset
            // between the finger and the panel's side edge.
            this.horizontalMargin = margin_action
                    + resources.getDimensionPixelOffset(R.dimen.padding_parent_start_end);
            this.verticalMargin = margin_action
                    + resources.getDimensionPixelOffset(R.dimen.padding_parent_bottom);

            // auto hide
            handler.removeCallbacks(hidePanelsRunnable);
            // Starting the timer at construction means a panel that is never touched still hides
            // after autoHideDelay.
            handler.postDelayed(hidePanelsRunnable, autoHideDelay);
            //
            initViews();
            // init dialog watcher
            this.dialogWatcher = new DialogWatcher(context);
            // The listener is assigned before the receiver is created, so both are ready before
            // onAttachedToWindow registers the receiver.
            DialogWatcher watcher = this.dialogWatcher;
            // A system dialog opening and the screen going off both close the open overlay or
            // play the hide animation.
            watcher.listener = new DialogWatcher.DialogListener() {
                @Override
                public void onDialogOpened() {
                    hideOrAnimatePanel();
                }

                @Override
                public void onScreenOff() {
                    hideOrAnimatePanel();
                }
            };
            watcher.receiver = watcher.new DialogReceiver();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Called by the owner with the size of the area the panel lives in. onTouch divides by these
     * sizes and positions the panel with them, so they must be set before a drag. The panel height
     * is refreshed only while the main panel is visible; otherwise the previous value is kept.
     */
    public void setContainerSize(int containerWidth, int containerHeight) {
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        //
        if (mainLayout != null && mainLayout.getVisibility() == View.VISIBLE) {
            panelHeight = mainLayout.getHeight();
        }
    }

    /**
     * Swipes are dropped while a seek bar is being dragged or any overlay is open, so a swipe only
     * ever dismisses the main panel. Directions 0, 1 and 2 pick the up, left and right slide-outs,
     * and any other value slides down. The animation's end reaches onAnimationEnd, which runs
     * hidePanels. Without a main layout the panels are hidden at once.
     */
    @Override
    public void notifySwipe(int direction) {
        if (seekBarTracking
                || (screenTimeOutLayout != null && screenTimeOutLayout.getVisibility() == View.VISIBLE)
                || isChildAttached(brightnessPanel)
                || isChildAttached(soundModePanel)
                || isChildAttached(flashPanel)
                || isChildAttached(musicPanel)) {
            return;
        }
        if (mainLayout != null) {
            switch (direction) {
                case 0:
                    mainLayout.startAnimation(slideUpAnimation);
                    break;

                case 1:
                    mainLayout.startAnimation(slideLeftOutAnimation);
                    break;

                case 2:
                    mainLayout.startAnimation(slideRightOutAnimation);
                    break;

                default:
                    mainLayout.startAnimation(slideDownAnimation);
            }
            return;
        }
        hidePanels();
    }

    /**
     * Touching the brightness bar turns automatic brightness off first, so the manual value
     * written during the drag takes effect. The volume bar only sets the tracking flag.
     */
    @Override
    public void onStartTrackingTouch(final VerticalSeekBar verticalSeekBar) {
        if (verticalSeekBar != null) {
            seekBarTracking = true;
            if (verticalSeekBar.getId() != R.id.seekbar_brightness) {
                return;
            }
            if (brightnessController != null) {
                brightnessController.setAutoBrightness(false);
            }
        }
    }

    /**
     * Only user drags (fromUser true) change system values. Programmatic progress changes only
     * move the bar and update nothing else.
     */
    @Override
    public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser) {
        if (verticalSeekBar != null) {
            final int id = verticalSeekBar.getId();
            if (id != R.id.seekbar_brightness) {
                if (id != R.id.seekbar_volume) {
                    return;
                }
                if (soundModeController != null) {
                    if (fromUser) {
                        setIconVolume(progress);
                        // Converts the 0..255 position to stream steps. With maxVolume 15,
                        // position 170 gives 170 * 15 / 255 = 10. The icon was already chosen from
                        // the unscaled position on the line above.
                        progress = progress * maxVolume / maxBrightness;
                        // Only a change of step is sent, so dragging within one step queues no
                        // work for the worker.
                        if (lastVolumeSent != progress) {
                            lastVolumeSent = progress;
                            if (workerHandler != null) {
                                // Clearing every pending message before sending means the worker
                                // applies only the newest request, because it reads the static
                                // field at the moment it runs.
                                workerHandler.removeCallbacksAndMessages(null);
                                workerHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                }
            } else if (canWriteSettings()) {
                if (brightnessController != null) {
                    if (fromUser) {
                        setIconBrightness(progress);
                        // Brightness is sent on the same 0..255 scale as the bar, with no scaling.
                        lastBrightnessSent = progress;
                        if (workerHandler != null) {
                            workerHandler.removeCallbacksAndMessages(null);
                            workerHandler.sendEmptyMessage(2);
                        }
                    }
                }
            } else if (fromUser) {
                startPermissionActivity("EXTRA_SETTINGS_PERMISSION");
            }
        }
    }

    /**
     * Releasing a bar opens its expanded panel in place of the main panel: sound mode for volume,
     * brightness for brightness. Each panel is built once and reused. addView on a panel that is
     * still attached throws, and the catch then leaves the layout as it was.
     */
    @Override
    public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
        if (verticalSeekBar != null) {
            int id = verticalSeekBar.getId();
            if (id != R.id.seekbar_brightness) {
                if (id != R.id.seekbar_volume) {
                    return;
                }
                try {
                    if (soundModePanel == null) {
                        soundModePanel = new SoundModeExpandedView(context);
                    }
                    addView(soundModePanel);
                    mainLayout.setAnimationType(4);
                    mainLayout.setVisibility(View.GONE);
                } catch (Throwable e) {
                }
            } else {
                try {
                    if (brightnessPanel == null) {
                        brightnessPanel = new BrightnessExpandedLayout(context);
                    }
                    // Registered on every open, so the panel can ask this view to hide everything
                    // when it needs a permission (onPermissionRequired).
                    brightnessPanel.setOnStartPermissionBrightnessListener(this);
                    addView(brightnessPanel);
                    mainLayout.setAnimationType(4);
                    mainLayout.setVisibility(View.GONE);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Clears the flag set in onStartTrackingTouch. It is reset here, not in onStopTrackingTouch.
     */
    @Override
    public void onTrackingEnded() {
        seekBarTracking = false;
    }


    /**
     * The timeout picker signals completion by going away and bringing the main panel back. It
     * relies on initViews having found screenTimeOutLayout.
     */
    @Override
    public void onFinished() {
        screenTimeOutLayout.setVisibility(View.GONE);
        mainLayout.setAnimationType(4);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Back key down is consumed and closes the topmost layer: an open overlay if there is one,
     * otherwise the main panel via its hide animation. Other keys, and the back key up, go to
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent != null) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                hideOrAnimatePanel();
                return true;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * An expanded panel that needs a permission closes everything first, so the permission screen
     * is not covered.
     */
    @Override
    public void onPermissionRequired() {
        hidePanels();
    }

    /**
     * A control that launched an activity closes the panels so the activity is visible.
     */
    @Override
    public void onStartActivity() {
        hidePanels();
    }

    /**
     * Shared by all five hide animations: marks the hide as running so hideOrAnimatePanel will not
     * restart it, and tells the owner the panel is going.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        animating = true;
        if (backKeyListener != null) {
            backKeyListener.onBackKeyHidden();
        }
    }

    /**
     * Every hide animation ends by closing the overlays and notifying the owner through
     * hidePanels.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;
        hidePanels();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Reattaching restores a main panel left GONE, restarts the worker that detach destroyed and
     * re-arms auto-hide. It rebuilds the layout if the orientation changed while detached, and
     * registers the dialog receiver that onDetachedFromWindow unregisters.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (mainLayout != null && mainLayout.getVisibility() == View.GONE) {
                mainLayout.setAnimationType(animationType); // style
                mainLayout.setVisibility(View.VISIBLE);
            }
            // init worker thread
            initWorker();
            // auto hide
            handler.removeCallbacks(hidePanelsRunnable);
            handler.postDelayed(hidePanelsRunnable, autoHideDelay);
            // orientation holds the value recorded by the last initViews or configuration change.
            if (this.orientation != resources.getConfiguration().orientation) {
                initViews();
            }
            // the dialog watcher
            DialogWatcher watcher = this.dialogWatcher;
            if (watcher.receiver != null) {
                watcher.context.registerReceiver(watcher.receiver, watcher.intentFilter);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Each toggle animates its own view at once and applies the system change after a short delay
     * on that view's handler. Removing pending callbacks first means quick repeated taps apply
     * only the final state. Every path ends with the auto-hide timer reset, except closing the
     * flash panel.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v != null) {
                String status;
                switch (v.getId()) {
                    case R.id.action_rotate:
                        if (canWriteSettings()) {
                            final RotateActionView rotate = rotateAction;
                            // The flag flips before the delayed saver runs, so the saver acts on
                            // the new state.
                            rotate.autoRotate = !rotate.autoRotate;
                            rotate.setAnimationRotate(rotate.autoRotate);
                            rotate.handler.removeCallbacksAndMessages(null);
                            rotate.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new AutoRotationSaver(rotate).run();
                                }
                            }, 300L);
                            // The toast text is chosen from getState right after the flip.
                            status = rotateAction.getState() ?
                                    resources.getString(R.string.orientation_on) :
                                    resources.getString(R.string.orientation_off);
                            showToast(status);
                        } else {
                            startPermissionActivity("EXTRA_SETTINGS_PERMISSION");
                        }
                        break;

                    case R.id.action_silent:
                        // Do not disturb needs notification policy access. Without it the panels
                        // close and, on API 23+, the system access screen opens; a toast appears
                        // if no activity handles that screen.
                        if (hasNotificationPolicy()) {
                            final SilentActionView silent = silentAction;
                            silent.state = !silent.state;
                            if (silent.state) {
                                // Turning on runs the transition forward and animates to the "on"
                                // colour holder. Turning off reverses both, each over 200 ms.
                                silent.transition.startTransition(200);
                                silent.animator.setValues(silent.radiusHolder, silent.colorOnHolder);
                            } else {
                                silent.transition.reverseTransition(200);
                                silent.animator.setValues(silent.radiusHolder, silent.colorOffHolder);
                            }
                            silent.animator.start();
                            SilentActionView.handler.removeCallbacksAndMessages(null);
                            SilentActionView.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new SilentActionToggleTask(silent).run();
                                }
                            }, 300L);
                            status = silentAction.getState() ?
                                    resources.getString(R.string.do_not_disturb_on) :
                                    resources.getString(R.string.do_not_disturb_off);
                            showToast(status);
                        } else {
                            hidePanels();
                            try {
                                if (!hasNotificationPolicy() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Intent intent = new Intent(Settings.
                                            ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            } catch (Throwable throwable) {
                                Toast.makeText(context, R.string.application_not_found,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;

                    // The timeout picker replaces the main panel until onFinished or a tap outside
                    // it.
                    case R.id.action_time_out: {
                        screenTimeOutLayout.setVisibility(View.VISIBLE);
                        mainLayout.setAnimationType(4);
                        mainLayout.setVisibility(View.GONE);
                        break;
                    }
                    // A tap on the root outside the panel. If the main panel is shown and has no
                    // animation attached, it starts hiding. Otherwise each open overlay closes and
                    // the main panel returns.
                    case R.id.root_layout: {
                        if (mainLayout != null && mainLayout.getVisibility() == View.VISIBLE
                                && mainLayout.getAnimation() == null) {
                            hideOrAnimatePanel();
                        } else {
                            if (screenTimeOutLayout.getVisibility() == View.VISIBLE) {
                                screenTimeOutLayout.setVisibility(View.GONE);
                                mainLayout.setAnimationType(4);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                            if (isChildAttached(brightnessPanel)) {
                                // Brightness and volume bars are refreshed before their panels
                                // close, because those panels may have changed the values.
                                updateBrightnessUi();
                                removeView(brightnessPanel);
                                mainLayout.setAnimationType(4);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                            if (isChildAttached(soundModePanel)) {
                                updateVolumeUi();
                                removeView(soundModePanel);
                                mainLayout.setAnimationType(4);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                            if (isChildAttached(flashPanel)) {
                                removeView(flashPanel);
                                mainLayout.setAnimationType(4);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                            if (isChildAttached(musicPanel)) {
                                removeView(musicPanel);
                                mainLayout.setAnimationType(4);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case R.id.layout_flash_expanded: {
                        if (isChildAttached(flashPanel)) {
                            removeView(flashPanel);
                        }
                        mainLayout.setAnimationType(4);
                        mainLayout.setVisibility(View.VISIBLE);
                        // keep the flash panel context alive longer than the usual auto hide
                        handler.removeCallbacks(hidePanelsRunnable);
                        handler.postDelayed(hidePanelsRunnable, 300000L);
                        // Returning here skips the reset at the end of onClick, which would
                        // otherwise cut the 300000 ms (5 minute) delay back to autoHideDelay.
                        return;
                    }
                    case R.id.layout_brightness_expanded: {
                        // The brightness bar is synced before returning, because the expanded
                        // panel may have changed the brightness.
                        updateBrightnessUi();
                        if (isChildAttached(brightnessPanel)) {
                            removeView(brightnessPanel);
                        }
                        mainLayout.setAnimationType(4);
                        mainLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.layout_music_expanded: {
                        if (isChildAttached(musicPanel)) {
                            removeView(musicPanel);
                        }
                        mainLayout.setAnimationType(4);
                        mainLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.layout_sound_mode_expanded: {
                        // The volume bar is synced before returning, because the sound mode panel
                        // may have changed the music volume.
                        updateVolumeUi();
                        if (isChildAttached(soundModePanel)) {
                            removeView(soundModePanel);
                        }
                        mainLayout.setAnimationType(4);
                        mainLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    // The airplane tile flips only its own icon and opens the system airplane mode
                    // settings screen; it does not change the mode itself. The panels then close
                    // so that screen is visible.
                    case R.id.airplane_action: {
                        AirplaneActionView airplane = airplaneAction;
                        airplane.airplaneOn = !airplane.airplaneOn;
                        if (airplane.airplaneOn) {
                            airplane.transitionDrawable.startTransition(300);
                        } else {
                            airplane.transitionDrawable.reverseTransition(300);
                        }
                        if (airplane.airplaneManager != null) {
                            AirplaneModeChecker checker = airplane.airplaneManager;
                            try {
                                Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                checker.context.startActivity(intent);
                            } catch (Throwable throwable) {
                                Toast.makeText(checker.context, R.string.application_not_found,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        hidePanels();
                        break;
                    }

                    case R.id.sync_action: {
                        final SyncActionView sync = syncAction;
                        // Same pattern as the other connection tiles, but with a 500 ms delay
                        // before the sync change is applied instead of 300 ms.
                        sync.syncEnabled = !sync.syncEnabled;
                        if (sync.syncEnabled) {
                            sync.transition.startTransition(300);
                        } else {
                            sync.transition.reverseTransition(300);
                        }
                        SyncActionView.handler.removeCallbacksAndMessages(null);
                        SyncActionView.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new SyncActionToggleTask(sync).run();
                            }
                        }, 500L);
                        status = syncAction.getState() ? resources.getString(R.string.sync_on) :
                                resources.getString(R.string.sync_off);
                        showToast(status);
                        break;
                    }
                    case R.id.wifi_action: {
                        final WifiActionView wifi = wifiAction;
                        wifi.wifiEnabled = !wifi.wifiEnabled;
                        if (wifi.wifiEnabled) {
                            wifi.transition.startTransition(300);
                        } else {
                            wifi.transition.reverseTransition(300);
                        }
                        WifiActionView.handler.removeCallbacksAndMessages(null);
                        WifiActionView.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new WifiActionToggleTask(wifi).run();
                            }
                        }, 300L);
                        status = wifiAction.getState() ?
                                resources.getString(R.string.wifi_on) :
                                resources.getString(R.string.wifi_off);
                        showToast(status);
                        break;
                    }
                    case R.id.bluetooth_action: {
                        final BluetoothActionView bluetooth = bluetoothAction;
                        bluetooth.bluetoothOn = !bluetooth.bluetoothOn;
                        if (bluetooth.bluetoothOn) {
                            bluetooth.transitionDrawable.startTransition(300);
                        } else {
                            bluetooth.transitionDrawable.reverseTransition(300);
                        }
                        BluetoothActionView.handler.removeCallbacksAndMessages(null);
                        BluetoothActionView.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new BluetoothActionToggleTask(bluetooth).run();
                            }
                        }, 300L);
                        status = bluetoothAction.getState() ?
                                resources.getString(R.string.bluetooth_on) :
                                resources.getString(R.string.bluetooth_off);
                        showToast(status);
                        break;
                    }
                }
            }
            // Also reached for ids with no case and for a null view, so any click keeps the panel
            // open longer.
            handler.removeCallbacks(hidePanelsRunnable);
            handler.postDelayed(hidePanelsRunnable, autoHideDelay);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Rebuilds the whole layout for the new configuration and re-reads brightness and volume;
     * initWorker reuses an existing thread. onPreferenceChanged also calls this when the
     * favourites change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            orientation = newConfig.orientation;
            initViews();
            initWorker();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Releases what each attach acquires: the dialog receiver, every pending job on the shared
     * handler, and the worker thread, which onAttachedToWindow recreates. The receiver step has
     * its own catch, so its failure does not stop the rest. If a later step throws, the outer
     * catch still drops the background reference, and super always runs.
     */
    @Override
    protected void onDetachedFromWindow() {
        try {
            blurReady = false;
            animating = false;
            // Resource 0 removes the background, and the field is cleared so the drawable is no
            // longer referenced.
            setBackgroundResource(0);
            background = null;

            // unregister; a failure here does not keep the worker thread below running
            try {
                DialogWatcher watcher = this.dialogWatcher;
                if (watcher.receiver != null) {
                    watcher.context.unregisterReceiver(watcher.receiver);
                }
            } catch (Throwable throwable) {
            }

            handler.removeCallbacksAndMessages(null);
            workerHandler.removeCallbacksAndMessages(null);
            //
            workerThread.quit();
            workerHandler = null;
            workerThread = null;
        } catch (Throwable throwable) {
            setBackgroundColor(0);
            background = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Always returns true, so a long press never also fires a click. The flash view opens the
     * flash panel only on devices with a camera flash. Clock, calculator and camera open their
     * settings chooser with a short vibration and close the panels. The music strip opens the
     * expanded music panel when allowed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v != null) {
            if (v instanceof FlashActionView) {
                try {
                    if (context.getPackageManager().
                            hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        if (flashPanel == null) {
                            flashPanel = new FlashExpandedView(context);
                        }
                        addView(flashPanel);
                        mainLayout.setAnimationType(4);
                        mainLayout.setVisibility(View.GONE);
                        return true;
                    }
                } catch (Throwable throwable) {
                }
                // Returning here skips the auto-hide reset at the end, whether or not the flash
                // panel opened.
                return true;
            } else if (v instanceof ClockActionView) {
                try {
                    Intent intent = new Intent(context, ChooseClockSettings.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    vibrateFallback();
                    hidePanels();
                } catch (Throwable throwable) {
                }
            } else if (v instanceof CalculatorActionView) {
                try {
                    Intent intent = new Intent(context, ChooseCalculatorSettings.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    vibrateFallback();
                    hidePanels();
                } catch (Throwable throwable) {
                }
            } else if (v instanceof CameraActionView) {
                try {
                    Intent intent = new Intent(context, ChooseCameraSettings.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    vibrateFallback();
                    hidePanels();
                } catch (Throwable throwable) {
                }
            } else if (v.getId() == R.id.music_control_panel) {
                try {
                    if (musicLayoutExpand) {
                        if (musicPanel == null) {
                            musicPanel = new MusicLayoutExpanded(context);
                        }
                        musicPanel.setOnStartActivityListener(this);
                        musicPanel.setOnControlMusicListener(this);
                        addView(musicPanel);
                        mainLayout.setAnimationType(4);
                        mainLayout.setVisibility(View.GONE);
                    }
                } catch (Throwable throwable) {
                }
            }
        }
        // auto hide
        handler.removeCallbacks(hidePanelsRunnable);
        handler.postDelayed(hidePanelsRunnable, autoHideDelay);
        return true;
    }

    /**
     * Has two roles. Events with no view drive the drag of the whole panel. Events with a view
     * scale the touched bar or connection group up on down and back on up. It always returns
     * false, so normal click, long click and seek bar handling still run.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event != null && view == null) {
            int action = event.getAction();
            switch (action) {
                // Down seeds the minima with the start point. The maxima were left at 0 by the
                // previous release, so the first move sets them.
                case MotionEvent.ACTION_DOWN: {
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    minTouchX = rawX;
                    minTouchY = rawY;
                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    try {
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        final SpringConfig config;
                        final SpringAnimator spring;
                        switch (animationType) {
                            case 0: {
                                if (mainLayout != null) {
                                    // Top style: dismiss only if the finger ends above its lowest
                                    // point by more than minDistance. For example, max 900 px,
                                    // release at 750 px and minDistance 100 give 150 > 100, so the
                                    // panel slides up; otherwise it springs back.
                                    if (rawY < maxTouchY && (maxTouchY - rawY) > minDistance) {
                                        notifySwipe(0);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null && !useSamsungBlur) {
                                                // Fades the dim background out over 450 - alpha ms:
                                                // alpha 114 takes 336 ms and alpha 255 takes 195 ms.
                                                // It is skipped when the framework blur flag is set.
                                                int duration = 450 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha",
                                                        backgroundAlpha, 0).setDuration(duration).start();
                                            }
                                        }
                                    } else {
                                        // The spring starts where the move step left the panel and
                                        // settles at containerHeight - panelHeight. A damping
                                        // ratio below 1 gives a small overshoot, and changes under
                                        // 5 dp count as settled.
                                        spring = new SpringAnimator(mainLayout,
                                                AnimationDirections.VERTICAL, (containerHeight - panelHeight));
                                        config = new SpringConfig();
                                        config.setDampingRatio(0.6F);
                                        config.setStiffness(200.0F);
                                        spring.springConfig = config;
                                        spring.minVisibleChange = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                5.0F, resources.getDisplayMetrics());
                                        spring.setStartValue(rawY - panelHeight + verticalMargin);
                                        spring.setEndValue(containerHeight - panelHeight);
                                        spring.start();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null) {
                                                // Restores full dimming over 500 - alpha ms, and
                                                // records 255 so the next drag starts from the value
                                                // now shown.
                                                int duration = 500 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha",
                                                        backgroundAlpha, 255).setDuration(duration).start();
                                                blurReady = false;
                                                backgroundAlpha = 255;
                                            } else {
                                                // With no drawable to animate, blurReady lets the
                                                // next setBackground fade in instead.
                                                blurReady = true;
                                            }
                                        }
                                        // With framework blur, the owner learns through
                                        // onBackKeyPressed that the panel stayed open.
                                        if (useSamsungBlur && backKeyListener != null) {
                                            backKeyListener.onBackKeyPressed();
                                        }
                                    }
                                }
                                break;
                            }
                            case 1: {
                                if (mainLayout != null) {
                                    // Style 1 dismisses when the finger ends more than minDistance
                                    // left of the rightmost point it reached.
                                    if (rawX < maxTouchX && (maxTouchX - rawX) > minDistance) {
                                        notifySwipe(1);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null && !useSamsungBlur) {
                                                int duration = 450 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha",
                                                        backgroundAlpha, 0).setDuration(duration).start();
                                            }
                                        }
                                    } else {
                                        spring = new SpringAnimator(mainLayout,
                                                AnimationDirections.HORIZONTAL, 0);
                                        config = new SpringConfig();
                                        config.setDampingRatio(0.66F);
                                        config.setStiffness(200.0F);
                                        spring.springConfig = config;
                                        spring.minVisibleChange = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                10.0F, resources.getDisplayMetrics());
                                        // Starts from the same offset the move step uses and
                                        // springs back to X 0 with damping 0.66, treating changes
                                        // under 10 dp as settled.
                                        spring.setStartValue(event.getRawX() - containerWidth + horizontalMargin);
                                        spring.setEndValue(0);
                                        spring.start();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null) {
                                                int duration = 450 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha", backgroundAlpha, 255)
                                                        .setDuration(duration).start();
                                                blurReady = false;
                                                backgroundAlpha = 255;
                                            } else {
                                                blurReady = true;
                                            }
                                        }
                                        if (useSamsungBlur && backKeyListener != null) {
                                            backKeyListener.onBackKeyPressed();
                                        }
                                    }
                                }
                                break;
                            }
                            case 2: {
                                if (mainLayout != null) {
                                    // Style 2 dismisses when the finger ends more than minDistance
                                    // right of the leftmost point it reached.
                                    if (rawX > minTouchX && (rawX - minTouchX) > minDistance) {
                                        notifySwipe(2);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null && !useSamsungBlur) {
                                                int duration = 450 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha",
                                                        backgroundAlpha, 0).setDuration(duration).start();
                                            }
                                        }
                                    } else {
                                        spring = new SpringAnimator(mainLayout,
                                                AnimationDirections.HORIZONTAL, 0);
                                        config = new SpringConfig();
                                        config.setDampingRatio(0.66F);
                                        config.setStiffness(200.0F);
                                        spring.springConfig = config;
                                        spring.minVisibleChange = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                10.0F, resources.getDisplayMetrics());
                                        // Starts from the move step's offset, rawX -
                                        // horizontalMargin, and springs back to X 0.
                                        spring.setStartValue(rawX - horizontalMargin);
                                        spring.setEndValue(0);
                                        spring.start();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null) {
                                                int duration = 450 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha", backgroundAlpha, 255)
                                                        .setDuration(duration).start();
                                                blurReady = false;
                                                backgroundAlpha = 255;
                                            } else {
                                                blurReady = true;
                                            }
                                        }
                                        if (useSamsungBlur && backKeyListener != null) {
                                            backKeyListener.onBackKeyPressed();
                                        }
                                    }
                                }
                                break;
                            }
                            case 3:
                                if (mainLayout != null) {
                                    // Bottom style dismisses when the finger ends more than
                                    // minDistance below its highest point. For example, min 1200
                                    // px and release at 1350 px give 150 > 100, so it slides down.
                                    if (rawY > minTouchY && (rawY - minTouchY) > minDistance) {
                                        notifySwipe(3);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null && !useSamsungBlur) {
                                                int duration = 450 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha",
                                                        backgroundAlpha, 0).setDuration(duration).start();
                                            }
                                        }
                                    } else {
                                        spring = new SpringAnimator(mainLayout,
                                                AnimationDirections.VERTICAL, (containerHeight - panelHeight));
                                        config = new SpringConfig();
                                        config.setDampingRatio(0.6F);
                                        config.setStiffness(200.0F);
                                        spring.springConfig = config;
                                        spring.minVisibleChange = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                5.0F, resources.getDisplayMetrics());
                                        // Starts from the move step's position and settles at
                                        // containerHeight - panelHeight, the resting top of a
                                        // bottom-anchored panel.
                                        spring.setStartValue(rawY - verticalMargin);
                                        spring.setEndValue(containerHeight - panelHeight);
                                        spring.start();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (backgroundAlpha >= 0 && backgroundAlpha <= 255
                                                    && background != null) {
                                                int duration = 500 - backgroundAlpha;
                                                ObjectAnimator.ofInt(background, "alpha",
                                                        backgroundAlpha, 255).setDuration(duration).start();
                                                blurReady = false;
                                                backgroundAlpha = 255;
                                            } else {
                                                blurReady = true;
                                            }
                                        }
                                        if (useSamsungBlur && backKeyListener != null) {
                                            backKeyListener.onBackKeyPressed();
                                        }
                                    }
                                }
                                break;
                        }
                    } catch (Throwable throwable) {
                    }
                    // The maxima are reset so the next drag starts fresh. The catch above means a
                    // failure while animating still reaches this reset.
                    maxTouchX = 0;
                    maxTouchY = 0;
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Extremes are updated before the panel moves, so the release test sees every
                    // point of the drag.
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    if (maxTouchX < rawX) {
                        maxTouchX = rawX;
                    }
                    if (minTouchX > rawX) {
                        minTouchX = rawX;
                    }
                    if (maxTouchY < rawY) {
                        maxTouchY = rawY;
                    }
                    if (minTouchY > rawY) {
                        minTouchY = rawY;
                    }
                    try {
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        switch (animationType) {
                            case 0:
                                // The height is read on each move. Before the first layout it is
                                // 0, so two thirds of the container is used instead, for example
                                // 1800 → 1200.
                                panelHeight = mainLayout.getHeight();
                                if (panelHeight == 0) {
                                    panelHeight = containerHeight * 2 / 3;
                                }
                                // The panel's bottom edge follows the finger, offset by
                                // verticalMargin.
                                mainLayout.setY(rawY - panelHeight + verticalMargin);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (!useSamsungBlur && background != null) {
                                        // Alpha grows with distance from the top and reaches 255
                                        // at 1/1.8 of the container height. For example,
                                        // containerHeight 2000 and rawY 500 give 500 * 459 / 2000
                                        // = 114; any rawY past about 1111 is clamped to 255.
                                        backgroundAlpha = (int) (rawY * 255.0F * 1.8F / containerHeight);
                                        if (backgroundAlpha > 255) {
                                            backgroundAlpha = 255;
                                        }
                                        if (backgroundAlpha >= 0) {
                                            background.setAlpha(backgroundAlpha);
                                        }
                                    }
                                }
                                break;

                            case 1:
                                // The panel's right side follows the finger, and alpha grows with
                                // rawX across the container width.
                                mainLayout.setX(rawX - containerWidth + horizontalMargin);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (!useSamsungBlur && background != null) {
                                        backgroundAlpha = (int) (rawX * 255.0F * 1.8F / containerWidth);
                                        if (backgroundAlpha > 255) {
                                            backgroundAlpha = 255;
                                        }
                                        if (backgroundAlpha >= 0) {
                                            background.setAlpha(backgroundAlpha);
                                        }
                                    }
                                }
                                break;

                            case 2:
                                // The panel's left edge follows the finger, and alpha grows as the
                                // finger moves left from the right edge. For example, width 1000
                                // and rawX 600 give 400 * 459 / 1000 = 183.
                                mainLayout.setX(rawX - horizontalMargin);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (!useSamsungBlur && background != null) {
                                        backgroundAlpha = (int) ((containerWidth - rawX) * 255.0F * 1.8F
                                                / containerWidth);
                                        if (backgroundAlpha > 255) {
                                            backgroundAlpha = 255;
                                        }
                                        if (backgroundAlpha >= 0) {
                                            background.setAlpha(backgroundAlpha);
                                        }
                                    }
                                }
                                break;

                            case 3:
                                panelHeight = mainLayout.getHeight();
                                if (panelHeight == 0) {
                                    panelHeight = containerHeight * 2 / 3;
                                }
                                // The panel's top edge follows the finger, and alpha is scaled by
                                // the panel height rather than the container. For example,
                                // container 2000, panel 1200 and rawY 1400 give 600 * 459 / 1200 =
                                // 229.
                                mainLayout.setY(rawY - verticalMargin);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (!useSamsungBlur && background != null) {
                                        backgroundAlpha = (int) ((containerHeight - rawY) * 255.0F * 1.8F
                                                / panelHeight);
                                        if (backgroundAlpha > 255) {
                                            backgroundAlpha = 255;
                                        }
                                        if (backgroundAlpha >= 0) {
                                            background.setAlpha(backgroundAlpha);
                                        }
                                    }
                                }
                                break;
                        }
                    } catch (Throwable throwable) {
                    }
                    return false;
                }
                default:
                    break;
            }
        } else if (event != null) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Scales up to 1.1 over 350 ms. The four connection tiles all scale their
                    // shared group. Any child touch-down, the music strip included, also resets
                    // auto-hide.
                    switch (view.getId()) {
                        case R.id.seekbar_brightness:
                            brightnessSeekBar.animate().scaleX(1.1F).scaleY(1.1F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            brightnessIcon.animate().scaleX(1.1F).scaleY(1.1F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            break;
                        case R.id.seekbar_volume:
                            volumeSeekBar.animate().scaleX(1.1F).scaleY(1.1F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            volumeIcon.animate().scaleX(1.1F).scaleY(1.1F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            break;
                        case R.id.airplane_action:
                        case R.id.sync_action:
                        case R.id.wifi_action:
                        case R.id.bluetooth_action:
                            connectionsLayout.animate().scaleX(1.1F).scaleY(1.1F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            break;
                    }
                    handler.removeCallbacks(hidePanelsRunnable);
                    handler.postDelayed(hidePanelsRunnable, autoHideDelay);
                    break;
                case MotionEvent.ACTION_UP:
                    // Up returns each scaled view to 1.0 over the same 350 ms.
                    switch (view.getId()) {
                        case R.id.seekbar_brightness:
                            brightnessSeekBar.animate().scaleX(1.0F).scaleY(1.0F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            brightnessIcon.animate().scaleX(1.0F).scaleY(1.0F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            break;
                        case R.id.seekbar_volume:
                            volumeSeekBar.animate().scaleX(1.0F).scaleY(1.0F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            volumeIcon.animate().scaleX(1.0F).scaleY(1.0F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            break;
                        case R.id.airplane_action:
                        case R.id.sync_action:
                        case R.id.wifi_action:
                        case R.id.bluetooth_action:
                            connectionsLayout.animate().scaleX(1.0F).scaleY(1.0F).setDuration(350L)
                                    .setInterpolator(UiUtils.interpolator);
                            break;
                    }
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Using the music controls keeps the panel open by pushing auto-hide back.
     */
    @Override
    public void onControlAction() {
        handler.removeCallbacks(hidePanelsRunnable);
        handler.postDelayed(hidePanelsRunnable, autoHideDelay);
    }

    /**
     * "position" changes the panel style live. "music_layout_expand" is re-evaluated together with
     * listener access. A change to the favourite list rebuilds the layout through
     * onConfigurationChanged. Other keys are ignored.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (key != null) {
            switch (key) {
                case "position":
                    animationType = getIntSetting(key);
                    if (mainLayout != null) {
                        mainLayout.setAnimationType(animationType);
                    }
                    break;
                case "music_layout_expand":
                    musicLayoutExpand = getBooleanSetting(key) && isNotificationListenerEnabled();
                    break;
                case "favorite_action_choose":
                    onConfigurationChanged(resources.getConfiguration());
                    break;
            }
        }
    }

    /**
     * Each time the view becomes visible, the configured style is reapplied, because the overlays
     * switch the main panel to style 4.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (mainLayout != null && visibility == View.VISIBLE) {
            mainLayout.setAnimationType(animationType);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }

    /**
     * Below API 21 the call is ignored entirely, super included. Otherwise the drawable is kept
     * for alpha animation and faded in from 0 only when blurReady is set.
     */
    @Override
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setBackground(background);
            this.background = background;
            if (this.background != null && blurReady) {
                ObjectAnimator.ofInt(this.background, "alpha", 0, 255).setDuration(300).start();
            }
        }
    }

    /**
     * The default 3 matches the slide-down style, so a missing or unreadable setting gives a
     * bottom panel.
     */
    private int getIntSetting(String key) {
        try {
            return settingsStore.getInt(key, 3);
        } catch (Throwable throwable) {
            return 3;
        }
    }

    private boolean getBooleanSetting(String key) {
        try {
            return settingsStore.getBoolean(key, false);
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * True when the image view is null or shows a different drawable, compared by constant state
     * so the same resource matches. Callers use it to skip re-setting an unchanged icon. A view
     * with no drawable throws, and the callers catch that.
     */
    private boolean isDrawableChanged(AppCompatImageView image, int drawableId) {
        return image == null || image.getDrawable().getConstantState() !=
                resources.getDrawable(drawableId).getConstantState();
    }

    /**
     * Fills favourite slot index 0..7 from its ViewStub with the given layout. A stub inflates
     * only once, so this relies on initViews having freshly inflated the layout. Indices above 7
     * are ignored. Each inflated root must carry the id control_N for its slot, and the custom
     * layout gets its slot index as a string tag.
     */
    private void inflateControl(int index, int layout) {
        switch (index) {
            case 0: {
                controlStub1 = findViewById(R.id.view_control_1);
                controlStub1.setLayoutResource(layout);
                controlStub1.inflate();
                control1 = findViewById(R.id.control_1);
                control1.setOnStartActivityListener(this);
                control1.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control1.setTag(String.valueOf(index));
                }
                break;
            }
            case 1: {
                controlStub2 = findViewById(R.id.view_control_2);
                controlStub2.setLayoutResource(layout);
                controlStub2.inflate();
                control2 = findViewById(R.id.control_2);
                control2.setOnStartActivityListener(this);
                control2.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control2.setTag(String.valueOf(index));
                }
                break;
            }
            case 2: {
                controlStub3 = findViewById(R.id.view_control_3);
                controlStub3.setLayoutResource(layout);
                controlStub3.inflate();
                control3 = findViewById(R.id.control_3);
                control3.setOnStartActivityListener(this);
                control3.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control3.setTag(String.valueOf(index));
                }
                break;
            }
            case 3: {
                controlStub4 = findViewById(R.id.view_control_4);
                controlStub4.setLayoutResource(layout);
                controlStub4.inflate();
                control4 = findViewById(R.id.control_4);
                control4.setOnStartActivityListener(this);
                control4.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control4.setTag(String.valueOf(index));
                }
                break;
            }
            case 4: {
                controlStub5 = findViewById(R.id.view_control_5);
                controlStub5.setLayoutResource(layout);
                controlStub5.inflate();
                control5 = findViewById(R.id.control_5);
                control5.setOnStartActivityListener(this);
                control5.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control5.setTag(String.valueOf(index));
                }
                break;
            }
            case 5: {
                controlStub6 = findViewById(R.id.view_control_6);
                controlStub6.setLayoutResource(layout);
                controlStub6.inflate();
                control6 = findViewById(R.id.control_6);
                control6.setOnStartActivityListener(this);
                control6.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control6.setTag(String.valueOf(index));
                }
                break;
            }
            case 6: {
                controlStub7 = findViewById(R.id.view_control_7);
                controlStub7.setLayoutResource(layout);
                controlStub7.inflate();
                control7 = findViewById(R.id.control_7);
                control7.setOnStartActivityListener(this);
                control7.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control7.setTag(String.valueOf(index));
                }
                break;
            }
            case 7: {
                controlStub8 = findViewById(R.id.view_control_8);
                controlStub8.setLayoutResource(layout);
                controlStub8.inflate();
                control8 = findViewById(R.id.control_8);
                control8.setOnStartActivityListener(this);
                control8.setOnLongClickListener(this);
                if (layout == R.layout.custom_action_1_stub) {
                    control8.setTag(String.valueOf(index));
                }
                break;
            }
        }
    }

    /**
     * Closes the panels first, then starts the permission activity with the requested permission
     * as the intent action. The NEW_TASK flag allows the start from a context that is not an
     * activity.
     */
    private void startPermissionActivity(String permission) {
        try {
            hidePanels();
            Intent intent = new Intent(context, RequestPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(permission);
            context.startActivity(intent);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Overlays are added and removed as children, so child membership is how their open state is
     * tracked. A null view counts as not attached.
     */
    private boolean isChildAttached(View view) {
        try {
            if (view != null) {
                return indexOfChild(view) != -1;
            }
        } catch (Throwable e) {
            return false;
        }
        return false;
    }

    /**
     * Does nothing until initViews has built the toast. The hint arrow fades out while the toast
     * shows. Removing the pending runnable first means repeated toasts push the arrow's return to
     * 4 s after the last one.
     */
    private void showToast(String text) {
        if (arrowDown != null && toastText != null && toast != null) {
            arrowDown.animate().alpha(0.0F).setDuration(300L).start();
            arrowDown.removeCallbacks(fadeInRunnable);
            arrowDown.postDelayed(fadeInRunnable, 4000L);
            toastText.setText(text);
            toast.show();
        }
    }

    /**
     * Rebuilds the whole child tree from scratch: it clears children, inflates control_layout,
     * builds the custom toast, looks up views, loads favourites and animations, creates the
     * controllers and wires listeners. Each stage has its own catch, so a failure in one does not
     * stop the next. The final wiring block stops at its first null view.
     */
    private void initViews() {
        try {
            // Recorded so onAttachedToWindow can detect an orientation change that happened while
            // detached.
            orientation = resources.getConfiguration().orientation;
            try {
                removeAllViews();
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(this);
                }
            } catch (Throwable throwable) {
            }
            try {
                LayoutInflater.from(context).inflate(R.layout.control_layout, this, true);
                // init toast
                View layout = LayoutInflater.from(context)
                        .inflate(R.layout.toast_layout,
                                findViewById(R.id.custom_toast_container));
                toastText = layout.findViewById(R.id.toast_text);
                toast = new Toast(context);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
            } catch (Throwable throwable) {
            }

            try {
                // The root id lets onClick recognise taps outside the main panel.
                setId(R.id.root_layout);
                setOnClickListener(this);
                mainLayout = findViewById(R.id.main_layout_control);
                musicControlPanel = findViewById(R.id.music_control_panel);
                airplaneAction = findViewById(R.id.airplane_action);
                syncAction = findViewById(R.id.sync_action);
                wifiAction = findViewById(R.id.wifi_action);
                bluetoothAction = findViewById(R.id.bluetooth_action);
                rotateAction = findViewById(R.id.action_rotate);
                silentAction = findViewById(R.id.action_silent);
                timeOutButton = findViewById(R.id.action_time_out);
                screenTimeOutLayout = findViewById(R.id.screen_timeout_layout);

                // load favorites
                loadFavorites();
                // init seek bars
                brightnessSeekBar = findViewById(R.id.seekbar_brightness);
                connectionsLayout = findViewById(R.id.connections_control_layout);
                volumeSeekBar = findViewById(R.id.seekbar_volume);
                brightnessIcon = findViewById(R.id.icon_brightness);
                volumeIcon = findViewById(R.id.icon_volume);
                arrowDown = findViewById(R.id.arrow_down);

                // initialize the animations
                slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.control_view_slide_up_top);
                slideLeftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.control_view_slide_left_out);
                slideRightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.control_view_slide_right_out);
                slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.control_view_slide_down);
                fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_0);

                // animation
                if (mainLayout != null && mainLayout.getVisibility() == View.GONE) {
                    mainLayout.setAnimationType(animationType); // style
                }
            } catch (Throwable throwable) {
            }

            try {
                // The silent tile's sound controller is reused when that tile exists, so both work
                // through one controller instance.
                brightnessController = new BrightnessController(context);
                if (silentAction != null) {
                    soundModeController = silentAction.getSoundModeController();
                } else {
                    soundModeController = new SoundModeController(context);
                }
                // maxVolume must be known before any volume conversion in onProgressChanged or
                // updateVolumeUi.
                maxVolume = soundModeController.getMaxVolume(AudioManager.STREAM_MUSIC);
            } catch (Throwable throwable) {
            }

            setOnSwipeListener(this);
            brightnessSeekBar.setOnTouchListener(this);
            brightnessSeekBar.setOnLongClickListener(this);
            brightnessSeekBar.setOnSeekBarChangeListener(this);
            volumeSeekBar.setOnTouchListener(this);
            volumeSeekBar.setOnSeekBarChangeListener(this);
            rotateAction.setOnClickListener(this);
            silentAction.setOnClickListener(this);
            timeOutButton.setOnClickListener(this);
            screenTimeOutLayout.setOnFinishedSetTimeoutListener(this);
            airplaneAction.setOnClickListener(this);
            airplaneAction.setOnTouchListener(this);
            syncAction.setOnClickListener(this);
            syncAction.setOnTouchListener(this);
            wifiAction.setOnClickListener(this);
            wifiAction.setOnTouchListener(this);
            bluetoothAction.setOnClickListener(this);
            bluetoothAction.setOnTouchListener(this);

            musicControlPanel.setOnStartActivityListener(this);
            musicControlPanel.setOnTouchListener(this);
            musicControlPanel.setOnControlMusicListener(this);
            musicControlPanel.setOnLongClickListener(this);

            // animations
            slideUpAnimation.setAnimationListener(this);
            slideLeftOutAnimation.setAnimationListener(this);
            slideRightOutAnimation.setAnimationListener(this);
            slideDownAnimation.setAnimationListener(this);
            fadeOutAnimation.setAnimationListener(this);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Creates the background thread and its handler only when they are absent, so repeated calls
     * from attach and configuration changes reuse them. Message 1 writes lastVolumeSent and
     * message 2 writes lastBrightnessSent, both read when the message is handled. Both bars are
     * then synced with the system.
     */
    private void initWorker() {
        if (workerThread == null) {
            workerThread = new HandlerThread("SetVolumeBrightness");
            workerThread.start();
        }
        if (workerThread != null) {
            if (workerHandler == null) {
                workerHandler = new Handler(workerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                soundModeController.setVolume(lastVolumeSent);
                                break;
                            case 2:
                                brightnessController.setBrightness(lastBrightnessSent);
                                break;
                        }
                    }
                };
            }
        }
        // brightness
        updateBrightnessUi();
        // volume
        updateVolumeUi();
    }

    private void updateBrightnessUi() {
        // Moves the icon and the bar to the brightness the controller reports now.
        int brightness = brightnessController.getBrightness();
        setIconBrightness(brightness);
        brightnessSeekBar.setProgress(brightness);
    }

    private void updateVolumeUi() {
        // The bar position is volume * (maxBrightness / maxVolume), with the quotient in integer
        // arithmetic. With maxVolume 15 that is 17 per step, so volume 10 gives 170.
        int volume = (int) ((float) soundModeController.getVolume(AudioManager.STREAM_MUSIC)
                * (maxBrightness / maxVolume));
        setIconVolume(volume);
        volumeSeekBar.setProgress(volume);
    }

    /**
     * Closes the timeout picker and every overlay, cancels auto-hide and tells the owner through
     * onBackKeyDismissed. mainLayout itself is not changed here.
     */
    private void hidePanels() {
        if (handler != null && hidePanelsRunnable != null) {
            handler.removeCallbacks(hidePanelsRunnable);
        }
        if (screenTimeOutLayout != null && screenTimeOutLayout.getVisibility() == View.VISIBLE) {
            screenTimeOutLayout.setVisibility(View.GONE);
        }
        if (isChildAttached(brightnessPanel)) {
            removeView(brightnessPanel);
        }
        if (isChildAttached(soundModePanel)) {
            removeView(soundModePanel);
        }
        if (isChildAttached(flashPanel)) {
            removeView(flashPanel);
        }
        if (isChildAttached(musicPanel)) {
            removeView(musicPanel);
        }

        if (backKeyListener != null) {
            backKeyListener.onBackKeyDismissed();
        }
    }

    /**
     * Shared by the back key, outside taps and the dialog watcher. Open overlays close first.
     * Otherwise the hide animation matching the style plays, and its end calls hidePanels. A call
     * while an animation runs does nothing.
     */
    private void hideOrAnimatePanel() {
        try {
            if ((screenTimeOutLayout != null && screenTimeOutLayout.getVisibility() == View.VISIBLE)
                    || isChildAttached(brightnessPanel)
                    || isChildAttached(soundModePanel)
                    || isChildAttached(flashPanel)
                    || isChildAttached(musicPanel)) {
                hidePanels();
            } else {
                if (mainLayout != null) {
                    if (!animating) {
                        switch (animationType) {
                            case 0: {
                                mainLayout.startAnimation(slideUpAnimation);
                                break;
                            }
                            case 1: {
                                mainLayout.startAnimation(slideLeftOutAnimation);
                                break;
                            }
                            case 2: {
                                mainLayout.startAnimation(slideRightOutAnimation);
                                break;
                            }
                            case 3: {
                                mainLayout.startAnimation(slideDownAnimation);
                                break;
                            }
                            case 4: {
                                mainLayout.startAnimation(fadeOutAnimation);
                                break;
                            }
                            default: {
                                mainLayout.startAnimation(slideDownAnimation);
                            }
                        }
                    }
                } else {
                    hidePanels();
                }
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Maps each stored favourite id to its stub layout, with unknown ids getting the custom
     * layout, and inflates it into the slot at the same position. A null entry leaves its slot
     * empty but still uses up a position.
     */
    private void loadFavorites() {
        int resId;
        ArrayList<String> favorites = getListSetting("favorite_action_choose");
        if (favorites != null) {
            int i = 0;
            for (String action : favorites) {
                if (action != null) {
                    switch (action) {
                        case "com.Qualavio.controlcenter.control_calculator":
                            resId = R.layout.calculator_action_view_stub;
                            break;
                        case "com.Qualavio.controlcenter.control_camera":
                            resId = R.layout.camera_action_view_stub;
                            break;
                        case "com.Qualavio.controlcenter.control_clock":
                            resId = R.layout.clock_action_view_stub;
                            break;

                        case "com.Qualavio.controlcenter.control_flashlight":
                            resId = R.layout.flash_action_view_stub;
                            break;

                        case "com.Qualavio.controlcenter.control_record":
                            resId = R.layout.record_action_view_stub;
                            break;

                        case "com.Qualavio.controlcenter.control_screenshot":
                            resId = R.layout.screenshot_action_view_stub;
                            break;

                        default:
                            resId = R.layout.custom_action_1_stub;
                    }
                    inflateControl(i, resId);
                }
                i++;
            }
        }
    }

    /**
     * Favourites are stored as one string joined with a fixed separator. A missing key yields the
     * default list joined the same way, so both paths split identically. On any error the default
     * list object itself is returned.
     */
    private ArrayList<String> getListSetting(String key) {
        try {
            String value = settingsStore.getString(key,
                    TextUtils.join("\u201a\u2017\u201a", defaultFavorites));
            String[] values = TextUtils.split(value, "\u201a\u2017\u201a");
            return new ArrayList<>(Arrays.asList(values));
        } catch (Throwable throwable) {
            return defaultFavorites;
        }
    }

    /**
     * enabled_notification_listeners holds flattened component names separated by ':'. The result
     * is true when one of them belongs to this package; entries that do not parse are skipped.
     */
    private boolean isNotificationListenerEnabled() {
        try {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (String name : names) {
                    final ComponentName cn = ComponentName.unflattenFromString(name);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
        }
        return false;
    }

    /**
     * Before API 23 the permission is granted at install, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    /**
     * On API 23+ the notification manager is asked. Earlier versions have no such access gate and
     * give true, unless the service is unavailable, which gives false.
     */
    private boolean hasNotificationPolicy() {
        boolean hasNotificationPolicy = false;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasNotificationPolicy = notificationManager.isNotificationPolicyAccessGranted();
            } else {
                hasNotificationPolicy = true;
            }
        }
        return hasNotificationPolicy;
    }

    /**
     * Tries a device-specific haptic call on Vibrator. It returns false when haptics are
     * unsupported or any throwable occurs, such as the methods being absent, so the caller can
     * fall back.
     */
    private boolean vibrateHaptic() {
        boolean supported;
        try {
            if (vibrator.semIsHapticSupported()) {
                supported = true;
                vibrator.semVibrate(50025, -1, null, Vibrator.SemMagnitudeTypes.TYPE_TOUCH);
            } else {
                supported = false;
            }
            return supported;
        } catch (Throwable throwable) {
        }
        return false;
    }

    /**
     * Falls back to a 38 ms pulse on a short-lived thread, at amplitude 50 of 255 on API 26+.
     */
    private void vibrateFallback() {
        try {
            if (!vibrateHaptic()) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(38L, 50));
                            } else {
                                vibrator.vibrate(38L);
                            }
                        }
                    }).start();
                } catch (Throwable throwable) {
                }
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Icon bands on the 0..255 scale are below 60, 60 to 129, 130 to 179 and 180 and up; for
     * example 100 shows ic_brightness_1. A negative value matches no band, and any failure falls
     * back to the full icon.
     */
    private void setIconBrightness(int progress) {
        try {
            if (progress >= 0 && progress < 60 && isDrawableChanged(volumeIcon, R.drawable.ic_brightness_0)) {
                brightnessIcon.setImageResource(R.drawable.ic_brightness_0);
            } else if (progress >= 60 && progress < 130 && isDrawableChanged(volumeIcon, R.drawable.ic_brightness_1)) {
                brightnessIcon.setImageResource(R.drawable.ic_brightness_1);
            } else if (progress >= 130 && progress < 180 && isDrawableChanged(volumeIcon, R.drawable.ic_brightness_2)) {
                brightnessIcon.setImageResource(R.drawable.ic_brightness_2);
            } else if (progress >= 180 && isDrawableChanged(volumeIcon, R.drawable.ic_brightness)) {
                brightnessIcon.setImageResource(R.drawable.ic_brightness);
            }
        } catch (Throwable throwable) {
            brightnessIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_brightness));
        }
    }

    /**
     * Five bands: below 17 shows mute, then 17 to 59, 60 to 129, 130 to 179, and 180 and up. With
     * maxVolume 15 one step is 17, so only step 0 shows mute.
     */
    private void setIconVolume(int progress) {
        try {
            if (progress >= 0 && progress < 17 && isDrawableChanged(volumeIcon, R.drawable.ic_volume_mute)) {
                volumeIcon.setImageResource(R.drawable.ic_volume_mute);
            } else if (progress >= 17 && progress < 60 && isDrawableChanged(volumeIcon, R.drawable.ic_volume_0)) {
                volumeIcon.setImageResource(R.drawable.ic_volume_0);
            } else if (progress >= 60 && progress < 130 && isDrawableChanged(volumeIcon, R.drawable.ic_volume_1)) {
                volumeIcon.setImageResource(R.drawable.ic_volume_1);
            } else if (progress >= 130 && progress < 180 && isDrawableChanged(volumeIcon, R.drawable.ic_volume_2)) {
                volumeIcon.setImageResource(R.drawable.ic_volume_2);
            } else if (progress >= 180 && isDrawableChanged(volumeIcon, R.drawable.ic_volume)) {
                volumeIcon.setImageResource(R.drawable.ic_volume);
            }
        } catch (Throwable throwable) {
            volumeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_volume));
        }
    }

    /**
     * The owner registers here for the three panel lifecycle callbacks.
     */
    public void setOnBackKeyPressListener(BackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    public void setUseSamsungFrameworkToBlur(boolean useSamsungBlur) {
        this.useSamsungBlur = useSamsungBlur;
    }

    /**
     * onBackKeyPressed fires when a release springs back with framework blur on, onBackKeyHidden
     * when a hide animation starts, and onBackKeyDismissed at the end of hidePanels.
     */
    public interface BackKeyListener {
        void onBackKeyPressed();
        void onBackKeyHidden();
        void onBackKeyDismissed();
    }
}
