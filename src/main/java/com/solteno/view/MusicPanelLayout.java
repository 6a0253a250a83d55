/*
 * Shows the current track's title, artist and artwork in a panel and sends previous, next and
 * play/pause key presses to a music player. Each time the view is attached it picks a source: if
 * the "music_layout_expand" preference is true and this app's notification listener is enabled, it
 * follows the system's active media sessions through MediaSessionManager and a shared
 * MediaController callback; otherwise it registers a broadcast receiver for many player play-state
 * and metadata actions. Artwork comes from session metadata or, failing that, from a background
 * AlbumArtLoader that searches the media store and the track's folder. The player saved as JSON
 * under "music_player" supplies the fallback package and component, and button presses go to the
 * selected session controller or, without one, as ordered ACTION_MEDIA_BUTTON broadcasts to that
 * component. A static play flag and a delayed handler message keep the play/pause icon in step
 * with AudioManager.
 */
package com.solteno.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.MusicPlayerSettings;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.customui.ConstraintLayoutClickAnimation;
import com.solteno.customui.ImageViewClickAnimation;
import com.solteno.service.NotificationListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.BlurUtils;
import unnamed.MusicPlayerInfo;
import unnamed.PreferenceStore;
import unnamed.PreferenceStoreFactory;
import unnamed.UiUtils;

/**
 * Serves as the click listener for the title, artist and icon, the touch listener for the three
 * buttons, and the listener for preference changes.
 */
