/*
 * Launches the app the way the system does, from the manifest's launcher intent, and checks the
 * home screen. The first test checks where each menu button and the search button lead. The second
 * checks that repeat, switched on in settings, survives a reset of the static state. launch casts
 * the launcher activity to HomeActivity, so both tests depend on the manifest naming HomeActivity
 * as the launcher.
 */
package cylenix.apps.androida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Also the app's start: `mvn -B test -Dtest=HomeActivityTest` launches it as its users here run it.
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Launches the app from the manifest's launcher intent. */
    static HomeActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns the intent for the manifest's launcher activity. Its
        // class is loaded by name and built with that same intent, so the cast below fails with
        // ClassCastException if another activity is the launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (HomeActivity) Robolectric.buildActivity(type, launcher).setup().get();
    }

    /**
     * Clicks the view and returns the latest started intent, taking it off the shadow's queue; the
     * result is null if the click started nothing.
     */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsAndOpensEachDestination() throws Exception {
        HomeActivity home = launch();

        // Builds one line, "Home screen: <title> | <each visible menu item> | [<search label>]",
        // and prints it without asserting anything about it.
        StringBuilder shown = new StringBuilder("Home screen: ");
        shown.append(((TextView) home.findViewById(R.id.titleLabel)).getText());
        ViewGroup menu = home.findViewById(R.id.menuLayout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.append(" | ").append(((TextView) menu.getChildAt(i)).getText());
            }
        }
        shown.append(" | [").append(((TextView) home.findViewById(R.id.searchButton)).getText()).append(']');
        System.out.println(shown);
        // The close-menu button starts out hidden on a fresh launch.
        assertEquals(View.GONE, home.findViewById(R.id.closeMenuButton).getVisibility());

        // sections[i] pairs with sectionButtons[i]. Each tap must open ViewAllActivity with
        // titleText sections[i][0] and pageType sections[i][1]; the tracks button, for example,
        // must give "TRACKS" and "tracks".
        String[][] sections = {{"POPULAR", "popular"}, {"TRACKS", "tracks"}, {"VIDEOS", "videos"}, {"MIXTAPES", "mixtapes"}};
        int[] sectionButtons = {R.id.menuPopularButton, R.id.menuTracksButton, R.id.menuVideosButton, R.id.menuMixtapesButton};
        for (int i = 0; i < sections.length; i++) {
            Intent intent = tap(home, sectionButtons[i]);
            assertEquals(ViewAllActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(sections[i][0], intent.getStringExtra("titleText"));
            assertEquals(sections[i][1], intent.getStringExtra("pageType"));
        }

        // Radio opens TrackActivity rather than a list, with isRadio set to true.
        Intent radio = tap(home, R.id.menuRadioButton);
        assertEquals(TrackActivity.class.getName(), radio.getComponent().getClassName());
        assertTrue(radio.getBooleanExtra("isRadio", false));
        assertEquals("RADIO", radio.getStringExtra("titleText"));

        home.findViewById(R.id.menuHomeButton).performClick();
        // Home on the home screen starts nothing, so the queue of started intents is empty.
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.searchButton).performClick();
        // Each Host.next takes the intent off the queue and builds the target activity; it fails
        // if the started class differs from the expected one.
        Host.next(home, SearchActivity.class);
        home.findViewById(R.id.menuPlaylistsButton).performClick();
        Host.next(home, PlaylistsActivity.class);
        home.findViewById(R.id.menuDownloadsButton).performClick();
        Host.next(home, DownloadsActivity.class);
        home.findViewById(R.id.menuSettingsButton).performClick();
        Host.next(home, SettingsActivity.class);
    }

    @Test
    public void repeatSwitchedOnInSettingsStaysOnAfterANewStart() throws Exception {
        HomeActivity home = launch();
        home.findViewById(R.id.menuSettingsButton).performClick();
        SettingsActivity settings = Host.next(home, SettingsActivity.class);
        TextView repeat = settings.findViewById(R.id.repeatButton);
        // After Host.setUp, repeat starts off.
        assertEquals("REPEAT OFF", repeat.getText().toString());

        repeat.performClick();
        assertEquals("REPEAT ON", repeat.getText().toString());
        assertTrue(Globals.isRepeatOn);

        Host.setUp(); // a new start of the app: its static state is gone, its settings kept
        // Launching again must read the saved setting back into Globals.isRepeatOn. Home's launch
        // does this before any settings screen opens, and the settings screen built next then
        // shows "REPEAT ON".
        assertFalse(Globals.isRepeatOn);
        launch();
        assertTrue(Globals.isRepeatOn);
        assertEquals("REPEAT ON", ((TextView) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.repeatButton)).getText().toString());
    }
}
