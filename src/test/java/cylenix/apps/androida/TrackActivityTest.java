/*
 * Exercises TrackActivity under Robolectric against the music-site pages. Each test starts the
 * activity with intent extras (a post URL, radio mode or saved track details) and lets playback
 * begin through Host.waitFor. It then checks the static Globals fields (trackDetails, tracks,
 * radioUrls, trackIndex, mediaPlayer, isPlaying), the views and the lists saved through
 * QuickUtils. Playback is judged only through ShadowMediaPlayer's state and data source, so no
 * audio is ever read. Because Globals is static, every check reads whatever the latest activity
 * left there.
 */
package cylenix.apps.androida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackActivityTest {

    /**
     * Application context, used to build intents and to reach the files directory and the lists
     * saved through QuickUtils.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        mContext = RuntimeEnvironment.getApplication();
    }

    private TrackActivity openPost(String slug) throws Exception {
        Intent intent = new Intent(mContext, TrackActivity.class)
                .putExtra("sourcePageUrl", "http://www.music-site.example/" + slug + "/").putExtra("titleText", "TRACKS");
        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class, intent).setup().get();
        Host.waitFor("the post to play", () -> Globals.isPlaying && isStarted());
        return activity;
    }

    /**
     * The null check comes first because Globals.mediaPlayer is null before playback and again
     * once a lone track has ended, and a shadow state can only be read from a real player.
     */
    private static boolean isStarted() {
        return Globals.mediaPlayer != null && shadowOf(Globals.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /**
     * Prefix of every track URL in a post's player list; a full URL adds the slug, "-", the
     * zero-based track index and ".mp3".
     */
    private static final String MEDIA = "http://www.music-site.example/media/";

    /**
     * DataSource.toDataSource turns the URL string into the form the shadow recorded, so equals
     * compares like with like. A player that holds the right source but is not STARTED still gives
     * false.
     */
    private static boolean plays(String source) {
        return isStarted() && shadowOf(Globals.mediaPlayer).getDataSource().equals(DataSource.toDataSource(source));
    }

    @Test
    public void playsAPostOpenedFromItsUrl() throws Exception {
        TrackActivity activity = openPost("rihanna-work");

        // The expected fields show how the page title is split: "Rihanna – Work Ft. Drake" gives
        // trackTitle "Work", and the "Ft. Drake" part moves over to the artist.
        JSONObject track = Globals.trackDetails;
        assertEquals("Rihanna – Work Ft. Drake", track.getString("fullTitle"));
        assertEquals("Rihanna Ft. Drake", track.getString("artist"));
        assertEquals("Work", track.getString("trackTitle"));
        assertEquals("[\"rihanna\",\"drake\"]", track.getJSONArray("artistTags").toString());
        assertEquals("http://www.music-site.example/wp-content/uploads/rihanna-work.png", track.getString("coverArtUrl"));
        // trackUrl is entry 0 of the post's player list, the same URL the player was given.
        assertEquals("http://www.music-site.example/media/rihanna-work-0.mp3", track.getString("trackUrl"));
        assertTrue(plays(MEDIA + "rihanna-work-0.mp3"));

        assertEquals("Work", ((TextView) activity.findViewById(R.id.trackTitle)).getText().toString());
        assertEquals("TRACKS", ((TextView) activity.findViewById(R.id.titleLabel)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowPlayingView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadButton).getVisibility());

        // a lone track stops at its end
        Host.waitFor("the end of the track", () -> Globals.mediaPlayer == null);
        assertFalse(Globals.isPlaying);
    }

    @Test
    public void aPageWithNoTrackChangesNothing() throws Exception {
        openPost("rihanna-work");
        // Kept so that assertSame can later prove the listing page left this very object in
        // Globals.trackDetails, not a replacement, even an equal one.
        JSONObject track = Globals.trackDetails;

        // a listing page is no post: it has no title, cover or player
        Intent intent = new Intent(mContext, TrackActivity.class).putExtra("sourcePageUrl", "http://www.music-site.example/tracks/page/1");
        Robolectric.buildActivity(TrackActivity.class, intent).setup();
        // There is no condition to wait for when nothing should happen, so a fixed wait is used
        // instead. Twenty rounds of 250 ms give 5 s of main-looper time, plus 400 ms of real time
        // for background loads to post their results.
        for (int i = 0; i < 20; i++) { // the time that a post takes to load and play
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        assertSame(track, Globals.trackDetails);
        assertNull(Globals.mediaPlayer);
        assertFalse(Globals.isPlaying);
    }

    @Test
    public void mixtapeTracksFollowEachOther() throws Exception {
        TrackActivity activity = openPost("drake-future-what-a-time");
        // The mixtape's player lists three tracks, one entry each in Globals.tracks, and playback
        // starts at index 0.
        assertEquals(3, Globals.tracks.size());
        assertEquals("Digital Dash", Globals.trackDetails.getString("trackTitle"));
        assertTrue(plays(MEDIA + "drake-future-what-a-time-0.mp3"));

        // Next moves the player to index 1, and both trackDetails and the title view follow it.
        activity.findViewById(R.id.nextButton).performClick();
        Host.waitFor("the second track", () -> plays(MEDIA + "drake-future-what-a-time-1.mp3"));
        assertEquals("Big Rings", Globals.trackDetails.getString("trackTitle"));
        assertEquals("Big Rings", ((TextView) activity.findViewById(R.id.trackTitle)).getText().toString());

        // the next one follows at the end of the track, and prev steps back
        Host.waitFor("the third track", () -> plays(MEDIA + "drake-future-what-a-time-2.mp3"));
        // Index 2 was reached with no click, so a track's end alone advances the queue; prev then
        // steps from 2 back to 1.
        activity.findViewById(R.id.prevButton).performClick();
        Host.waitFor("the second track again", () -> plays(MEDIA + "drake-future-what-a-time-1.mp3"));
    }

    @Test
    public void radioPlaysTheTracksListingOneAfterAnother() throws Exception {
        Intent intent = new Intent(mContext, TrackActivity.class).putExtra("titleText", "RADIO").putExtra("isRadio", true);
        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class, intent).setup().get();
        Host.waitFor("the radio to play", () -> Globals.isPlaying && isStarted());

        assertTrue(Globals.isRadio);
        assertEquals(6, Globals.radioUrls.size());
        // Radio starts with the first gathered post; trackDetails carries that post's page URL as
        // url.
        assertEquals(Globals.radioUrls.get(0), Globals.trackDetails.getString("url"));

        activity.findViewById(R.id.nextButton).performClick();
        Host.waitFor("the second post", () -> isStarted() && Globals.trackDetails.optString("url").equals(Globals.radioUrls.get(1)));
        Host.waitFor("the third post at the end of the second", () -> isStarted()
                && Globals.trackDetails.optString("url").equals(Globals.radioUrls.get(2)));
        // Here trackIndex counts radio posts: one click plus one natural track end moves it from 0
        // to 2.
        assertEquals(2, Globals.trackIndex);
    }

    @Test
    public void downloadsATrackThenListsIt() throws Exception {
        TrackActivity activity = openPost("future-march-madness");
        activity.findViewById(R.id.downloadButton).performClick();
        // The "Track Downloaded" toast is the signal that the download has finished.
        Host.waitFor("the download", () -> "Track Downloaded".equals(ShadowToast.getTextOfLatestToast()));

        ArrayList<JSONObject> downloaded = QuickUtils.getSavedJSONArrayList(mContext, "downloadedTracks");
        assertEquals(1, downloaded.size());
        JSONObject track = downloaded.get(0);
        assertEquals(8192, new File(mContext.getFilesDir(), track.getString("savedTrackUrl")).length());
        assertTrue(new File(mContext.getFilesDir(), track.getString("savedCoverArtUrl")).length() > 0);
        // downloadedUrls keeps the remote track URL, not the local file name.
        assertEquals(List.of(MEDIA + "future-march-madness-0.mp3"), QuickUtils.getSavedStringArrayList(mContext, "downloadedUrls"));
        // Once downloaded, the download button hides and the add-to-playlist button shows in its
        // place.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.downloadButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addToPlaylistButton).getVisibility());

        // A new DownloadsActivity reads the same saved list, so its single row shows the
        // downloaded track's title.
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("March Madness", ((TextView) row.findViewById(R.id.trackTitle)).getText().toString());
    }

    @Test
    public void addsADownloadedTrackToAPlaylist() throws Exception {
        // The saved track's files are a.mp3 and a.png in the files directory, as the later checks
        // expect.
        JSONObject saved = DownloadsActivityTest.saveDownloads(false, "a").get(0);
        ArrayList<JSONObject> playlists = new ArrayList<>();
        // One playlist in the saved shape, with parallel tracks and trackUrls arrays, both empty.
        // The unquoted keys and single quotes are accepted by org.json's lenient parser.
        playlists.add(new JSONObject("{playlistId:'1_pid',title:'Mine',tracks:[],trackUrls:[]}"));
        QuickUtils.saveJSONArrayList(mContext, "playlists", playlists);

        // Passing trackDetails instead of sourcePageUrl opens a saved track, so the player's
        // source is a file URI rather than a site URL.
        Intent intent = new Intent(mContext, TrackActivity.class).putExtra("trackDetails", saved.toString());
        TrackActivity activity = Robolectric.buildActivity(TrackActivity.class, intent).setup().get();
        Host.waitFor("the saved file to play", TrackActivityTest::isStarted);
        assertTrue(plays(Uri.fromFile(new File(mContext.getFilesDir(), "a.mp3")).toString()));

        activity.findViewById(R.id.addToPlaylistButton).performClick();
        // Host.next gives the AddToPlaylistActivity started by the click.
        AddToPlaylistActivity addTo = Host.next(activity, AddToPlaylistActivity.class);
        ListView list = addTo.findViewById(R.id.listView);
        // Row 0 is the only playlist saved above.
        shadowOf(list).performItemClick(0);
        assertEquals("Track Added", ShadowToast.getTextOfLatestToast());

        JSONObject playlist = QuickUtils.getSavedJSONArrayList(mContext, "playlists").get(0);
        // Adding fills both parallel arrays, the track object and its URL. The cover the playlist
        // lacked is set from the track's saved cover name.
        assertEquals(saved.getString("trackUrl"), playlist.getJSONArray("tracks").getJSONObject(0).getString("trackUrl"));
        assertEquals(saved.getString("trackUrl"), playlist.getJSONArray("trackUrls").getString(0));
        assertEquals("a.png", playlist.getString("playlistCoverArtUrl"));
    }
}
