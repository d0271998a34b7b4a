package cylenix.apps.androida;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    static JSONObject savedTrack(String name, String trackTitle, String artist) throws Exception {
        return new JSONObject().put("url", "http://www.music-site.example/" + name + "/")
                .put("fullTitle", artist + " – " + trackTitle).put("trackTitle", trackTitle).put("artist", artist)
                .put("trackUrl", "http://www.music-site.example/media/" + name + "-0.mp3")
                .put("savedTrackUrl", name + ".mp3").put("savedCoverArtUrl", name + ".png");
    }

    @Test
    public void listsTheSavedTracks() throws Exception {
        ArrayList<JSONObject> tracks = new ArrayList<>();
        tracks.add(savedTrack("a", "Hotline Bling", "Drake"));
        tracks.add(savedTrack("b", "Alright", "Kendrick Lamar"));
        QuickUtils.saveJSONArrayList(RuntimeEnvironment.getApplication(), "downloadedTracks", tracks);

        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);

        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(tracks.get(i).getString("trackTitle"), ((TextView) row.findViewById(R.id.trackTitle)).getText().toString());
            assertEquals(tracks.get(i).getString("artist"), ((TextView) row.findViewById(R.id.artist)).getText().toString());
        }
    }
}
