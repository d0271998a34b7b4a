/*
 * Exercises browsing and search under Robolectric. Each test starts a real activity, steps the
 * main looper until the page label shows the expected page, then checks the list rows, the paging
 * buttons and the Intent a tapped post starts. They depend on fixed content: the tracks section
 * has two pages, and a search for "drake alive" finds a single post.
 */
package cylenix.apps.androida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // the row's left post
    private static View leftPost(ListView list, int row) {
        // A null convertView builds a fresh row each time; row 0's left post is the first post on
        // the page.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.leftLayout);
    }

    /** As Host.waitFor, a main looper task at a time; fails if the list's data changes without the list being told, where Android's ListView throws. */
    private static void waitForList(ListView list, String what, BooleanSupplier condition) throws InterruptedException {
        // A 15-second deadline, checked on each turn before sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Checked before each task while the condition is still false, so a task that changed
            // the data without notifying fails on the next turn.
            assertEquals(what + ": the list's data changed unnotified", list.getAdapter().getCount(), list.getCount());
            // One queued task per turn, so the count check sees each task's effect on its own.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void browsesASectionPageByPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewAllActivity.class)
                .putExtra("titleText", "TRACKS").putExtra("pageType", "tracks");
        ViewAllActivity activity = Robolectric.buildActivity(ViewAllActivity.class, intent).setup().get();
        TextView pageLabel = activity.findViewById(R.id.pageLabel);
        ListView list = activity.findViewById(R.id.listView);

        // Section pages are labelled "Page N of M".
        Host.waitFor("page 1", () -> pageLabel.getText().toString().equals("Page 1 of 2"));
        assertEquals(3 + 1, list.getAdapter().getCount()); // six posts two to a row, and the footer
        // Page 1 hides previous; on the last page, next is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.prevButton).getVisibility());

        activity.findViewById(R.id.nextButton).performClick();
        // waitForList also checks the list was told when page 2's rows replaced page 1's.
        waitForList(list, "page 2", () -> pageLabel.getText().toString().equals("Page 2 of 2"));
        assertEquals("The Weeknd – The Hills", text(leftPost(list, 0), R.id.leftTitle));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nextButton).getVisibility());

        // Tapping the label opens a picker with one item per page; item 0 is page 1.
        pageLabel.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(0);
        Host.waitFor("page 1 again", () -> pageLabel.getText().toString().equals("Page 1 of 2"));
        assertEquals("Future – March Madness", text(leftPost(list, 0), R.id.leftTitle));

        // A post's tap passes its page URL, its thumbnail and the section's heading to
        // TrackActivity.
        leftPost(list, 0).performClick();
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("http://www.music-site.example/future-march-madness/", track.getStringExtra("sourcePageUrl"));
        assertEquals("http://www.music-site.example/wp-content/uploads/future-march-madness.png", track.getStringExtra("thumbnailImageUrl"));
        assertEquals("TRACKS", track.getStringExtra("titleText"));
    }

    @Test
    public void searchesTheBlogAndFollowsItsPages() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.searchField);
        TextView pageLabel = activity.findViewById(R.id.pageLabel);
        ListView list = activity.findViewById(R.id.listView);

        activity.findViewById(R.id.searchButton).performClick();
        // An empty field gives this toast.
        assertEquals("Enter something to search for", ShadowToast.getTextOfLatestToast());

        // "e" is in most posts: two pages of results; the keyboard's search action runs it
        field.setText("e");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Search pages are labelled "Page N" with no total.
        Host.waitFor("results", () -> pageLabel.getText().toString().equals("Page 1"));
        assertEquals(3 + 1, list.getAdapter().getCount());
        // Next shows while more results exist; previous stays hidden on page 1.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nextButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.prevButton).getVisibility());

        activity.findViewById(R.id.nextButton).performClick();
        Host.waitFor("older results", () -> pageLabel.getText().toString().equals("Page 2"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prevButton).getVisibility());

        // every word must match
        field.setText("drake alive");
        activity.findViewById(R.id.searchButton).performClick();
        // A count of 2 is one row holding the single post, plus the footer.
        waitForList(list, "one result", () -> pageLabel.getText().toString().equals("Page 1") && list.getAdapter().getCount() == 2);
        assertEquals("Drake – What A Time To Be Alive", text(leftPost(list, 0), R.id.leftTitle));
        // A single page of results hides next.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nextButton).getVisibility());

        leftPost(list, 0).performClick();
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.music-site.example/drake-future-what-a-time/", track.getStringExtra("sourcePageUrl"));
        assertEquals("http://www.music-site.example/wp-content/uploads/drake-future-what-a-time.png", track.getStringExtra("thumbnailImageUrl"));
        // Posts found by search carry no section heading.
        assertNull(track.getStringExtra("titleText"));
    }
}
