/*
 * Robolectric tests of the downloads screen: it lists saved tracks, plays one when tapped, deletes
 * one in edit mode, and routes its side menu. Each test first resets the static fields of Globals
 * and QuickUtils through Host.setUp. It then seeds the saved lists through saveDownloads, which
 * the playlist and playback tests also use to set up their data. The seeding has to happen before
 * the activity is built, because the list already shows the saved rows right after setup().
 */
package cylenix.apps.androida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

    /**
     * Runs before every test, so flags such as Globals.isPlaying or a MediaPlayer left by one test
     * start out false or null in the next.
     */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Saves downloads of the given names as the app saves them, and when asked a playlist "Mine" of them. */
    static ArrayList<JSONObject> saveDownloads(boolean inAPlaylist, String... names) throws Exception {
        // QuickUtils saves under this application context, and the activities built later in the
        // tests see what is saved here.
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<JSONObject> tracks = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (String name : names) {
            // Each name gives one track whose saved fields are plain file names; name "a" yields
            // savedTrackUrl "a.mp3", and the tests create that file as filesDir/a.mp3.
            tracks.add(new JSONObject().put("url", "http://www.music-site.example/" + name + "/")
                    .put("fullTitle", "Artist " + name + " – Title " + name).put("trackTitle", "Title " + name)
                    .put("artist", "Artist " + name).put("trackUrl", "http://www.music-site.example/media/" + name + "-0.mp3")
                    .put("savedTrackUrl", name + ".mp3").put("savedCoverArtUrl", name + ".png"));
            // downloadedUrls is kept parallel to downloadedTracks, holding one trackUrl per track
            // in the same order; the delete test checks that both lists shrink together.
            urls.add(tracks.get(tracks.size() - 1).getString("trackUrl"));
        }
        QuickUtils.saveJSONArrayList(context, "downloadedTracks", tracks);
        QuickUtils.saveStringArrayList(context, "downloadedUrls", urls);
        // The playlist holds the same tracks and URLs in the same order under the fixed id
        // "1_pid", which the playlist and playback tests open by that id.
        if (inAPlaylist) {
            ArrayList<JSONObject> playlists = new ArrayList<>();
            playlists.add(new JSONObject().put("playlistId", "1_pid").put("title", "Mine")
                    .put("tracks", QuickUtils.convertToJSONArray(tracks)).put("trackUrls", new JSONArray(urls)));
            QuickUtils.saveJSONArrayList(context, "playlists", playlists);
        }
        // Returned in saved order, so index i matches row i of the downloads list.
        return tracks;
    }

    @Test
    public void listsTheSavedTracks() throws Exception {
        ArrayList<JSONObject> tracks = saveDownloads(false, "a", "b");

        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);

        // Two saved tracks give two rows, and row i shows track i's trackTitle and artist; row 0,
        // for example, shows "Title a" and "Artist a".
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter build a fresh row, so its text comes from the
            // current data.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(tracks.get(i).getString("trackTitle"), ((TextView) row.findViewById(R.id.trackTitle)).getText().toString());
            assertEquals(tracks.get(i).getString("artist"), ((TextView) row.findViewById(R.id.artist)).getText().toString());
        }
    }

    @Test
    public void deletesATrackEverywhereAndStopsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveDownloads(true, "a", "b");
        List<String> urls = QuickUtils.getSavedStringArrayList(context, "downloadedUrls");
        for (String name : new String[] {"a", "b"}) {
            // Both files must exist on disk so the test can tell that deleting row 0 removes a.mp3
            // and leaves b.mp3 alone.
            assertTrue(new File(context.getFilesDir(), name + ".mp3").createNewFile());
        }

        // a tap plays the saved file
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        DownloadsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listView);
        // The tap only records a start of TrackActivity; Host.next builds that activity from the
        // intent, and waitFor then runs the main looper until Globals.isPlaying turns true.
        shadowOf(list).performItemClick(0);
        Host.next(activity, TrackActivity.class);
        Host.waitFor("a to play", () -> Globals.isPlaying);
        assertEquals("a.mp3", Globals.trackDetails.getString("savedTrackUrl"));
        // A pause/resume cycle runs the downloads screen's lifecycle again after playback has
        // begun, and the now-playing bar is checked afterwards.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowPlayingView).getVisibility());

        // Edit mode hides the menu button, but not necessarily at once, so the test waits for GONE
        // instead of checking straight away.
        activity.findViewById(R.id.editButton).performClick();
        Host.waitFor("editing", () -> activity.findViewById(R.id.menuButton).getVisibility() == View.GONE);
        // The row is rebuilt after entering edit mode, so its delete button reflects the new mode.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.deleteButton).getVisibility());
        // Deleting row 0, the track that is playing, shows a toast and removes a.mp3. It drops a
        // from downloadedUrls, from downloadedTracks and from playlist "Mine", releases the player
        // so Globals.mediaPlayer is null, and leaves the adapter with one row.
        row.findViewById(R.id.deleteButton).performClick();

        assertEquals("Track Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getFilesDir(), "a.mp3").exists());
        assertTrue(new File(context.getFilesDir(), "b.mp3").exists());
        assertEquals(List.of(urls.get(1)), QuickUtils.getSavedStringArrayList(context, "downloadedUrls"));
        assertEquals(1, QuickUtils.getSavedJSONArrayList(context, "downloadedTracks").size());
        JSONArray playlistTracks = QuickUtils.getSavedJSONArrayList(context, "playlists").get(0).getJSONArray("tracks");
        assertEquals(1, playlistTracks.length());
        assertEquals(urls.get(1), playlistTracks.getJSONObject(0).getString("trackUrl"));
        assertNull(Globals.mediaPlayer);
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.doneButton).performClick();
        Host.waitFor("done editing", () -> activity.findViewById(R.id.doneButton).getVisibility() == View.GONE);
        // Once Done has ended edit mode, a newly built row hides its delete button again.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).getVisibility());
    }

    @Test
    public void sideMenuOpensEachDestination() throws Exception {
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // buttons[i] pairs with screens[i], so both arrays must stay the same length and in the
        // same order.
        int[] buttons = {R.id.menuHomeButton, R.id.menuTracksButton, R.id.menuRadioButton, R.id.menuPlaylistsButton, R.id.menuSettingsButton};
        Class<?>[] screens = {HomeActivity.class, ViewAllActivity.class, TrackActivity.class, PlaylistsActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The menu is opened again on each pass, because every tap on a destination closes it.
            activity.findViewById(R.id.menuButton).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLayout).getVisibility());
            activity.findViewById(buttons[i]).performClick();
            Host.waitFor("the menu to close", () -> activity.findViewById(R.id.menuLayout).getVisibility() == View.GONE);
            // The started intent is read only after the menu has closed, so the check also covers
            // a start that waits for the close to finish.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
    }
}