public class MusicPanelLayout extends ConstraintLayoutClickAnimation
implements View.OnClickListener, View.OnTouchListener, PreferenceStore.PreferenceListener {

    private static String TAG = "MusicPanelLayout";

    /**
     * Static, so every panel instance and the static PlaybackStateHandler share it. It is read
     * from AudioManager at init, when the view becomes visible and 3 s after a button press. A
     * play/pause click flips it at once, before the player reacts.
     */
    private static boolean sPlaying;

    private Context context;
    private Resources resources;
    private TextView titleView;
    private TextView artistView;
    private ImageViewClickAnimation playerIcon;

    /**
     * Told after every handled media button press; null means nobody is notified.
     */
    private ControlMusicListener controlListener;

    private AudioManager audioManager;
    private PreferenceStore preferences;
    /**
     * Holds the app name, package and receiver class of the saved player, filled by
     * loadSavedPlayer. An empty package makes title, artist and icon clicks open the player
     * settings.
     */
    private MusicPlayerInfo playerInfo = new MusicPlayerInfo();
    private MusicButtonClickListener buttonClickListener = new MusicButtonClickListener();
    private ImageViewClickAnimation playPauseButton;
    private Handler handler;

    /**
     * Latest controller list from MediaSessionManager. The sessions listener replaces it, and it
     * is replaced by an empty list when the selected session stops or is destroyed.
     */
    private List<MediaController> activeControllers;
    /**
     * Controller chosen by updateActiveSession. While it is non-null, button presses go through
     * dispatchMediaButtonEvent instead of broadcasts. It is set to null on detach, stop or
     * destroy.
     */
    private MediaController activeController;
    /**
     * Package that clicks launch and broadcasts target. It starts as the saved player, becomes the
     * selected session's package, and goes back to the saved package when that session ends.
     */
    private String activePackage;
    private MediaSessionManager sessionManager;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener;
    /**
     * One callback, created lazily and registered on whichever controller is selected. It is set
     * to null when a session ends so that the next update builds a new one.
     */
    private MediaController.Callback controllerCallback;

    /**
     * All three constructors go through initView, so the view is set up the same way whether it is
     * built in code or inflated from XML.
     */
    public MusicPanelLayout(Context context) {
        super(context);
        initView(context);
    }

    public MusicPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MusicPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * attachToRoot is true, so the inflated children become this layout's own children and
     * findViewById below finds them. audioManager must be set before isMusicPlaying and before the
     * handler is built; otherwise the first icon would read as not playing and the handler would
     * hold a null reference. loadSavedPlayer runs last because it writes into the title, artist
     * and icon views found here.
     */
    private void initView(Context ctx) {
        context = ctx;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.music_panel, this, true);
        resources = getResources();
        preferences = PreferenceStoreFactory.getInstance(ctx);
        // Registration routes changes of "music_layout_expand" and "music_player" to
        // onPreferenceChanged.
        preferences.addListener(this);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        ImageViewClickAnimation prevButton = findViewById(R.id.previous);
        prevButton.setOnClickListener(buttonClickListener);
        // onTouch only animates and returns false, so the click listener set just above still
        // fires.
        prevButton.setOnTouchListener(this);
        ImageViewClickAnimation nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(buttonClickListener);
        nextButton.setOnTouchListener(this);

        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(buttonClickListener);
        if (playPauseButton != null){
            playPauseButton.setOnTouchListener(this);
            // The starting icon is pause if any music stream is active and play otherwise.
            sPlaying = isMusicPlaying();
            if (sPlaying){
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
            else {
                playPauseButton.setImageResource(R.drawable.ic_play);
            }
        }

        titleView = findViewById(R.id.player_name);
        titleView.setOnClickListener(this);
        // Horizontal scrolling keeps a long title on one line, and selecting the view lets a
        // marquee set in the layout run without focus.
        titleView.setHorizontallyScrolling(true);
        titleView.setSelected(true);
        artistView = findViewById(R.id.player_artist);
        // Title, artist and icon share one click action: launch the active player, or open
        // settings when none is saved.
        artistView.setOnClickListener(this);
        artistView.setHorizontallyScrolling(true);
        artistView.setSelected(true);
        playerIcon = findViewById(R.id.player_icon);
        playerIcon.setOnClickListener(this);
        // The handler keeps only weak references, so a pending delayed message does not keep the
        // button or AudioManager alive.
        handler = new PlaybackStateHandler(audioManager, playPauseButton);

        loadSavedPlayer();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. The action
     * string tells RequestPermissionActivity what to ask for. The start-activity listener from the
     * superclass is then told that an activity was launched.
     */
    private void launchPermissionRequest(String action) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        context.startActivity(intent);
        if (getOnStartActivityListener() != null){
            getOnStartActivityListener().onStartActivity();
        }
    }

    /**
     * Anything the store throws yields false, the same result as a missing key, so callers never
     * see an exception.
     */
    private boolean readBooleanSetting(String prefKey){
        boolean result = false;
        try {
            result = preferences.getBoolean(prefKey, false);
        } catch (Throwable th) {
            // fall back to false
        }
        return result;
    }

    /**
     * Expects JSON with "app", "pkg" and "name" keys. The fields are set one by one, so a failure
     * midway keeps what came before. For example, if the package is not installed,
     * getApplicationIcon throws after the title and package are set, and className keeps its
     * previous value. An empty stored string shows the choose-a-player prompt instead.
     */
    private void loadSavedPlayer() {
        String savedPlayer = preferences.getString("music_player", "");
        // Cleared on every load so that an artist from the previous player's track does not stay
        // under a new player name.
        artistView.setText("");
        if (!"".equals(savedPlayer)) {
            try {
                JSONObject json = new JSONObject(savedPlayer);
                playerInfo.appName = json.getString("app");
                if (titleView != null){
                    titleView.setText(playerInfo.appName);
                }
                playerInfo.packageName = json.getString("pkg");
                // Set at once so that launches and broadcasts target the newly chosen player, even
                // if a session had set a different package before.
                activePackage = playerInfo.packageName;
                if (playerIcon != null){
                    playerIcon.setImageDrawable(
                            context.getPackageManager().getApplicationIcon(playerInfo.packageName));
                }
                playerInfo.className = json.getString("name");
            } catch (Throwable th) {
                // ignore an invalid saved player
            }
        }
        else {
            if (titleView != null){
                titleView.setText(context.getString(R.string.choose_music_player_firstly));
            }
        }
    }

    /**
     * isMusicActive reports any active music stream, not just the saved player's. Without an
     * AudioManager the result is false.
     */
    private boolean isMusicPlaying() {
        return audioManager != null && audioManager.isMusicActive();
    }

    /**
     * Used whenever no usable player is stored. The flag and listener call follow the same pattern
     * as launchPermissionRequest.
     */
    private void openPlayerSettings() {
        Intent intent = new Intent(context, MusicPlayerSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (getOnStartActivityListener() != null){
            getOnStartActivityListener().onStartActivity();
        }
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, for example in session mode.
     * Catching it lets detach and preference changes call this without tracking whether
     * registration happened.
     */
    private void unregisterMediaReceiver(){
        try {
            if (context != null && metadataReceiver != null){
                context.unregisterReceiver(metadataReceiver);
            }
        } catch (Throwable th){
            // receiver was not registered
        }
    }

    /**
     * Static, so it holds no reference to the panel. It handles only what == 1: it re-reads
     * isMusicActive, stores the result in the shared sPlaying and sets the matching icon. The
     * button listener sends that message 3000 ms after each press, so an icon flipped in advance
     * is corrected if the player did not change state.
     */
    static final class PlaybackStateHandler extends Handler {
        WeakReference<AudioManager> audioManagerRef;
        WeakReference<ImageViewClickAnimation> buttonRef;
        private PlaybackStateHandler(AudioManager audioManager, ImageViewClickAnimation button) {
            audioManagerRef = new WeakReference<AudioManager>(audioManager);
            buttonRef = new WeakReference<ImageViewClickAnimation>(button);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // If the AudioManager has been collected, the state counts as not playing and
                    // the play icon is shown.
                    boolean isPlaying = false;
                    if (audioManagerRef != null && audioManagerRef.get() != null){
                        isPlaying = audioManagerRef.get().isMusicActive();
                    }
                    sPlaying = isPlaying;
                    if (buttonRef != null && buttonRef.get() != null){
                        if (isPlaying){
                            buttonRef.get().setImageResource(R.drawable.ic_pause);
                        }
                        else {
                            buttonRef.get().setImageResource(R.drawable.ic_play);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the check only runs from Marshmallow on.
     */
    private boolean hasStoragePermission(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turning the expand setting on while notification access is enabled switches to session mode
     * at once: it registers the session listener and drops the broadcast receiver. Turning it off
     * does nothing here, and broadcast mode only returns on the next attach.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (key != null){
            switch (key){
                case "music_layout_expand":
                    try{
                        if (readBooleanSetting(key) && isNotificationListenerEnabled()){
                            registerSessionListener();
                            unregisterMediaReceiver();
                        }
                    }
                    catch (Throwable th){
                        // ignore
                    }
                    break;
                case "music_player":
                    // Reloading applies a newly chosen player to the title, icon and target
                    // package straight away.
                    loadSavedPlayer();
                    break;
            }
        }
    }

    /**
     * A raw AsyncTask whose parameters are artist, album and title, in that order. It returns a
     * Uri, with Uri.EMPTY meaning no artwork. It tries, in order: the ALBUM_ART file path from the
     * albums table, the embedded art of the first matching track, then well-known image file names
     * in that track's folder. Weak references keep a running task from holding the context or the
     * view.
     */
    static final class AlbumArtLoader extends AsyncTask {
        WeakReference<Context> contextRef;
        WeakReference<ImageViewClickAnimation> imageRef;

        private AlbumArtLoader(Context context, ImageViewClickAnimation artView) {
            this.contextRef = new WeakReference<>(context);
            this.imageRef = new WeakReference<>(artView);
        }
        @Override
        protected Uri doInBackground(Object[] params) {
            // Callers pass a String[] to execute, and Java hands it over as the varargs array
            // itself, so the cast to String[] holds.
            return findAlbumArtUri((String[]) params);
        }
        private Uri findAlbumArtUri(String... args){
            try {
                String artist = args[0];
                String album = args[1];
                String title = args[2];
                // A track missing any of the three values is never queried.
                if (artist == null || album == null || title == null){
                    return Uri.EMPTY;
                }
                // "<unknown>" is the media store's placeholder for a missing album, and it would
                // match unrelated tracks.
                if (album.equals("<unknown>")){
                    return Uri.EMPTY;
                }
                String path = null;
                String[] albumCols = new String[]{ MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ALBUM_ART };
                // Single quotes are doubled to keep the names inside the SQL literals. For
                // example, album Don't becomes album ='Don''t'. The Media column constants have
                // the same names as the album table's album and artist columns.
                String albumSelection = MediaStore.Audio.Media.ALBUM + " ='" + album.replaceAll("\'", "\'\'")
                        + "' AND " + MediaStore.Audio.Media.ARTIST + " ='" +
                        artist.replaceAll("\'", "\'\'") + "'";
                // If the context has been collected, get() returns null, and the exception this
                // causes lands in the outer catch, which returns Uri.EMPTY.
                Cursor albumCursor = contextRef.get().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        albumCols, albumSelection, null, null);
                // Only the first matching album row is used.
                if (albumCursor != null && albumCursor.moveToFirst()){
                    String albumArt = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    if (albumArt != null){
                        File f = new File(albumArt);
                        // The stored path must still exist on disk; a stale entry falls through to
                        // the track lookup.
                        if (f.exists()){
                            Uri imageUri = Uri.fromFile(f);
                            // The cursor is closed before the early return because the close below
                            // would be skipped.
                            albumCursor.close();
                            return imageUri;
                        }
                    }
                }
                if (albumCursor != null){
                    albumCursor.close();
                }
                // not in the albums table, look the track up instead
                String[] trackCols = new String[]{ MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM };
                String trackSelection = MediaStore.Audio.Media.ALBUM + " ='" + album.replaceAll("\'", "\'\'")
                        + "' AND " + MediaStore.Audio.Media.ARTIST + " ='" +
                        artist.replaceAll("\'", "\'\'") + "'";
                Cursor trackCursor = contextRef.get().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        trackCols, trackSelection, null, null);
                if (trackCursor != null && trackCursor.moveToFirst()){
                    // The first matching track gives the ID for the embedded-art URI. Its DATA
                    // path is kept for the folder scan further down.
                    int trackId = trackCursor.getInt(trackCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    path = trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    final Uri imageUri = Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
                    ParcelFileDescriptor descriptor = null;
                    try {
                        descriptor = contextRef.get().getContentResolver().openFileDescriptor(imageUri, "r");
                        if (descriptor != null){
                            // The cursor is closed here because the return skips the close after
                            // this block.
                            trackCursor.close();
                            return imageUri;
                        }
                    } catch (Throwable th){
                        // no embedded art for this track
                    } finally {
                        if (descriptor != null){
                            try {
                                descriptor.close();
                            } catch (IOException e) {
                                // ignore
                            }
                            descriptor = null;
                        }
                    }
                }
                if (trackCursor != null){
                    trackCursor.close();
                }
                // still not found, scan the track's folder for an artwork file
                if (path != null){
                    // The folder prefix keeps its trailing slash, so /music/a.mp3 gives /music/.
                    // pos > 0 excludes paths with no slash (-1) and files directly under the root
                    // (0).
                    int pos = path.lastIndexOf('/');
                    if (pos > 0){
                        // Names are checked in list order and the first file that exists wins.
                        // Capitalised and lower-case spellings are both listed because file names
                        // may be case-sensitive.
                        ArrayList<String> items = new ArrayList<String>();
                        String pre = path.substring(0, pos + 1);
                        items.add(pre + "AlbumArt.jpg");
                        items.add(pre + "albumart.jpg");
                        items.add(pre + "AlbumArt.png");
                        items.add(pre + "albumart.png");
                        items.add(pre + "Folder.jpg");
                        items.add(pre + "folder.jpg");
                        items.add(pre + "Folder.png");
                        items.add(pre + "folder.png");
                        items.add(pre + "Cover.jpg");
                        items.add(pre + "cover.jpg");
                        items.add(pre + "Cover.png");
                        items.add(pre + "cover.png");
                        items.add(pre + "Album.jpg");
                        items.add(pre + "album.jpg");
                        items.add(pre + "Album.png");
                        items.add(pre + "album.png");
                        for (String item : items) {
                            File f = new File(item);
                            if (f.exists()){
                                return Uri.fromFile(f);
                            }
                        }
                    }
                }
            } catch (Throwable th){
                // fall through to an empty uri
            }
            // Reached when no source yields artwork or when any step throws.
            return Uri.EMPTY;
        }
        @Override
        protected void onPostExecute(Object uriObject) {
            final Uri uri = (Uri) uriObject;
            try {
                if (imageRef != null && uri != null && !uri.equals(Uri.EMPTY)){
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(contextRef.get().getContentResolver(),
                            uri);
                    imageRef.get().setImageBitmap(
                            BlurUtils.thumbnail(bitmap,
                            contextRef.get().getResources().getDimensionPixelSize(R.dimen.music_photo_art_size)));
                }
            } catch (Throwable th){
                // ignore
            }
        }
    }

    /**
     * The source is chosen on every attach. Session mode needs both the preference and
     * notification access, because the system only lists active sessions for an enabled
     * notification listener such as the one named in registerSessionListener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        boolean expand = false;
        if (readBooleanSetting("music_layout_expand") && isNotificationListenerEnabled()){
            expand = true;
        }
        if (expand){
            registerSessionListener();
        }
        else {
            // Each action is one that some player broadcasts on a track, queue or play-state
            // change. The receiver reads the same extras for all of them.
            IntentFilter f = new IntentFilter();
            f.addAction("com.android.music.metachanged");
            f.addAction("com.android.music.playstatechanged");
            f.addAction("com.android.music.playbackcomplete");
            f.addAction("com.android.music.queuechanged");
            f.addAction("com.htc.music.playstatechanged");
            f.addAction("com.htc.music.playbackcomplete");
            f.addAction("com.htc.music.metachanged");
            f.addAction("com.miui.player.playstatechanged");
            f.addAction("com.miui.player.playbackcomplete");
            f.addAction("com.miui.player.metachanged");
            f.addAction("com.rdio.android.metachanged");
            f.addAction("com.rdio.android.playstatechanged");
            f.addAction("com.rhapsody.playstatechanged");
            f.addAction("com.rhapsody.metachanged");
            f.addAction("com.tbig.playerpro.metachanged");
            f.addAction("com.tbig.playerpro.playstatechanged");
            f.addAction("com.tbig.playerprotrial.metachanged");
            f.addAction("com.tbig.playerprotrial.playstatechanged");
            f.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
            f.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
            f.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
            f.addAction("com.sec.android.app.music.playstatechanged");
            f.addAction("com.sec.android.app.music.playbackcomplete");
            f.addAction("com.sec.android.app.music.metachanged");
            f.addAction("com.samsung.music.metachanged");
            f.addAction("com.samsung.music.playbackcomplete");
            f.addAction("com.samsung.music.playstatechanged");
            f.addAction("com.samsung.sec.metachanged");
            f.addAction("com.samsung.sec.playbackcomplete");
            f.addAction("com.samsung.sec.playstatechanged");
            f.addAction("com.samsung.sec.android.metachanged");
            f.addAction("com.samsung.sec.android.playbackcomplete");
            f.addAction("com.samsung.sec.android.playstatechanged");
            f.addAction("com.samsung.MusicPlayer.metachanged");
            f.addAction("com.samsung.MusicPlayer.playstatechanged");
            f.addAction("com.samsung.MusicPlayer.playbackcomplete");
            f.addAction("com.jrtstudio.AnotherMusicPlayer.metachanged");
            f.addAction("com.jrtstudio.AnotherMusicPlayer.playstatechanged");
            f.addAction("com.jrtstudio.music.metachanged");
            f.addAction("com.jrtstudio.music.playstatechanged");
            f.addAction("com.doubleTwist.androidPlayer.metachanged");
            f.addAction("com.doubleTwist.androidPlayer.playstatechanged");
            f.addAction("com.pandora.android.metachanged");
            f.addAction("com.pandora.android.playstatechanged");
            f.addAction("com.nullsoft.winamp.playstatechanged");
            f.addAction("com.nullsoft.winamp.metachanged");
            f.addAction("com.e8tracks.playstatechanged");
            f.addAction("com.e8tracks.metachanged");
            f.addAction("com.jetappfactory.jetaudio.playstatechanged");
            f.addAction("com.jetappfactory.jetaudio.metachanged");
            f.addAction("com.jetappfactory.jetaudioplus.playstatechanged");
            f.addAction("com.jetappfactory.jetaudioplus.metachanged");
            f.addAction("com.soundcloud.android.playstatechanged");
            f.addAction("com.soundcloud.android.metachanged");
            f.addAction("com.apple.android.music.playstatechanged");
            f.addAction("com.apple.android.music.metachanged");
            f.addAction("com.spotify.music.playbackstatechanged");
            f.addAction("com.spotify.music.metachanged");
            f.addAction("fm.last.android.metachanged");
            f.addAction("com.amazon.mp3.metachanged");
            f.addAction("com.andrew.apollo.metachanged");
            f.addAction("com.real.IMP.playstatechanged");
            f.addAction("com.real.IMP.playbackcomplete");
            f.addAction("com.real.IMP.metachanged");
            f.addAction("com.sonyericsson.music.metachanged");
            f.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY");
            f.addAction("com.sonyericsson.music.TRACK_COMPLETED");
            f.addAction("com.sonyericsson.music.playbackcomplete");
            f.addAction("com.sonyericsson.music.playstatechanged");
            f.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
            f.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
            f.addAction("com.amazon.mp3.playstatechanged");
            f.addAction("com.maxmpz.audioplayer.playstatechanged");
            f.addAction("fm.last.android.metachanged");
            f.addAction("fm.last.android.playbackpaused");
            f.addAction("fm.last.android.playbackcomplete");
            f.addAction("com.adam.aslfms.notify.playstatechanged");
            f.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
            // After registration the receiver runs on the main thread, so it can update the views
            // directly. It stays registered until unregisterMediaReceiver runs on detach or on a
            // switch to session mode.
            context.registerReceiver(metadataReceiver, f);
        }
    }

    /**
     * With no saved package the settings screen opens. Otherwise activePackage is launched, which
     * may be a playing session's app rather than the saved one. If that package has no launch
     * intent nothing starts, but the start-activity listener is still told.
     */
    @Override
    public void onClick(View view) {
        try {
            if (playerInfo.packageName == null || "".equals(playerInfo.packageName)){
                openPlayerSettings();
            }
            else{
                if (activePackage == null){
                    activePackage = playerInfo.packageName;
                }
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(activePackage);
                if (intent != null){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                if (getOnStartActivityListener() != null){
                    getOnStartActivityListener().onStartActivity();
                }
            }
        } catch (Throwable th) {
            // ignore
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending what == 1 checks are dropped so that the handler does not set a button icon
        // after detach.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        unregisterMediaReceiver();
        // released here, registered again on attach or on the next button press
        if (sessionManager != null && sessionsChangedListener != null){
            sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
        }
        // Only the selected controller carries the callback, so unregistering it there is enough.
        if (activeController != null && controllerCallback != null){
            activeController.unregisterCallback(controllerCallback);
        }
        // With no controller selected, the next button press calls registerSessionListener again,
        // because the click path only does so when activeController is null.
        activeController = null;
        super.onDetachedFromWindow();
    }

    /**
     * The animation runs on this layout itself: it grows to 110% on press and returns to 100% on
     * release or cancel, over 350 ms with the shared interpolator. Returning false leaves the
     * event unconsumed, so the touched view still gets its click.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event == null){
            return false;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                animate().scaleX(1.1f).scaleY(1.1f).setDuration(350)
                .setInterpolator(UiUtils.interpolator);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animate().scaleX(1f).scaleY(1f).setDuration(350)
                .setInterpolator(UiUtils.interpolator);
                break;
        }
        return false;
    }

    /**
     * Implemented by the host to react after a media button press has been sent.
     */
    public static interface ControlMusicListener {
        void onControlAction();
    }

    public void setOnControlMusicListener(ControlMusicListener control) {
        this.controlListener = control;
    }

    /**
     * Re-syncs the play flag and icon on becoming visible, since playback may have changed while
     * the panel was hidden.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == VISIBLE && playPauseButton != null){
            sPlaying = isMusicPlaying();
            if (sPlaying){
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
            else {
                playPauseButton.setImageResource(R.drawable.ic_play);
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Maps the pressed button to a key code and sends a down and an up event. They go through the
     * selected session controller if there is one, otherwise as ordered broadcasts to the saved
     * player's component. It then schedules an icon check 3 s later and notifies controlListener.
     */
    final class MusicButtonClickListener
    implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view != null){
                // Kept when the view ID matches none of the three buttons.
                int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                switch (view.getId()){
                    case R.id.previous:
                        keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                        break;
                    case R.id.next:
                        keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                        break;
                    case R.id.play_pause:
                        // The icon and flag flip before the player responds. The delayed what == 1
                        // message corrects them if the press had no effect.
                        if (sPlaying){
                            playPauseButton.setImageResource(R.drawable.ic_play);
                            sPlaying = false;
                        }
                        else {
                            playPauseButton.setImageResource(R.drawable.ic_pause);
                            sPlaying = true;
                        }
                        // The play/pause button sends KEYCODE_HEADSETHOOK, not the default
                        // KEYCODE_MEDIA_PLAY_PAUSE.
                        keyCode = KeyEvent.KEYCODE_HEADSETHOOK;
                        break;
                }
                boolean hasMediaSession = false;
                // Attaches to sessions on demand, for example after a detach or after a session
                // ended and cleared the controller. This call can set activeController before the
                // check below.
                if (isNotificationListenerEnabled() && activeController == null &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    registerSessionListener();
                }
                if (activeController != null &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    hasMediaSession = true;
                }
                if (hasMediaSession){
                    // The down and up events each get their own uptime timestamp, so the receiver
                    // sees a complete press and release.
                    long downTime = SystemClock.uptimeMillis();
                    KeyEvent downEvent = new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0);
                    activeController.dispatchMediaButtonEvent(downEvent);
                    long upTime = SystemClock.uptimeMillis();
                    KeyEvent upEvent = new KeyEvent(upTime, upTime, KeyEvent.ACTION_UP, keyCode, 0);
                    activeController.dispatchMediaButtonEvent(upEvent);
                }
                else {
                    if (activePackage == null){
                        activePackage = playerInfo.packageName;
                    }
                    // The broadcast fallback needs both package and class. For example, if the
                    // saved JSON failed before "name" was read, className is empty and the
                    // settings screen opens instead.
                    if (activePackage == null || "".equals(activePackage) ||
                            playerInfo.className == null || "".equals(playerInfo.className)){
                        openPlayerSettings();
                    }
                    else {
                        // The explicit component sends both broadcasts only to the saved player's
                        // receiver class.
                        ComponentName componentName = new ComponentName(activePackage, playerInfo.className);
                        long downTime = SystemClock.uptimeMillis();
                        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                        KeyEvent downEvent = new KeyEvent(downTime, downTime,
                                KeyEvent.ACTION_DOWN, keyCode, 0);
                        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                        downIntent.setComponent(componentName);
                        context.sendOrderedBroadcast(downIntent, null);
                        long upTime = SystemClock.uptimeMillis();
                        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                        KeyEvent upEvent = new KeyEvent(upTime, upTime,
                                KeyEvent.ACTION_UP, keyCode, 0);
                        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                        upIntent.setComponent(componentName);
                        context.sendOrderedBroadcast(upIntent, null);
                    }
                }
                // Removing first means rapid presses leave a single pending check, 3 s after the
                // last press.
                handler.removeMessages(1);
                handler.sendMessageDelayed(handler.obtainMessage(1), 3000L);
                if (controlListener != null){
                    controlListener.onControlAction();
                }
            }
        }
    }

    /**
     * Removes any earlier listener before adding a new one, so repeated calls from attach,
     * preference changes and button presses do not stack. The NotificationListener component is
     * how the platform checks that this app may read sessions. Below Lollipop nothing happens.
     */
    private void registerSessionListener(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName componentName = new ComponentName(context, NotificationListener.class);
            if (sessionsChangedListener != null){
                sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
            }
            sessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> controllers) {
                    synchronized (this){
                        activeControllers = controllers;
                        updateActiveSession();
                    }
                }
            };
            sessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, componentName);
            // Seeds the list right away instead of waiting for the first change, so a session that
            // is already playing is picked up on registration.
            synchronized (MusicPanelLayout.this){
                activeControllers = sessionManager.getActiveSessions(componentName);
                updateActiveSession();
            }
        }
    }

    /**
     * Builds the shared callback once, then selects the first controller in list order that is
     * playing, or that belongs to the saved player when nothing is selected yet. For example, with
     * the saved player A, nothing selected and the list [A paused, B playing], A is chosen because
     * it comes first and the loop breaks. The callback moves from the old controller to the new
     * one, and that controller's metadata is shown at once.
     */
    private void updateActiveSession(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                if (controllerCallback == null){
                    controllerCallback = new MediaController.Callback() {
                        @Override
                        public void onPlaybackStateChanged(PlaybackState state) {
                            // A null, stopped or none state ends session tracking. The changes
                            // listener is removed, the callback is unregistered from every listed
                            // controller and set to null, the list is emptied, and the target
                            // package goes back to the saved player. The next button press then
                            // registers again, because activeController is null.
                            if (state == null || state.getState() == PlaybackState.STATE_STOPPED
                                    || state.getState() == PlaybackState.STATE_NONE){
                                // remove sessions listener
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    try {
                                        if (sessionManager != null){
                                            if (sessionsChangedListener != null){
                                                sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
                                            }
                                            synchronized (MusicPanelLayout.this){
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                                        controllerCallback != null){
                                                    try {
                                                        for (MediaController controller : activeControllers) {
                                                            controller.unregisterCallback(controllerCallback);
                                                        }
                                                        // Setting it to null makes the next
                                                        // updateActiveSession build a new callback.
                                                        controllerCallback = null;
                                                    } catch (Throwable th){
                                                        // callback already removed
                                                    }
                                                }
                                                activeControllers = new ArrayList<MediaController>();
                                            }
                                        }
                                    } catch (Throwable th){
                                        // ignore
                                    }
                                }
                                activeController = null;
                                activePackage = playerInfo.packageName;
                            }
                        }
                        @Override
                        public void onMetadataChanged(MediaMetadata metadata) {
                            // Every metadata change from the selected session updates the title,
                            // artist and artwork.
                            setMediaMetadataToView(metadata);
                        }
                        @Override
                        public void onSessionDestroyed() {
                            // A destroyed session gets the same teardown as a stopped one.
                            super.onSessionDestroyed();
                            // remove sessions listener
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                try {
                                    if (sessionManager != null){
                                        if (sessionsChangedListener != null){
                                            sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
                                        }
                                        synchronized (MusicPanelLayout.this){
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                                    controllerCallback != null){
                                                try {
                                                    for (MediaController controller : activeControllers) {
                                                        controller.unregisterCallback(controllerCallback);
                                                    }
                                                    controllerCallback = null;
                                                } catch (Throwable th){
                                                    // callback already removed
                                                }
                                            }
                                            activeControllers = new ArrayList<MediaController>();
                                        }
                                    }
                                } catch (Throwable th){
                                    // ignore
                                }
                            }
                            activeController = null;
                            activePackage = playerInfo.packageName;
                        }
                    };
                }
                for (MediaController controller : activeControllers) {
                    String controllerPkg = controller.getPackageName();
                    if ((controller.getPlaybackState() != null &&
                            controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING)
                            || (activeController == null && controllerPkg.equals(playerInfo.packageName))){
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                    controllerCallback != null){
                                if (activeController != null){
                                    try {
                                        synchronized (MusicPanelLayout.this){
                                            activeController.unregisterCallback(controllerCallback);
                                        }
                                    } catch (Throwable th){
                                        // callback already removed
                                    }
                                }
                            }
                        } catch (Throwable th){
                            // ignore
                        }
                        activeController = controller;
                        activePackage = controllerPkg;
                        setMediaMetadataToView(controller.getMetadata());
                        controller.registerCallback(controllerCallback);
                        break;
                    }
                }
            } catch (Throwable th){
                // ignore
            }
        }
    }

    /**
     * The secure setting holds colon-separated flattened component names, such as
     * p.one/.L1:p.two/.L2. Any entry whose package equals this app's package counts, whatever its
     * class. An empty or unreadable setting, or any exception, gives false.
     */
    private boolean isNotificationListenerEnabled(){
        try {
            Context ctx = context;
            String pkgName = ctx.getPackageName();
            final String flat = Settings.Secure.getString(ctx.getContentResolver(),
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
        } catch (Throwable th){
            // ignore
        }
        return false;
    }

    /**
     * Title and artist change only when the new value is non-empty, so the previous text stays
     * otherwise. Artwork is tried in order: the ALBUM_ART_URI string, the ART bitmap, the
     * ALBUM_ART bitmap, and then the background loader. Bitmaps are scaled to
     * music_photo_art_size. A null metadata object leaves the views as they are.
     */
    private void setMediaMetadataToView(MediaMetadata metadata){
        try{
            if (metadata != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                String albumArt = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
                if (title != null && !title.isEmpty()){
                    titleView.setText(title);
                }
                if (artist != null && !artist.isEmpty()){
                    artistView.setText(artist);
                }
                if (albumArt != null && !albumArt.isEmpty()){
                    final Uri artUri = Uri.parse(albumArt);
                    playerIcon.setImageURI(artUri);
                }
                else {
                    Bitmap artBitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                    if (artBitmap != null){
                        playerIcon.setImageBitmap(BlurUtils.thumbnail(artBitmap,
                            resources.getDimensionPixelSize(R.dimen.music_photo_art_size)));
                    }
                    else {
                        artBitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                        if (artBitmap != null){
                            playerIcon.setImageBitmap(BlurUtils.thumbnail(artBitmap,
                                resources.getDimensionPixelSize(R.dimen.music_photo_art_size)));
                        }
                        else {
                            if (hasStoragePermission()){
                                AlbumArtLoader albumArtLoader =
                                    new AlbumArtLoader(context, playerIcon);
                                // Any of these values may be null, in which case the loader
                                // returns Uri.EMPTY and the icon stays as it is.
                                albumArtLoader.execute(new String[]{artist, album, title});
                            }
                            else {
                                // no album art
                                launchPermissionRequest("EXTRA_STORAGE_PERMISSION");
                            }
                        }
                    }
                }
            }
        } catch (Throwable th){
            // ignore
        }
    }

    /**
     * Reads the extras "artist", "album" and "track", falling back to "ARTIST_NAME" and
     * "TRACK_NAME". The same code handles every action in the filter registered in
     * onAttachedToWindow. Artwork comes from a "TRACK_URI" extra if present, otherwise from the
     * background loader when storage permission is held.
     */
    private BroadcastReceiver metadataReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(final Context context, Intent metadata) {
            try {
                if (metadata != null){
                    final Bundle bundle = metadata.getExtras();
                    if (bundle != null){
                        String artist = bundle.getString("artist");
                        String album = bundle.getString("album");
                        String track = bundle.getString("track");
                        if (titleView != null){
                            if (track != null && !track.isEmpty()){
                                titleView.setText(track);
                            }
                            else {
                                // Without either title key, the previous title stays shown.
                                track = bundle.getString("TRACK_NAME");
                                if (track != null && !track.isEmpty()){
                                    titleView.setText(track);
                                }
                            }
                        }
                        if (artistView != null){
                            if (artist != null && !artist.isEmpty()){
                                artistView.setText(artist);
                            }
                            else {
                                artist = bundle.getString("ARTIST_NAME");
                                // Unlike the title, the artist is cleared when both keys are
                                // missing, so the previous track's artist does not remain.
                                if (artist == null || artist.isEmpty()){
                                    artistView.setText("");
                                }
                                else {
                                    artistView.setText(artist);
                                }
                            }
                        }
                        String uri = bundle.getString("TRACK_URI");
                        if (uri != null && !uri.isEmpty()){
                            Uri imageUri = Uri.parse(uri);
                            if (imageUri != null){
                                try {
                                    // The decode only checks that the URI gives a readable image.
                                    // The icon then loads the URI itself, and the check bitmap is
                                    // recycled.
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                            MusicPanelLayout.this.context.getContentResolver(), imageUri);
                                    if (bitmap != null){
                                        if (imageUri != null && !imageUri.equals(Uri.EMPTY)){
                                            playerIcon.setImageURI(imageUri);
                                        }
                                        bitmap.recycle();
                                    }
                                } catch (Throwable th){
                                    // ignore
                                }
                            }
                        }
                        else {
                            if (hasStoragePermission()){
                                AlbumArtLoader albumArtLoader =
                                        new AlbumArtLoader(MusicPanelLayout.this.context, playerIcon);
                                // These values include any fallbacks read above, so the track may
                                // come from "TRACK_NAME" and the artist from "ARTIST_NAME".
                                albumArtLoader.execute(new String[]{artist, album, track});
                            }
                            else {
                                // no album art
                                launchPermissionRequest("EXTRA_STORAGE_PERMISSION");
                            }
                        }
                    }
                }
            } catch (Throwable th){
                // ignore
            }
        }
    };
}
