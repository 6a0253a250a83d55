/*
 * Robolectric tests for the expanded music player view: how it opens from the control panel, how
 * its queue follows the media session's track and queue, where its buttons send media keys, and
 * how its volume bar maps to the music stream. Background work started through AsyncTask is held
 * in a paused executor, so each test decides when look-ups run; settle runs them and then the
 * main-thread work they post. Key events that reach the fake session are collected in keys, and
 * broadcasts are read back from the application's shadow. The helpers playingSession and
 * choosePlayer come from MusicPanelLayoutTest.
 */
package unnamed;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.MusicPlayerSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.solteno.view.MusicPanelLayoutTest.choosePlayer;
import static com.solteno.view.MusicPanelLayoutTest.playingSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicLayoutExpandedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Views are built from this themed context so the layouts inflate under the app theme.
     */
    private final Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
    /**
     * Passed to playingSession; the tests read it to see which key events reached the session
     * rather than going out as broadcasts.
     */
    private final List<KeyEvent> keys = new ArrayList<>();
    /**
     * Tasks queued here do not run until runAll is called, which returns how many ran.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Sets the static field named instance to null before each test, so whatever an earlier
        // test left there is not reused.
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        // Routes AsyncTask work to the paused executor, so queue look-ups wait for settle or
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * With the expanded layout on and notification access, a long press on the mini player opens
     * the expanded player on the playing session: its track, its queue with that track selected,
     * and the keys sent to it.
     */
    @Test
    public void longPressOpensExpandedPlayerOnPlayingSession() {
        // Listing the app's listener service in this secure setting is what grants notification
        // access here.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.solteno.service.NotificationListener");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("music_layout_expand", true).commit();
        // The assertions below expect the session's track to be Song, the second of these three
        // items, so the selected row is index 1.
        playingSession("org.other", keys, Arrays.asList(item("Intro", 1), item("Song", 2), item("Outro", 3)));
        ControlCenterView panel = new ControlCenterView(themed, 0);

        panel.findViewById(R.id.music_control_panel).performLongClick();
        // The long press starts a queue look-up in the background; the text and adapter checks
        // need it run and its result delivered first.
        settle();
        MusicLayoutExpanded expanded = panel.findViewById(R.id.layout_music_expanded);
        assertEquals("Song", ((TextView) expanded.findViewById(R.id.music_layout_expanded_track)).getText().toString());
        QueueAdapter queue = (QueueAdapter) ((RecyclerView) expanded.findViewById(R.id.music_layout_expanded_queue)).getAdapter();
        assertEquals(3, queue.getItemCount());
        assertEquals(1, queue.selectedPosition);

        // Next must reach the session as a down then an up event, and with a live session no
        // broadcast goes out.
        expanded.findViewById(R.id.next_expand).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** The queue follows the session: an unknown track selects the first row, no queue hides it. */
    @Test
    public void queueFollowsSessionChanges() {
        grantNotificationAccess();
        MediaController controller = playingSession("org.other", keys, Arrays.asList(item("Song", 1), item("Outro", 2)));
        MusicLayoutExpanded expanded = new MusicLayoutExpanded(themed);
        RecyclerView list = expanded.findViewById(R.id.music_layout_expanded_queue);
        // The callback the view registered on the session's controller; calling it stands in for
        // the session reporting changes.
        MediaController.Callback callback = shadowOf(controller).getCallbacks().get(0);

        // Outro is the second item of the two-item queue, so after the look-up the selection moves
        // to index 1.
        callback.onMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Outro").build());
        settle();
        assertEquals(1, ((QueueAdapter) list.getAdapter()).selectedPosition);
        callback.onQueueChanged(Arrays.asList(item("A", 4), item("B", 5), item("Outro", 6)));
        // New matches no title in the three-item queue, so the selection falls back to the first
        // row, index 0.
        callback.onMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "New").build());
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, ((QueueAdapter) list.getAdapter()).selectedPosition);

        // The list hides straight away, with no settle, so a null queue is handled without a
        // background look-up.
        callback.onQueueChanged(null);
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * The panel listens to the sessions once, however often it looks for them, and drops a session
     * that loses its playback state: keys then go by broadcast to the chosen player.
     */
    @Test
    public void listensOnceAndDropsSessionWithoutState() {
        grantNotificationAccess();
        choosePlayer();
        MusicLayoutExpanded expanded = new MusicLayoutExpanded(themed);
        MediaController controller = playingSession("org.other", keys, null);
        // Only the session's arrival queues a look-up; a count above 1 would mean the view listens
        // more than once.
        assertEquals(1, background.runAll()); // one queue look-up for the new session's track

        // Reporting a null playback state is what makes the view drop this session.
        shadowOf(controller).executeOnPlaybackStateChanged(null);
        shadowOf(Looper.getMainLooper()).idle();
        expanded.findViewById(R.id.next_expand).performClick();
        assertTrue(keys.isEmpty());
        // Two broadcasts, a down and an up event, replace the key events the dropped session would
        // have received.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    /**
     * Without a session the keys go by broadcast to the chosen player, and with no player chosen
     * the player settings open; the play icon flips at once and shows the real state after 3 s.
     */
    @Test
    public void buttonsWithoutSessionBroadcastOrOpenSettings() {
        // No notification access, session or chosen player exists here.
        MusicLayoutExpanded expanded = new MusicLayoutExpanded(themed);
        ImageView play = expanded.findViewById(R.id.play_pause_expand);
        play.performClick();
        assertEquals(new ComponentName(app, MusicPlayerSettings.class), shadowOf(app).getNextStartedActivity().getComponent());
        // The icon flips to pause at once, before any real state is known, then returns to play
        // once 3 s of main-looper time pass.
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        choosePlayer();
        // Once a player is chosen the track line shows its name instead of a track title.
        assertEquals("Tunes", ((TextView) expanded.findViewById(R.id.music_layout_expanded_track)).getText().toString());
        play.performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        // The second broadcast is the up half of the key press; the first is its down.
        KeyEvent up = sent.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(new ComponentName("org.tunes", "org.tunes.Receiver"), sent.get(1).getComponent());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, up.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, up.getAction());
    }

    /** The volume bar shows the music stream on attach and sets it when dragged. */
    @Test
    public void volumeBarFollowsMusicStream() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        // Volume 7 of a maximum of 15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MusicLayoutExpanded expanded = new MusicLayoutExpanded(themed);
        FrameLayout window = new FrameLayout(app);
        window.addView(expanded);
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(window, new WindowManager.LayoutParams());
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = expanded.findViewById(R.id.music_layout_expanded_seekBar);
        // 7 of 15 is 46.67 percent, shown as 46, so the assertions fit a bar running 0 to 100 with
        // the fraction dropped.
        assertEquals(46, bar.getProgress());

        // Dragging to 80 sets the stream to 80 × 15 / 100 = 12.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 80, true);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void grantNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.solteno.service.NotificationListener");
    }

    /** Runs the background look-ups, then their results on the main thread. */
    private void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The media id is m followed by the queue id, so every item built here has a distinct id and
     * title.
     */
    private static MediaSession.QueueItem item(String title, long id) {
        return new MediaSession.QueueItem(new MediaDescription.Builder().setMediaId("m" + id).setTitle(title).build(), id);
    }
}
