/*
 * Tests creating a playlist from the downloads through AddMusicActivity, the rule that a title is
 * required, and editing a saved playlist by deleting with Cancel and by reordering with a drag.
 * setUp seeds downloads a, b and c with no playlist; editsAPlaylist seeds them again, this time
 * with playlist "1_pid". The activity result is passed by hand: the intent started for a result
 * builds AddMusicActivity, and that activity's result intent is handed back to the details screen
 * through receiveResult.
 */
package cylenix.apps.androida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private Context mContext;
    private ArrayList<JSONObject> mDownloads;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        mContext = RuntimeEnvironment.getApplication();
        mDownloads = DownloadsActivityTest.saveDownloads(false, "a", "b", "c");
    }

    /**
     * Maps tracks to their trackUrl values in order, using "" where one is missing, so lists can
     * be compared element by element.
     */
    private static List<String> trackUrls(ArrayList<JSONObject> tracks) {
        List<String> urls = new ArrayList<>();
        for (JSONObject track : tracks) {
            urls.add(track.optString("trackUrl"));
        }
        return urls;
    }

    private static List<String> trackUrls(JSONArray tracks) {
        // Converts the saved JSONArray with QuickUtils before mapping it.
        return trackUrls(QuickUtils.convertToArrayList(tracks));
    }

    @Test
    public void makesANewPlaylistWithMusicAdded() throws Exception {
        PlaylistsActivity playlists = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        playlists.findViewById(R.id.addNewButton).performClick();
        PlaylistDetailsActivity details = Host.next(playlists, PlaylistDetailsActivity.class);
        // Add new opens the details screen in creation mode, with the details block hidden and
        // Done showing.
        assertEquals(View.GONE, details.findViewById(R.id.detailsLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.doneButton).getVisibility());

        // no title: nothing is saved
        details.findViewById(R.id.doneButton).performClick();
        assertEquals("Please Enter a Title", ShadowToast.getTextOfLatestToast());
        // Nothing is saved by Done without a title, so the saved playlist list stays empty.
        assertTrue(QuickUtils.getSavedJSONArrayList(mContext, "playlists").isEmpty());

        details.findViewById(R.id.addMusicButton).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(details).getNextStartedActivityForResult();
        AddMusicActivity addMusic = Robolectric.buildActivity(AddMusicActivity.class, forResult.intent).setup().get();
        ListView list = addMusic.findViewById(R.id.listView);
        for (int position : new int[] {0, 1, 2, 1}) { // the second tap on b takes it out again
            // The taps add a, then b, then c, and the second tap on b removes it, which leaves a
            // and c selected.
            shadowOf(list).performItemClick(position);
        }
        // After the taps, selected row a's button is 0xFFA8A8A8 and deselected row b's is
        // 0xFF39B54A.
        assertEquals(0xFFA8A8A8, ((ColorDrawable) list.getAdapter().getView(0, null, list).findViewById(R.id.addButton).getBackground()).getColor());
        assertEquals(0xFF39B54A, ((ColorDrawable) list.getAdapter().getView(1, null, list).findViewById(R.id.addButton).getBackground()).getColor());
        addMusic.findViewById(R.id.doneButton).performClick();
        assertTrue(addMusic.isFinishing());
        // Hands the result intent set by AddMusic's Done back to the details screen with
        // RESULT_OK, as onActivityResult would receive it.
        shadowOf(details).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(addMusic).getResultIntent());

        ((EditText) details.findViewById(R.id.playlistTitleField)).setText("Mine");
        details.findViewById(R.id.doneButton).performClick();

        ArrayList<JSONObject> saved = QuickUtils.getSavedJSONArrayList(mContext, "playlists");
        assertEquals(1, saved.size());
        JSONObject playlist = saved.get(0);
        assertEquals("Mine", playlist.getString("title"));
        // The id is generated, so only its "_pid" ending is checked.
        assertTrue(playlist.getString("playlistId").endsWith("_pid"));
        // The saved order is c then a, the reverse of the order the taps added them, both in
        // tracks and in trackUrls.
        List<String> expected = List.of(mDownloads.get(2).getString("trackUrl"), mDownloads.get(0).getString("trackUrl"));
        assertEquals(expected, trackUrls(playlist.getJSONArray("tracks")));
        assertEquals(expected, QuickUtils.convertToArrayListWithStrings(playlist.getJSONArray("trackUrls")));
        // "c.png" is c's savedCoverArtUrl; c is the first track in the saved order.
        assertEquals("c.png", playlist.getString("playlistCoverArtUrl"));
        assertEquals("2 SONGS", ((TextView) details.findViewById(R.id.numSongs)).getText().toString());

        // the list shows it, and opens it
        playlists = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        ListView playlistList = playlists.findViewById(R.id.listView);
        assertEquals("Mine", ((TextView) playlistList.getAdapter().getView(0, null, playlistList).findViewById(R.id.trackTitle)).getText().toString());
        shadowOf(playlistList).performItemClick(0);
        assertEquals(playlist.getString("playlistId"), shadowOf(playlists).getNextStartedActivity().getStringExtra("playlistId"));
    }

    private static void touch(View view, int action, float y) {
        // Sends one MotionEvent at x 20 and the given y, with down time and event time both set to
        // now.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, y, 0));
    }

    @Test
    public void editsAPlaylist() throws Exception {
        // Overwrites setUp's downloads with the same three tracks and adds playlist "1_pid"
        // holding them in order a, b, c.
        DownloadsActivityTest.saveDownloads(true, "a", "b", "c");
        Intent intent = new Intent(mContext, PlaylistDetailsActivity.class).putExtra("playlistId", "1_pid");
        PlaylistDetailsActivity details = Robolectric.buildActivity(PlaylistDetailsActivity.class, intent).setup().get();
        DynamicListView list = details.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, details.findViewById(R.id.detailsLayout).getVisibility());
        assertEquals("3 SONGS", ((TextView) details.findViewById(R.id.numSongs)).getText().toString());

        // a delete, then Cancel: all three are back
        details.findViewById(R.id.editButton).performClick();
        Host.waitFor("editing", () -> details.findViewById(R.id.backButton).getVisibility() == View.GONE);
        // Deleting in edit mode removes a row from the adapter at once, but Cancel discards the
        // unsaved change and restores all three rows.
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).performClick();
        assertEquals(2, list.getAdapter().getCount());
        details.findViewById(R.id.cancelButton).performClick();
        assertEquals(3, list.getAdapter().getCount());

        // while editing, a long press on a and a drag down to the third row moves it there; Done saves the order
        details.findViewById(R.id.editButton).performClick();
        Host.waitFor("editing", () -> details.findViewById(R.id.backButton).getVisibility() == View.GONE);
        // Lets pending main-looper work run before the children's positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        // The press goes down at the middle of row 0 and is held for twice the long-press timeout.
        // It then moves just below row 0, moves to the middle of row 2, and lifts there, leaving
        // the order b, c, a.
        touch(list, MotionEvent.ACTION_DOWN, first.getTop() + first.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
        touch(list, MotionEvent.ACTION_MOVE, first.getBottom() + 1);
        touch(list, MotionEvent.ACTION_MOVE, third.getTop() + third.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, third.getTop() + third.getHeight() / 2f);
        // Done saves the new order, which the saved playlist's tracks must show as b, c, a.
        details.findViewById(R.id.doneButton).performClick();

        JSONObject playlist = QuickUtils.getSavedJSONArrayList(mContext, "playlists").get(0);
        assertEquals(List.of(mDownloads.get(1).getString("trackUrl"), mDownloads.get(2).getString("trackUrl"),
                mDownloads.get(0).getString("trackUrl")), trackUrls(playlist.getJSONArray("tracks")));
    }
}
