/*
 * Drives playback through the app's screens: playing a playlist from a row and shuffled, moving on
 * when a track fails, the now-playing bar with repeat and stop, media-button broadcasts, and the
 * count that leads to an interstitial. Each test seeds downloads a, b and c, all in playlist
 * "1_pid". Host gives every media source a 30000 ms duration and a 50 ms preparation delay, so
 * tracks end as waitFor moves the looper clock forward 250 ms per pass. playing(name) is the
 * shared check of the static playback state.
 */
package cylenix.apps.androida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * mTracks keeps the saved order a, b, c, so mTracks.get(i) is playlist row i.
     */
    private Context mContext;
    private ArrayList<JSONObject> mTracks;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        mContext = RuntimeEnvironment.getApplication();
        mTracks = DownloadsActivityTest.saveDownloads(true, "a", "b", "c");
    }

    /**
     * True only when four things agree: the static flag, a live player, the shadow state STARTED,
     * and the saved file name. playing("b"), for example, needs trackDetails.savedTrackUrl to be
     * "b.mp3".
     */
    private static boolean playing(String name) {
        return Globals.isPlaying && Globals.mediaPlayer != null
                && shadowOf(Globals.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED
                && Globals.trackDetails.optString("savedTrackUrl").equals(name + ".mp3");
    }

    private ActivityController<PlaylistDetailsActivity> openPlaylist() {
        // "1_pid" is the id that saveDownloads gives the seeded playlist.
        Intent intent = new Intent(mContext, PlaylistDetailsActivity.class).putExtra("playlistId", "1_pid");
        return Robolectric.buildActivity(PlaylistDetailsActivity.class, intent).setup();
    }

    // plays the playlist from the given row
    private PlaylistDetailsActivity playFrom(int position) throws Exception {
        PlaylistDetailsActivity details = openPlaylist().get();
        shadowOf((ListView) details.findViewById(R.id.listView)).performItemClick(position);
        Host.next(details, TrackActivity.class);
        // The expected name comes from the row's savedTrackUrl without ".mp3"; row 1 gives
        // "b.mp3", so the wait is for "b".
        Host.waitFor("the track to play", () -> playing(mTracks.get(position).optString("savedTrackUrl").replace(".mp3", "")));
        return details;
    }

    @Test
    public void playsAPlaylistFromATrackAndShuffled() throws Exception {
        playFrom(1);
        // Playing from a playlist row marks the track as a playlist track and records its index
        // and playlist id; row 1 gives trackIndex 1.
        assertTrue(Globals.trackDetails.getBoolean("isPlaylistTrack"));
        assertEquals(1, Globals.trackIndex);
        assertEquals("1_pid", Globals.playlistId);

        // the row of the track playing shows its play/pause icon, which pauses it
        PlaylistDetailsActivity details = openPlaylist().get();
        ListView list = details.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, details.findViewById(R.id.nowPlayingView).getVisibility());
        // Only the row of the track that is playing, row 1 here, shows its play/pause icon; row
        // 0's icon stays hidden.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.playPauseIcon).getVisibility());
        ImageView icon = list.getAdapter().getView(1, null, list).findViewById(R.id.playPauseIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon pauses without releasing the player, so the shadow player reports PAUSED
        // instead of being null.
        icon.performClick();
        assertFalse(Globals.isPlaying);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(Globals.mediaPlayer).getState());

        // at its end a playlist track goes on to the next
        icon.performClick();
        // The second click resumes b. The clock then advances 250 ms per pass until b's 30000 ms
        // run out and playback moves to c, index 2.
        Host.waitFor("c after b", () -> playing("c"));

        details.findViewById(R.id.shuffleButton).performClick();
        Host.next(details, TrackActivity.class);
        assertTrue(Globals.isShuffleOn);
        // Shuffle must fill trackIndexes with each index from 0 to 2 exactly once; a sorted copy
        // is compared so that any order passes. The first track played is
        // mTracks.get(trackIndexes.get(0)).
        List<Integer> order = new ArrayList<>(Globals.trackIndexes);
        order.sort(null);
        assertEquals(List.of(0, 1, 2), order);
        String first = mTracks.get(Globals.trackIndexes.get(0)).getString("savedTrackUrl");
        Host.waitFor("the shuffled first", () -> playing(first.replace(".mp3", "")));
    }

    private DataSource savedFile(String name) {
        // Builds the same DataSource the player is given for a saved file, the file: URI of
        // filesDir/name.mp3, so it can be matched against the provider's argument and against
        // ShadowMediaPlayer's exception table.
        return DataSource.toDataSource(Uri.fromFile(new File(mContext.getFilesDir(), name + ".mp3")).toString());
    }

    @Test
    public void aTrackThatFailsGoesOnOrCanBeTriedAgain() throws Exception {
        // the device's player fails a second into a: the playlist goes on to b
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // Every source lasts 30000 ms, and only a's schedules an I/O error at 1000 ms.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 50);
            if (dataSource.equals(savedFile("a"))) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        playFrom(0);
        Host.waitFor("b after a fails", () -> playing("b"));

        // c's file can't be opened: no player is left claiming to play it, and a new tap tries again
        ShadowMediaPlayer.addException(savedFile("c"), new IOException("no such file"));
        // The retry goes through the downloads list, where row 2 is c.
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.listView);
        shadowOf(list).performItemClick(2);
        Host.next(downloads, TrackActivity.class);
        // Both are checked right after TrackActivity is built, with no wait, so the failed open
        // must leave no player behind.
        assertNull(Globals.mediaPlayer);
        assertFalse(Globals.isPlaying);
        // Resetting the static state also drops the media info provider, so it is set again before
        // the retry.
        ShadowMediaPlayer.resetStaticState(); // the file is back
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 50));
        shadowOf(list).performItemClick(2);
        Host.next(downloads, TrackActivity.class);
        Host.waitFor("c", () -> playing("c"));
    }

    @Test
    public void barPlaysPausesRepeatsAndStops() throws Exception {
        // TrackActivity is started directly with track a's JSON text, the same extra that the bar
        // sends later.
        Intent intent = new Intent(mContext, TrackActivity.class).putExtra("trackDetails", mTracks.get(0).toString());
        Robolectric.buildActivity(TrackActivity.class, intent).setup();
        Host.waitFor("a to play", () -> playing("a"));

        // PlaylistsActivity serves here only as a screen that carries the bar, which shows while a
        // track plays.
        PlaylistsActivity screen = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        NowPlayingView bar = screen.findViewById(R.id.nowPlayingView);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Title a", ((TextView) bar.findViewById(R.id.trackTitle)).getText().toString());

        // Two clicks on the bar's icon pause and then resume the same track.
        bar.findViewById(R.id.playPauseIcon).performClick();
        assertFalse(Globals.isPlaying);
        bar.findViewById(R.id.playPauseIcon).performClick();
        assertTrue(playing("a"));

        bar.performClick();
        // Tapping the bar starts a screen with the playing track's details, compared as text with
        // a's JSON string.
        assertEquals(mTracks.get(0).toString(), shadowOf(screen).getNextStartedActivity().getStringExtra("trackDetails"));

        // repeat restarts the track at its end; without it a lone track stops and the bar's listener hears it
        Globals.isRepeatOn = true;
        // Kept so the test can show that repeat restarts the same MediaPlayer object instead of
        // creating a new one.
        Object player = Globals.mediaPlayer;
        Host.waitFor("a to restart", () -> "1".equals(QuickUtils.getSetting(mContext, "adCount"))); // a repeat counts a play
        assertTrue(playing("a"));
        assertEquals(player, Globals.mediaPlayer);

        Globals.isRepeatOn = false;
        boolean[] heard = {false};
        // With repeat off, the callback handed to loadDetails must run once a ends and its player
        // is released.
        bar.loadDetails(() -> heard[0] = true);
        Host.waitFor("a to stop", () -> Globals.mediaPlayer == null);
        assertFalse(Globals.isPlaying);
        assertTrue(heard[0]);
    }

    private void pressMediaButton(int keyCode) {
        // An explicit broadcast to RemoteControlReceiver with a key-down event; idling the main
        // looper afterwards delivers it before the caller's assertions.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(mContext, RemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mContext.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaButtonsDriveThePlayer() throws Exception {
        playFrom(0);
        // Playing from a playlist registers the remote control client and marks it connected.
        assertNotNull(Globals.remoteControlClient);
        assertTrue(Globals.remoteConnected);

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(Globals.isPlaying);
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing("a"));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(Globals.isPlaying);

        // Next moves from a to b in playlist order, and previous goes back to a; both wait, since
        // each switch opens a new file.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        Host.waitFor("b on next", () -> playing("b"));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        Host.waitFor("a on previous", () -> playing("a"));
    }

    @Test
    public void interstitialEveryFewPlays() throws Exception {
        PlaylistDetailsActivity details = playFrom(0);
        NowPlayingView bar = details.findViewById(R.id.nowPlayingView);
        // adCount is stored as a string. Starting at "3", one next makes it "4" and shows no
        // dialog. The next move shows the interstitial and resets the count to "0".
        QuickUtils.setSetting(mContext, "adCount", "3");

        bar.onRemoteNext();
        assertEquals("4", QuickUtils.getSetting(mContext, "adCount"));
        assertNull(ShadowDialog.getLatestDialog());

        bar.onRemoteNext();
        // The dialog may appear only after more looper time has passed, so the test waits for it
        // rather than checking at once.
        Host.waitFor("the interstitial to load and show", () -> ShadowDialog.getLatestDialog() != null);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertEquals("0", QuickUtils.getSetting(mContext, "adCount"));
    }
}
