/*
 * Builds an expanded music-control panel that shows the current track, artist, album art, the
 * player's queue and a music-volume slider, and turns previous, next and play/pause taps into
 * media key presses. When notification-listener access is granted it watches the active media
 * sessions, attaches a MediaController to a playing session or to the player saved in preferences,
 * and updates the views from that controller's metadata, queue and playback callbacks. Without an
 * attached controller, taps become ordered ACTION_MEDIA_BUTTON broadcasts addressed to the saved
 * player's receiver component. The shared fields activeController and activePackage record which
 * player is targeted, and they fall back to the saved package when a session stops or is
 * destroyed. Album-art lookups and queue-position searches run as AsyncTasks, and a delayed
 * handler message re-reads the audio manager's playing state three seconds after each tap.
 */
package unnamed;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.MusicPlayerSettings;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.customui.CircleImageViewClickAnimation;
import com.solteno.customui.CustomLinearLayoutManager;
import com.solteno.customui.ImageViewClickAnimation;
import com.solteno.service.NotificationListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
final public class MusicLayoutExpanded extends FadeLayout implements
        View.OnClickListener, PreferenceStore.PreferenceListener {

    private String TAG = "MusicLayoutExpanded";

    private Context context;
    private Resources resources;

    private PreferenceStore preferences;
    private AudioManager audioManager;

    private MediaSessionManager sessionManager;
    // Controllers last reported by the session manager; attachActiveController scans this list in
    // order and attaches the first one that matches.
    private List<MediaController> activeSessions;
    // Package that taps and the app icon target. It is set from the saved player, then from an
    // attached session, and reverts to the saved package when a session stops or is destroyed.
    private String activePackage;
    // Controller of the attached session, or null when none is attached; while it is null, taps
    // fall back to media-button broadcasts.
    private MediaController activeController;
    // Built once and reused, so it can be unregistered from the previous controller before being
    // registered on the next one.
    private MediaController.Callback controllerCallback;
    // Kept so that listenActiveSessions can remove the old listener before adding a new one.
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    private RecyclerView queueRecyclerView;
    private QueueAdapter queueAdapter;
    // Handler() binds to the looper of the thread that constructs this view, and that is where the
    // delayed refresh messages are handled.
    private Handler uiHandler = new UiUpdateHandler();
    private PlaybackButtonListener buttonListener = new PlaybackButtonListener();
    // The saved player's app name, package and receiver class, filled by restoreMusicPlayer from
    // the JSON stored under "music_player".
    private MusicPlayerInfo musicPlayerInfo = new MusicPlayerInfo();

    private SoundModeController volumeHelper;
    private SeekBar volumeSeekBar;
    // maxVolume is replaced in the constructor by the stream's real maximum. seekBarMax is the
    // scale used in both directions of the conversion between slider progress and stream volume.
    private int maxVolume = 10, seekBarMax = 100;

    private ControlMusicListener controlListener;
    private ImageViewClickAnimation playPauseButton;
    // Optimistic play state: a tap flips it at once, and the UI handler and visibility changes
    // later overwrite it from AudioManager.isMusicActive.
    private boolean isPlaying = false;

    private CircleImageViewClickAnimation albumArtView;
    private AppCompatImageView iconView;
    private TextView trackTextView;
    private TextView artistTextView;

    // Notified after each activity this view starts.
    private StartActivityListener startActivityListener;

    // Inflates the layout into this view, registers for preference changes, sizes the queue list
    // and wires all click and seek listeners. Only after that does it load the saved player and,
    // when access allows, attach to media sessions. The views must be found first, because
    // restoreMusicPlayer and the attach path write to them.
    public MusicLayoutExpanded(Context context) {
        super(context);

        setId(R.id.layout_music_expanded);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.context = context;

        LayoutInflater.from(context)
                .inflate(R.layout.music_layout_expanded, this, true);
        resources = getResources();

        preferences = PreferenceStoreFactory.getInstance(this.context);
        preferences.addListener(this);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        WindowManager windowManager = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The screen height in pixels, used only to size the queue list.
        int height = displayMetrics.heightPixels;

        volumeHelper = new SoundModeController(context);
        // The stream maximum, for example 15, drives the slider conversion in both directions.
        maxVolume = volumeHelper.getMaxVolume(AudioManager.STREAM_MUSIC);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
        queueRecyclerView = findViewById(R.id.music_layout_expanded_queue);
        queueRecyclerView.setHasFixedSize(true);
        ViewGroup.LayoutParams params = queueRecyclerView.getLayoutParams();
        // The queue list takes a fixed share of the screen height. For example, 1920 px / 4.2 =
        // 457.1, which is truncated to 457 px.
        params.height = (int) (height / 4.2f);
        queueRecyclerView.setLayoutParams(params);
        queueRecyclerView.setLayoutManager(layoutManager);
        QueueItemDecoration itemDecoration = new QueueItemDecoration(context);
        queueRecyclerView.addItemDecoration(itemDecoration);

        iconView = findViewById(R.id.icon_music_controller);

        ImageViewClickAnimation prevButton = findViewById(R.id.previous_expand);
        prevButton.setOnClickListener(buttonListener);
        ImageViewClickAnimation nextButton = findViewById(R.id.next_expand);
        nextButton.setOnClickListener(buttonListener);
        playPauseButton = findViewById(R.id.play_pause_expand);
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(buttonListener);
            // The initial icon reflects whatever is audible right now on the music stream, which
            // may come from any app.
            isPlaying = isMusicPlaying();
            playPauseButton.setImageResource((isPlaying) ?
                    R.drawable.ic_pause : R.drawable.ic_play);
        }

        trackTextView = findViewById(R.id.music_layout_expanded_track);
        trackTextView.setOnClickListener(this);
        trackTextView.setHorizontallyScrolling(true);
        // setSelected(true) lets a marquee-style TextView scroll long text without having focus.
        trackTextView.setSelected(true);
        artistTextView = findViewById(R.id.music_layout_expanded_artist);
        artistTextView.setOnClickListener(this);
        artistTextView.setHorizontallyScrolling(true);
        artistTextView.setSelected(true);
        albumArtView = findViewById(R.id.music_layout_expanded_icon);
        albumArtView.setOnClickListener(this);

        volumeSeekBar = findViewById(R.id.music_layout_expanded_seekBar);
        // Tinting is skipped when either drawable is missing, since both are dereferenced.
        if (volumeSeekBar.getThumb() != null && volumeSeekBar.getProgressDrawable() != null) {
            volumeSeekBar.getThumb().setColorFilter(
                    ContextCompat.getColor(context, R.color.white),
                    PorterDuff.Mode.SRC_ATOP);
            volumeSeekBar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.white_transparent),
                    PorterDuff.Mode.SRC_ATOP);
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume, so setProgress calls from onAttachedToWindow
                // do not write back. Progress maps through integer division: with maxVolume 15,
                // progress 50 gives 50 * 15 / 100 = 7.
                if (volumeHelper != null && fromUser) {
                    volumeHelper.setVolume(progress * maxVolume / seekBarMax);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/* Empty because we don't need it */}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {/* Empty because we don't need it */}
        });

        // This runs even when no player is stored, so a playing session can be attached without a
        // chosen player. Sessions can only be read with notification listener access.
        restoreMusicPlayer();
        if (isNotificationListenerEnabled()) {
            listenActiveSessions();
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        int volume = volumeHelper.getVolume(AudioManager.STREAM_MUSIC);
        // This is the inverse of the drag mapping and runs each time the view is attached. For
        // example, volume 7 of 15 gives 7 * (100 / 15f) = 46.67, truncated to 46.
        int progress = (int) (volume * (seekBarMax / (float) maxVolume));
        volumeSeekBar.setProgress(progress);

        // Refreshes the icon in case the targeted package changed while the view was detached.
        if (iconView != null && activePackage != null) {
            iconView.setImageBitmap(loadAppIcon(activePackage));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (albumArtView != null) {
            // Stops the album art animation while the view is off screen.
            albumArtView.stopAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            // The animation starts only when music is active. This method does not stop it when
            // music is idle; the UI handler does that.
            boolean playing = isMusicPlaying();
            if (playPauseButton != null) {
                isPlaying = isMusicPlaying();
                playPauseButton.setImageResource((isPlaying) ?
                        R.drawable.ic_pause : R.drawable.ic_play);
            }
            if (albumArtView != null && playing) {
                albumArtView.startAnimation();
            }
        }
    }

    // Handles taps on the track, artist and album art. With no saved player it opens the settings
    // screen; otherwise it launches the targeted package's launcher activity.
    @Override
    public void onClick(View v) {
        try {
            if (musicPlayerInfo.packageName == null
                    || "".equals(musicPlayerInfo.packageName)) {
                openMusicPlayerSettings();
                return;
            }

            // Falls back to the saved package when no session has set a target yet.
            if (activePackage == null) {
                activePackage = musicPlayerInfo.packageName;
            }
            // Start music player.
            Intent launcherIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(activePackage);
            // NEW_TASK is needed to start an activity from a context that may not be an activity.
            // If the package has no launch intent, the call throws, the catch swallows the
            // exception, and nothing is launched.
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launcherIntent);

            if (startActivityListener != null) {
                startActivityListener.onStartActivity();
            }

        } catch (Throwable t) {
            // Ignored: the player could not be launched.
        }
    }

    /**
     * @param packageName package name of music player
     * @return app icon, or the settings icon if it can't be loaded
     */
    private Bitmap loadAppIcon(String packageName) {
        Bitmap appIcon;

        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
            // A missing package throws NameNotFoundException, and an icon that is not a
            // BitmapDrawable fails the cast; in both cases the catch returns the settings icon. A
            // found icon is downscaled before use.
            appIcon = BlurUtils.downscale(((BitmapDrawable) drawable).getBitmap());

        } catch (Throwable t) {
            appIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings);
        }

        return appIcon;
    }

    /**
     * Restores the chosen music player from preferences.
     */
    private void restoreMusicPlayer() {
        String savedPlayer = preferences.getString("music_player", "");
        // Clears the artist line so an earlier session's artist is not left beside the app name.
        artistTextView.setText("");
        if (!"".equals(savedPlayer)) {

            try {
                JSONObject json = new JSONObject(savedPlayer);
                musicPlayerInfo.appName = json.getString("app");
                if (trackTextView != null) {
                    trackTextView.setText(musicPlayerInfo.appName);
                }

                musicPlayerInfo.packageName = json.getString("pkg");
                // The saved package becomes the target at once, replacing any session package set
                // earlier.
                activePackage = musicPlayerInfo.packageName;
                if (iconView != null) {
                    iconView.setImageBitmap(loadAppIcon(musicPlayerInfo.packageName));
                }

                musicPlayerInfo.className = json.getString("name");

                // Listen to active media sessions
                listenActiveSessions();

            } catch (Throwable t) {
                Logger.logError(t);
            }

        } else {
            if (trackTextView != null) {
                // With no saved player, the track line shows a prompt to choose one.
                trackTextView.setText(context.getString(R.string.choose_music_player_firstly));
            }
        }
    }

    // Any exception from the store counts as false.
    private boolean readBooleanSetting(String key) {
        try {
            return preferences.getBoolean(key, false);
        } catch (Throwable t) {
            return false;
        }
    }

    // Maps the tapped button to a media key code and sends a down/up pair, either to the attached
    // controller or as broadcasts to the saved receiver. It then refreshes the icon, schedules a
    // state refresh and notifies the control listener.
    final class PlaybackButtonListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }

            int keyCode;

            switch (v.getId()) {
                case R.id.previous_expand:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;

                case R.id.next_expand:
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;

                case R.id.play_pause_expand:

                    // Play/pause is sent as KEYCODE_HEADSETHOOK. The button icon flips immediately
                    // rather than waiting for the player, and the delayed handler message corrects
                    // it later.
                    keyCode = KeyEvent.KEYCODE_HEADSETHOOK;

                    if (isPlaying) {
                        playPauseButton.setImageResource(R.drawable.ic_play);
                        isPlaying = false;
                    } else {
                        playPauseButton.setImageResource(R.drawable.ic_pause);
                        isPlaying = true;
                    }
                    break;

                default:
                    // Any other view id falls back to the generic play/pause key.
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            }

            // Enabled or not enabled, use one of the methods
            if (isNotificationListenerEnabled()
                    && activeController == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Tries again to attach a session when none is attached, so a player started after
                // the panel was built can receive the key directly.
                listenActiveSessions();
            }
            if (activeController != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An active media session is attached: send the key to it

                long eventTime = SystemClock.uptimeMillis();
                // Sends a down event and then an up event, each stamped with the current uptime,
                // to emulate one press.
                KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
                activeController.dispatchMediaButtonEvent(downEvent);

                eventTime = SystemClock.uptimeMillis();
                KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
                activeController.dispatchMediaButtonEvent(upEvent);

            } else {

                // No active session: broadcast the key to the chosen player's receiver

                if (activePackage == null) {
                    activePackage = musicPlayerInfo.packageName;
                }

                // Broadcasting needs both a package and a receiver class; if either is null or
                // empty, the settings screen opens instead.
                if (activePackage != null
                        && !"".equals(activePackage)
                        && musicPlayerInfo.className != null
                        && !"".equals(musicPlayerInfo.className)) {
                    ComponentName componentName = new ComponentName(
                            activePackage, musicPlayerInfo.className);

                    long eventTime = SystemClock.uptimeMillis();
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent downEvent = new KeyEvent(
                            eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                    downIntent.setComponent(componentName);
                    // Sends ordered broadcasts with no required permission. The down and up events
                    // go out as two separate broadcasts, each addressed to the explicit component.
                    context.sendOrderedBroadcast(downIntent, null);

                    eventTime = SystemClock.uptimeMillis();
                    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent upEvent = new KeyEvent(
                            eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
                    upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                    upIntent.setComponent(componentName);
                    context.sendOrderedBroadcast(upIntent, null);

                } else {
                    openMusicPlayerSettings();
                }
            }

            if (iconView != null) {
                // activePackage can still be null here when no player is saved; if the icon lookup
                // throws, loadAppIcon returns the settings icon.
                iconView.setImageBitmap(loadAppIcon(activePackage));
            }

            // Removing pending messages first means rapid taps keep pushing the refresh back, so a
            // single refresh runs 3000 ms after the last tap.
            uiHandler.removeMessages(1);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1), 3000);

            if (controlListener != null) {
                // The listener hears about a tap only after the key has been sent and the refresh
                // scheduled.
                controlListener.onControlAction();
            }
        }
    }

    /**
     * Open music player settings.
     */
    private void openMusicPlayerSettings() {
        Intent intent = new Intent(context, MusicPlayerSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // The listener is told about this launch the same way as about player launches.
        if (startActivityListener != null) {
            startActivityListener.onStartActivity();
        }
    }

    // Handles only messages whose what is 1. It re-reads AudioManager's state and makes the
    // isPlaying flag, the play/pause icon and the album art animation all agree with it.
    final class UiUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) return;
            boolean playing = isMusicPlaying();
            isPlaying = playing;
            if (playPauseButton != null) {
                playPauseButton.setImageResource((playing) ? R.drawable.ic_pause : R.drawable.ic_play);
            }
            if (albumArtView != null) {
                if (playing) {
                    albumArtView.startAnimation();
                } else {
                    albumArtView.stopAnimation();
                }
            }
        }
    }

    /**
     * Whether music is currently playing.
     */
    final boolean isMusicPlaying() {
        return audioManager != null && audioManager.isMusicActive();
    }

    // Reacts to two keys: turning on the expanded layout re-attaches sessions when access is
    // granted, and a new saved player is reloaded. Other keys and null are ignored.
    @Override
    public void onPreferenceChanged(String key) {
        if (key == null) {
            return;
        }

        switch (key) {
            case "music_layout_expand":
                try {
                    if (readBooleanSetting(key) && isNotificationListenerEnabled()) {
                        listenActiveSessions();
                    }
                } catch (Throwable t) {
                    // Ignored: sessions stay as they are.
                }

                break;

            case "music_player":
                restoreMusicPlayer();
                break;
        }
    }

    // Does nothing below Lollipop. Each call replaces the sessions listener an earlier call added.
    private void listenActiveSessions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // Each call fetches the manager again and removes the previous listener from it before
        // making a new one.
        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (sessionsListener != null) {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        }
        // The system grants session access through this app's notification listener component.
        // Without that access the calls below throw SecurityException, which is why each caller
        // either checks isNotificationListenerEnabled first or sits inside a try.
        final ComponentName componentName = new ComponentName(context, NotificationListener.class);

        sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> controllers) {
                // On every change the system reports, the stored list is replaced and the attach
                // scan runs again.
                synchronized (this) {
                    activeSessions = controllers;
                    attachActiveController();
                }
            }
        };

        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, componentName);
        synchronized (this) {
            // Reads the current sessions right away, so a controller is attached without waiting
            // for the first change callback.
            activeSessions = sessionManager.getActiveSessions(componentName);
            attachActiveController();
        }
    }

    // Attaches at most one controller per call and returns after the first match. Below Lollipop
    // it does nothing. If activeSessions is null, the loop throws into the catch and nothing
    // changes.
    private void attachActiveController() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        try {
            // The callback is built on the first call and reused for every controller attached
            // later.
            if (controllerCallback == null) {
                controllerCallback = new MediaController.Callback() {
                    @Override
                    public void onQueueChanged(List<MediaSession.QueueItem> queue) {
                        // Queue changes from the attached session replace the list contents.
                        setQueueToRecyclerView(queue);
                    }
                    @Override
                    public void onSessionDestroyed() {
                        super.onSessionDestroyed();
                        // When the attached session is destroyed, taps revert to broadcasts and
                        // the target reverts to the saved package.
                        activeController = null;

                        activePackage = musicPlayerInfo.packageName;
                    }
                    @Override
                    public void onSessionEvent(String event, Bundle extras) {
                        super.onSessionEvent(event, extras);
                    }
                    @Override
                    public void onMetadataChanged(MediaMetadata metadata) {
                        setMediaMetadataToView(metadata);
                    }
                    @Override
                    public void onPlaybackStateChanged(PlaybackState state) {
                        // A missing, stopped or idle state detaches the controller in the same
                        // way; a paused state keeps it attached.
                        if (state == null || state.getState() == PlaybackState.STATE_STOPPED
                                || state.getState() == PlaybackState.STATE_NONE) {
                            activeController = null;

                            activePackage = musicPlayerInfo.packageName;
                        }
                    }
                };
            }

            // Attach to a playing session, or to the chosen player's session
            for (MediaController controller : activeSessions) {
                String packageName = controller.getPackageName();

                // The first controller that passes either test wins: one that is playing, or, only
                // while nothing is attached, one from the saved package. So with nothing attached
                // and the saved player's paused session listed before a playing one, the saved
                // player is attached. A null saved package never matches.
                if ((controller.getPlaybackState() != null
                        && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING)
                        || (activeController == null && packageName.equals(musicPlayerInfo.packageName))) {

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (controllerCallback != null && activeController != null) {
                                try {
                                    // The shared callback is taken off the old controller first,
                                    // so callbacks from two sessions never reach the views at
                                    // once.
                                    activeController.unregisterCallback(controllerCallback);
                                } catch (Throwable t) {
                                    // Ignored: the old controller may already be gone.
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Ignored: the old controller may already be gone.
                    }

                    activeController = controller;
                    // The target switches to the session's package, which may differ from the
                    // saved player.
                    activePackage = packageName;

                    // Update track, album, photo art
                    setMediaMetadataToView(controller.getMetadata());

                    // Update recyclerView
                    setQueueToRecyclerView(controller.getQueue());

                    // Registering after the initial read means later changes arrive through the
                    // callback; the return ends the scan.
                    controller.registerCallback(controllerCallback);
                    return;
                }
            }
        } catch (Throwable t) {
            // Ignored: no controller is attached.
        }
    }

    // Parses the secure setting that lists the enabled notification listeners as colon-separated
    // flattened component names. Returns true if any of them belongs to this package. An empty or
    // unreadable setting, or a name that fails to unflatten, counts as not enabled.
    private boolean isNotificationListenerEnabled() {
        try {
            String packageName = context.getPackageName();
            final String flat = Settings.Secure.getString(
                    context.getContentResolver(), "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (String name : names) {
                    final ComponentName componentName = ComponentName.unflattenFromString(name);
                    if (componentName != null) {
                        if (TextUtils.equals(packageName, componentName.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Ignored: treated as not enabled.
        }

        return false;
    }

    // Fills the track and artist from the metadata, keeping the old text when a field is null or
    // empty. Album art is then chosen in this order: the art URI, the METADATA_KEY_ART bitmap, the
    // METADATA_KEY_ALBUM_ART bitmap, and finally a background MediaStore lookup.
    private void setMediaMetadataToView(MediaMetadata metadata) {
        try {
            if (metadata == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            // Get music information
            String track = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            String artistName = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
            String artUri = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);

            if (track != null && !track.isEmpty()) {
                trackTextView.setText(track);
                // Each non-empty title starts a background search for its position in the queue,
                // so the list can highlight it.
                new QueuePositionFinder().execute(new String[]{track});
            }

            if (artistName != null && !artistName.isEmpty()) {
                artistTextView.setText(artistName);
            }

            if (artUri != null && !artUri.isEmpty()) {
                Uri uri = Uri.parse(artUri);
                albumArtView.setImageURI(uri);
            } else {
                // From incoming real time data.

                Bitmap albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                if (albumArt != null) {
                    // The bitmap is shrunk to the art view's dimension before it is displayed.
                    albumArt = BlurUtils.thumbnail(albumArt, resources
                            .getDimensionPixelSize(R.dimen.music_photo_art_size));
                    albumArtView.setImageBitmap(albumArt);

                } else {
                    albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                    if (albumArt != null) {
                        albumArt = BlurUtils.thumbnail(albumArt, resources
                                .getDimensionPixelSize(R.dimen.music_photo_art_size));
                        albumArtView.setImageBitmap(albumArt);

                    } else {
                        boolean hasPermission = true;
                        // Runtime storage permission exists only from Marshmallow on; below that
                        // it counts as granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hasPermission = context.checkSelfPermission(Manifest.permission
                                    .READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        }

                        if (hasPermission) {
                            // The arguments go in the order artist, album, track, which loadArtUri
                            // reads by index.
                            new AlbumArtLoader().execute(new String[]{artistName, album, track});

                        } else {
                            // Without permission, a permission request activity opens instead and
                            // no art is loaded for this update.
                            Intent intent = new Intent(context, RequestPermissionActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("EXTRA_STORAGE_PERMISSION");
                            context.startActivity(intent);

                            if (startActivityListener != null) {
                                startActivityListener.onStartActivity();
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {
            // Ignored: the view keeps its previous content.
        }
    }

    // A raw AsyncTask that resolves an album art Uri off the main thread and sets it on the art
    // view when one is found.
    final class AlbumArtLoader extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadArtUri((String[]) params);
        }
        @Override
        protected void onPostExecute(Object uri) {
            // The identity check against Uri.EMPTY works because loadArtUri returns that same
            // constant for every miss.
            if (uri != null && uri != Uri.EMPTY) {
                albumArtView.setImageURI((Uri) uri);
            }
        }

        /**
         * Tries three sources in turn: the album table's art path, the per-track albumart content
         * URI, then common cover file names in the track's folder. For example, for a track at
         * /music/a/song.mp3 with no MediaStore art, it checks /music/a/AlbumArt.jpg and the
         * fifteen other names and returns the first file that exists.
         */
        private Uri loadArtUri(String... args) {
            try {
                String artist = args[0];
                String album = args[1];
                String track = args[2];

                // A missing artist, album or track means nothing is looked up.
                if (artist == null || album == null || track == null) {
                    return Uri.EMPTY;
                }
                // The album is not known, so there is nothing to look up
                if (album.equals("<unknown>")) {
                    return Uri.EMPTY;
                }

                String path = null;

                String[] ALBUM_PROJ = {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ALBUM_ART
                };
                // Single quotes are doubled, so a title like Rock 'n' Roll stays inside the SQL
                // string literal.
                String ALBUM_SEL = MediaStore.Audio.Albums.ALBUM + " ='"
                        + album.replaceAll("'", "''")
                        + "' AND " + MediaStore.Audio.Albums.ARTIST + " ='"
                        + artist.replaceAll("'", "''") + "'";
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        ALBUM_PROJ,
                        ALBUM_SEL,
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The labeled block lets a null or nonexistent art path break out to the track
                    // lookup. A hit closes the cursor and returns straight away.
                    index:
                    {
                        int col = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                        String artPath = cursor.getString(col);
                        if (artPath == null) {
                            break index;
                        }
                        File file = new File(artPath);
                        if (!file.exists()) {
                            break index;
                        }
                        Uri uri = Uri.fromFile(file);
                        cursor.close();
                        return uri;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

                String[] TRACK_PROJ = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM
                };
                String TRACK_SEL = MediaStore.Audio.Media.ALBUM + " ='"
                        + album.replaceAll("'", "''")
                        + "' AND " + MediaStore.Audio.Media.ARTIST + " ='"
                        + artist.replaceAll("'", "''") + "'";
                cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        TRACK_PROJ,
                        TRACK_SEL,
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first matching track is used, and its file path is kept for the
                    // folder search even if the albumart URI fails.
                    int trackId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    Uri uri = Uri.parse("content://media/external/audio/media/"
                            + trackId + "/albumart");

                    try {
                        // Opening the descriptor only tests that the albumart URI resolves; the
                        // descriptor is closed at once and the URI itself is returned.
                        ParcelFileDescriptor pfd = context
                                .getContentResolver()
                                .openFileDescriptor(uri, "r");

                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (IOException ignored) {}
                            cursor.close();
                            return uri;
                        }
                    } catch (Throwable ignored) {}
                }
                if (cursor != null) {
                    cursor.close();
                }

                // get album art from folder
                if (path != null) {
                    // pos > 0 requires a directory part, so a path with no slash, or with only a
                    // leading one, skips the folder search.
                    int pos = path.lastIndexOf('/');
                    if (pos > 0) {
                        ArrayList<String> fileList = new ArrayList<>();
                        String prefix = path.substring(0, pos + 1);
                        fileList.add(prefix + "AlbumArt.jpg");
                        fileList.add(prefix + "albumart.jpg");
                        fileList.add(prefix + "AlbumArt.png");
                        fileList.add(prefix + "albumart.png");
                        fileList.add(prefix + "Folder.jpg");
                        fileList.add(prefix + "folder.jpg");
                        fileList.add(prefix + "Folder.png");
                        fileList.add(prefix + "folder.png");
                        fileList.add(prefix + "Cover.jpg");
                        fileList.add(prefix + "cover.jpg");
                        fileList.add(prefix + "Cover.png");
                        fileList.add(prefix + "cover.png");
                        fileList.add(prefix + "Album.jpg");
                        fileList.add(prefix + "album.jpg");
                        fileList.add(prefix + "Album.png");
                        fileList.add(prefix + "album.png");

                        // Names are tried in list order and the first existing file wins, with the
                        // capitalized spellings checked before the lower-case ones.
                        for (String fname : fileList) {
                            File file = new File(fname);
                            if (file.exists()) {
                                return Uri.fromFile(file);
                            }
                        }
                    }
                }

            } catch (Throwable t) {
                // Ignored: no album art found.
            }

            return Uri.EMPTY;
        }
    }

    /**
     * Find the track position in queue list.
     */
    final class QueuePositionFinder extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the title search off the main thread; onPostExecute then applies the result on
            // the main thread.
            return findQueuePosition((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                Integer position = (Integer) result;

                if (queueRecyclerView != null && queueAdapter != null) {
                    // Highlight the playing track and scroll to it
                    QueueAdapter adapter = queueAdapter;
                    // Keeps the old selection so that both the old and new rows are rebound, which
                    // clears the old highlight.
                    adapter.previousPosition = adapter.selectedPosition;
                    adapter.selectedPosition = position;
                    adapter.notifyItemChanged(adapter.previousPosition);
                    adapter.notifyItemChanged(position);
                    queueRecyclerView.smoothScrollToPosition(position);
                }
            } catch (Throwable t) {
                // Ignored: the queue keeps its current position.
            }
        }

        private Integer findQueuePosition(String... args) {
            try {
                // Below Lollipop there is no queue, so the result is position 0.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return 0;
                }

                String track = args[0];

                if (queueAdapter != null && queueAdapter.queueItems != null) {
                    // Locked against the queue refill on the main thread.
                    synchronized (queueAdapter.queueItems) {
                        // Matches on exact title equality, and the first equal title wins, so
                        // duplicate titles highlight the earliest one. A title that is not in the
                        // queue gives 0, which highlights and scrolls to the first row.
                        for (int i = 0; i < queueAdapter.queueItems.size(); i++) {
                            MediaSession.QueueItem item = queueAdapter.queueItems.get(i);
                            if (item.getDescription() != null
                                    && item.getDescription().getTitle() != null
                                    && item.getDescription().getTitle().equals(track)) {
                                return i;
                            }
                        }
                    }
                }

            } catch (Throwable t) {
                // Ignored: falls back to the first position.
            }
            return 0;
        }
    }

    // A null queue hides the list. The first non-null queue creates the adapter, and later queues
    // replace its items in place under the same lock the position search uses. An empty later
    // queue returns early and leaves the previous items showing.
    private void setQueueToRecyclerView(List<MediaSession.QueueItem> queue) {

        try {
            if (queue == null) {
                queueRecyclerView.setVisibility(GONE);
                return;
            }

            queueRecyclerView.setVisibility(VISIBLE);

            if (queueAdapter == null) {
                queueAdapter = new QueueAdapter(context, queue);
                queueRecyclerView.setAdapter(queueAdapter);

            } else {
                // Replace the adapter's items with the new queue
                QueueAdapter adapter = queueAdapter;
                if (queue != null) {
                    if (queue.size() == 0) {
                        return;
                    }
                    if (adapter.queueItems != null) {
                        // The list is cleared and refilled inside one lock, so the background
                        // search never sees it half filled.
                        synchronized (adapter.queueItems) {
                            if (adapter.queueItems.size() > 0) {
                                adapter.queueItems.clear();
                            }
                            adapter.queueItems.addAll(queue);
                        }
                        // The adapter is notified after the lock is released, and only when it has
                        // an item list.
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        } catch (Throwable t) {
            // Ignored: the queue view keeps its previous content.
        }
    }

    public void setOnControlMusicListener(ControlMusicListener listener) {
        controlListener = listener;
    }

    public void setOnStartActivityListener(StartActivityListener listener) {
        startActivityListener = listener;
    }

    // Called after each play control tap, once the key has been sent and the refresh scheduled.
    public interface ControlMusicListener {
        void onControlAction();
    }

    // Called after this view starts any activity: the player, its settings screen or the
    // permission request.
    public interface StartActivityListener {
        void onStartActivity();
    }
}
