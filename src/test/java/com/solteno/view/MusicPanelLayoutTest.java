/*
 * Tests the music mini player: it shows either the stored player or a playing media session's
 * track, and it routes play, next and previous presses either as media-button broadcasts to the
 * stored player's receiver or as key events to a session controller once notification-listener
 * access is granted. The shared state is built by two helpers. choosePlayer writes the player
 * preference and registers the player's launcher activity. playingSession adds a recording
 * MediaController to the shadow session manager. setUp drops the cached preference store so each
 * test reads the preferences it writes, and assertBroadcastKeys clears the broadcasts it checks so
 * that later checks see only new ones.
 */
package com.solteno.view;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ParceledListSlice;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.MusicPlayerSettings;
import com.solteno.activity.RequestPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import unnamed.ControlCenterView;
import unnamed.PreferenceStoreFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPanelLayoutTest {

    /**
     * Player record in the JSON form the player settings store: "app" is the name shown in the
     * panel, and "pkg" plus "name" form the receiver component that assertBroadcastKeys expects
     * media-button broadcasts to be addressed to.
     */
    private static final String PLAYER = "{\"app\":\"Tunes\",\"pkg\":\"org.tunes\",\"name\":\"org.tunes.Receiver\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Views are built through the app theme, as the panel itself builds them.
     */
    private final Context themed = new ContextThemeWrapper(app, R.style.AppTheme);

    @Before
    public void setUp() {
        // Clearing the static singleton makes the next preference read build a fresh store, so
        // preferences committed in this test are seen and none are carried over from an earlier
        // one.
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
    }

    /** Job 21: the panel's mini player shows the chosen player; play sends it the media key. */
    @Test
    public void miniPlayerInPanelSendsPlayKeyToChosenPlayer() {
        // The player is stored before the panel is built, so the mini player can read it when it
        // is constructed.
        choosePlayer();
        ControlCenterView panel = new ControlCenterView(themed, 0);
        MusicPanelLayout mini = panel.findViewById(R.id.music_control_panel);
        assertEquals("Tunes", text(mini, R.id.player_name));

        mini.findViewById(R.id.play_pause).performClick();
        // Play/pause goes out as a headset-hook key, not as a play key; the helper expects a down
        // broadcast followed by an up broadcast.
        assertBroadcastKeys(KeyEvent.KEYCODE_HEADSETHOOK);
    }

    /** With no player chosen the panel asks for one; a chosen one is shown at once and opened by a tap. */
    @Test
    public void noPlayerChosenOpensPlayerSettings() {
        MusicPanelLayout mini = new MusicPanelLayout(themed);
        // With no stored player, the name field shows the prompt to choose one.
        assertEquals(app.getString(R.string.choose_music_player_firstly), text(mini, R.id.player_name));
        mini.findViewById(R.id.next).performClick();
        assertStarted(MusicPlayerSettings.class);
        mini.findViewById(R.id.player_name).performClick();
        assertStarted(MusicPlayerSettings.class);
        // Neither tap sends a broadcast, because there is no receiver to address one to.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // The player is chosen after the view exists, so the view must pick up the preference
        // change without being rebuilt.
        choosePlayer();
        assertEquals("Tunes", text(mini, R.id.player_name));
        mini.findViewById(R.id.player_icon).performClick();
        // Tapping the icon launches the player's launcher activity registered by choosePlayer, not
        // the receiver named in PLAYER.
        assertStarted(new ComponentName("org.tunes", "org.tunes.Main"));
    }

    /**
     * Keys go to the playing media session once notification access is granted, and by broadcast
     * to the chosen player without access or after the session stops.
     */
    @Test
    public void buttonsFollowSessionWhenNotificationAccessGranted() {
        choosePlayer();
        List<KeyEvent> keys = new ArrayList<>();
        // This session belongs to a different package from the chosen player, so the test can tell
        // which route a key took.
        MediaController controller = playingSession("org.other", keys, null);
        MusicPanelLayout mini = new MusicPanelLayout(themed);

        mini.findViewById(R.id.next).performClick();
        assertBroadcastKeys(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Without listener access, the playing session is ignored and receives nothing.
        assertTrue(keys.isEmpty());

        // Access is granted by listing this app's listener component in the secure setting; the
        // next press sees it without the view being rebuilt.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.solteno.service.NotificationListener");
        mini.findViewById(R.id.next).performClick();
        // One press gives two events, a down and then an up; the first is checked for its key code
        // and the second for its action.
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // With a session in use, the name and artist fields show the session's title and artist
        // instead of the player name.
        assertEquals("Song", text(mini, R.id.player_name));
        assertEquals("Band", text(mini, R.id.player_artist));

        PlaybackState stopped = new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1).build();
        shadowOf(controller).setPlaybackState(stopped);
        shadowOf(controller).executeOnPlaybackStateChanged(stopped);
        // Idling the main looper runs the state callback; after that the view no longer uses the
        // stopped session, so the count stays at 2 and the press goes out by broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        mini.findViewById(R.id.previous).performClick();
        assertEquals(2, keys.size());
        assertBroadcastKeys(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    /** A session that clears its state is let go; so are all sessions once the panel is detached. */
    @Test
    public void clearedSessionStateAndDetachLetGoOfSessions() {
        choosePlayer();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.solteno.service.NotificationListener");
        MusicPanelLayout mini = new MusicPanelLayout(themed);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Attaching the view to a window runs its attach handling, which the detach step later in
        // this test undoes.
        windows.addView(mini, new WindowManager.LayoutParams());
        shadowOf(Looper.getMainLooper()).idle();
        // presses with no session yet go by broadcast and watch for one
        mini.findViewById(R.id.next).performClick();
        mini.findViewById(R.id.next).performClick();
        shadowOf(app).clearBroadcastIntents();
        List<KeyEvent> keys = new ArrayList<>();
        MediaController controller = playingSession("org.other", keys, null);
        // The session is added after the presses and no press follows, yet its title appears, so
        // the view was already watching for new sessions.
        assertEquals("Song", text(mini, R.id.player_name));

        // A null playback state counts as cleared, and the view lets go of the session just as it
        // does for a stopped one.
        shadowOf(controller).executeOnPlaybackStateChanged(null);
        shadowOf(Looper.getMainLooper()).idle();
        mini.findViewById(R.id.previous).performClick();
        assertTrue(keys.isEmpty());
        assertBroadcastKeys(KeyEvent.KEYCODE_MEDIA_PREVIOUS);

        MediaController other = playingSession("org.more", keys, null);
        // Exactly one callback is registered on the newly added session.
        assertEquals(1, shadowOf(other).getCallbacks().size());
        windows.removeView(mini);
        shadowOf(Looper.getMainLooper()).idle();
        playingSession("org.later", keys, null);
        // After detach, the earlier session's callback is removed and the session added later does
        // not put it back.
        assertTrue(shadowOf(other).getCallbacks().isEmpty());
    }

    /** Without a session the attached panel follows the players' broadcasts. */
    @Test
    public void playerBroadcastShowsTrackAndAsksStorageForArt() {
        MusicPanelLayout mini = new MusicPanelLayout(themed);
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(mini, new WindowManager.LayoutParams());
        shadowOf(Looper.getMainLooper()).idle();

        // Track and artist come from the extras "track" and "ARTIST_NAME" of this broadcast
        // action.
        app.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("track", "Hit").putExtra("ARTIST_NAME", "Crew"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hit", text(mini, R.id.player_name));
        assertEquals("Crew", text(mini, R.id.player_artist));
        // Handling the track change also starts the permission activity with the storage action,
        // to get access for album art.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, RequestPermissionActivity.class), request.getComponent());
        assertEquals("EXTRA_STORAGE_PERMISSION", request.getAction());

        // Turning the expanded layout on with notification access moves the panel to the sessions.
        playingSession("org.other", new ArrayList<>(), null);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.solteno.service.NotificationListener");
        // The preference is committed synchronously and the title is checked without idling, so
        // the switch to the session happens inside the preference change itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("music_layout_expand", true).commit();
        assertEquals("Song", text(mini, R.id.player_name));
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Hit"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the view follows sessions, the player's broadcasts no longer change the title.
        assertEquals("Song", text(mini, R.id.player_name));
    }

    /** The user's choice of an installed player, stored as MusicPlayerSettings stores it. */
    public static void choosePlayer() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName("org.tunes", "org.tunes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the
        // package; the icon gives the view something to load.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        shadowOf(app.getPackageManager()).setApplicationIcon("org.tunes", new ColorDrawable(Color.GREEN));
        // commit() writes synchronously, so the view sees the player as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("music_player", PLAYER).commit();
    }

    /** A playing session of the given package whose controller records the keys it is sent. */
    public static MediaController playingSession(String pkg, List<KeyEvent> keys, List<MediaSession.QueueItem> queue) {
        Context app = RuntimeEnvironment.getApplication();
        // The controller talks to a dynamic proxy in place of the session binder. sendMediaButton
        // records its second argument, the KeyEvent, and returns the boolean from add. getQueue
        // wraps the given list, or returns null when no list is given. hashCode returns 0 because
        // a null from a proxy method with a primitive return type throws on unboxing. Every other
        // method returns null, so only methods with object or void returns can be reached through
        // the proxy.
        MediaController controller = new MediaController(app, new MediaSession.Token(0, (ISessionController)
                Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                        (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "sendMediaButton": return keys.add((KeyEvent) args[1]);
                                case "getQueue": return queue == null ? null : new ParceledListSlice<>(queue);
                                case "hashCode": return 0;
                                default: return null;
                            }
                        })));
        shadowOf(controller).setPackageName(pkg);
        // The session reports that it is playing, and its metadata supplies the title, artist and
        // art URI that the tests expect to see.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, "file:///art.png").build());
        // Registering the controller with the shadow session manager makes it one of the active
        // sessions the view can find.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return controller;
    }

    private static String text(MusicPanelLayout mini, int id) {
        return ((TextView) mini.findViewById(id)).getText().toString();
    }

    private void assertStarted(Object activity) {
        // Accepts either an activity class, which is turned into a component in this app, or a
        // ready-made ComponentName; each call consumes the next started activity.
        assertEquals(activity instanceof Class ? new ComponentName(app, (Class<?>) activity) : activity,
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    private void assertBroadcastKeys(int keyCode) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // One press produces exactly one down and one up broadcast, in that order, each addressed
        // explicitly to the receiver from PLAYER.
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            Intent intent = sent.get(i);
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());
            assertEquals(new ComponentName("org.tunes", "org.tunes.Receiver"), intent.getComponent());
            assertEquals(keyCode, key.getKeyCode());
            assertEquals(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
    }
}
