/*
 * Shows the home screen: a title, a search button and a column of section buttons that each open
 * another activity, plus a banner ad and, while something is loaded, the now-playing bar. On
 * create it restores the persisted repeat flag into Globals. A tap is matched by reference against
 * the stored views and turned into one Intent. Sections that list posts all open ViewAllActivity
 * with a heading and a page type, while radio opens TrackActivity with flags that tell it whether
 * to keep the radio playing or start it afresh.
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HomeActivity extends Activity implements View.OnClickListener {

    private NowPlayingView mNowPlayingView;

    private TextView mTitleLabel;
    private View mSearchButton;

    private TextView mMenuPopular;
    private TextView mMenuTracks;
    private TextView mMenuVideos;
    private TextView mMenuMixtapes;
    private TextView mMenuRadio;
    private TextView mMenuPlaylists;
    private TextView mMenuDownloads;
    private TextView mMenuSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        // SettingsActivity stores the flag as "true" or "false"; any other stored value leaves
        // repeat off.
        Globals.isRepeatOn = QuickUtils.getSetting(this, "isRepeatOn").equals("true");

        mNowPlayingView = (NowPlayingView)findViewById(R.id.nowPlayingView);

        mTitleLabel = (TextView)findViewById(R.id.titleLabel);
        mTitleLabel.setTypeface(QuickUtils.getFont(this, "LeagueGothic-Regular.otf"));
        mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

        mSearchButton = findViewById(R.id.searchButton);
        mSearchButton.setOnClickListener(this);

        // the side menu's destinations are the home screen's content
        findViewById(R.id.closeMenuButton).setVisibility(View.GONE);

        mMenuPopular = (TextView)findViewById(R.id.menuPopularButton);
        mMenuTracks = (TextView)findViewById(R.id.menuTracksButton);
        mMenuVideos = (TextView)findViewById(R.id.menuVideosButton);
        mMenuMixtapes = (TextView)findViewById(R.id.menuMixtapesButton);
        mMenuRadio = (TextView)findViewById(R.id.menuRadioButton);
        mMenuPlaylists = (TextView)findViewById(R.id.menuPlaylistsButton);
        mMenuDownloads = (TextView)findViewById(R.id.menuDownloadsButton);
        mMenuSettings = (TextView)findViewById(R.id.menuSettingsButton);

        Typeface font = QuickUtils.getFont(this, "LeagueGothic-Regular.otf");
        // Every section button gets the same font and size and routes its taps to onClick.
        for (TextView menuButton : new TextView[] {mMenuPopular, mMenuTracks, mMenuVideos, mMenuMixtapes,
                mMenuRadio, mMenuPlaylists, mMenuDownloads, mMenuSettings}) {
            menuButton.setOnClickListener(this);
            menuButton.setTypeface(font);
            menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onResume(){
        super.onResume();

        // The bar follows Globals.mediaPlayer, which other screens may have started or released
        // while this one was paused.
        if (Globals.mediaPlayer != null){
            mNowPlayingView.setVisibility(View.VISIBLE);
            mNowPlayingView.loadDetails();
        } else if (mNowPlayingView.getVisibility() == View.VISIBLE){
            mNowPlayingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        Intent intent = null;

        // Views are compared by identity; a tap on any other view leaves intent null and starts
        // nothing.
        if (v == mSearchButton){
            intent = new Intent(this, SearchActivity.class);
        } else if (v == mMenuPopular){
            intent = getViewAllIntent("POPULAR", "popular");
        } else if (v == mMenuTracks){
            intent = getViewAllIntent("TRACKS", "tracks");
        } else if (v == mMenuVideos){
            intent = getViewAllIntent("VIDEOS", "videos");
        } else if (v == mMenuMixtapes){
            intent = getViewAllIntent("MIXTAPES", "mixtapes");
        } else if (v == mMenuRadio){
            try {
                intent = new Intent(this, TrackActivity.class);

                // Clearing radioUrls when radio isn't the current mode makes TrackActivity fetch
                // and shuffle a fresh list.
                if (!Globals.isRadio) {
                    Globals.radioUrls = null;
                } else if (Globals.mediaPlayer != null) {
                    intent.putExtra("sourcePageUrl", Globals.trackDetails.getString("url"));
                }

                intent.putExtra("titleText", "RADIO");
                intent.putExtra("isRadio", true);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else if (v == mMenuPlaylists){
            intent = new Intent(this, PlaylistsActivity.class);
        } else if (v == mMenuDownloads){
            intent = new Intent(this, DownloadsActivity.class);
        } else if (v == mMenuSettings){
            intent = new Intent(this, SettingsActivity.class);
        }

        if (intent != null){
            startActivity(intent);
        }
    }

    /**
     * pageType picks the section ViewAllActivity loads; titleText is the heading it shows and, as
     * the browse test checks, passes on to tracks opened from it.
     */
    private Intent getViewAllIntent(String titleText, String pageType){
        Intent intent = new Intent(this, ViewAllActivity.class);
        intent.putExtra("titleText", titleText);
        intent.putExtra("pageType", pageType);
        return intent;
    }
}
