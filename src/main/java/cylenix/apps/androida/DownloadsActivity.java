/*
 * Shows the tracks the user has downloaded, as a list read from saved storage. The user can open a
 * track, switch into an edit mode that reveals a delete button on each row, and move to other
 * screens through a sliding side menu. mItems is reloaded from the "downloadedTracks" saved list
 * on every onResume, and it backs the adapter, the row click handler and the delete listener.
 * Deleting a track removes its local audio file and purges every entry with the same trackUrl from
 * the downloaded tracks list, the downloaded URL list and each saved playlist; if that track is in
 * the visible now-playing bar, playback stops first. Edit mode is only a flag that the adapter
 * reads while building rows, so each toggle ends with a list refresh.
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as the click listener for the header, menu and overlay views and as the item click
 * listener for the list. onClick tells the views apart by comparing the clicked view to the stored
 * fields by identity.
 */
public class DownloadsActivity extends Activity implements OnClickListener, OnItemClickListener {
    private ListView mListView;

    /**
     * Backing data for the list rows. onResume replaces it with a fresh list instead of changing
     * it in place. The row positions stored on delete buttons index into it, so they stay valid
     * only until it changes and the list redraws.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
    private SweetAlertDialog pDialog;
    private boolean mIsLoading;
    /**
     * Read by getView on every bind to show or hide the delete buttons. The edit button sets it to
     * true and the done button sets it to false.
     */
    private boolean mIsEditing;
    private NowPlayingView mNowPlayingView;

    private TextView mTitleLabel;
    private View mMenuLayout;
    private TextView mEditButton;
    private TextView mDoneButton;

    private View mMenuButton;
    private View mCloseMenuButton;
    private TextView mMenuHome;
    private TextView mMenuPopular;
    private TextView mMenuTracks;
    private TextView mMenuVideos;
    private TextView mMenuMixtapes;
    private TextView mMenuRadio;
    private TextView mMenuPlaylists;
    private TextView mMenuDownloads;
    private TextView mMenuSettings;

    /**
     * One listener is shared by the delete buttons of all rows. It finds its row through the
     * Integer position tag that getView stores on the button. The steps run in order: memory,
     * player, file, then each stored list. A failure part way stops the later steps, and the
     * earlier ones stay done.
     */
    private OnClickListener mOnDeleteClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // getView stored the tag with setTag(position), so it arrives boxed as an Integer
                // and the cast unboxes it. For example, tapping delete on the third row gives
                // index 2.
                JSONObject trackDetails = mItems.get((int) v.getTag());
                mItems.remove(trackDetails);

                // Playback is torn down only when the bar is showing and Globals.isSameTrack
                // matches the deleted track. Deleting any other track leaves playback running.
                if (mNowPlayingView.getVisibility() == View.VISIBLE && Globals.isSameTrack(trackDetails))
                {
                    // The player is paused only while it is playing. stopAndCleanPlayer then runs
                    // in either case.
                    if (Globals.isPlaying)
                    {
                        Globals.mediaPlayer.pause();
                    }

                    Globals.stopAndCleanPlayer();
                    hideNowPlaying();
                }

                File dataDirPath = getFilesDir();
                // The saved name is relative to the app's private files directory. The boolean
                // from delete is ignored, so a file that is already missing does not stop the
                // purge below.
                File savedTrackFile = new File(dataDirPath, trackDetails.getString("savedTrackUrl"));
                savedTrackFile.delete();

                // This URL is the key that matches entries across all the stored lists below.
                String trackUrl = trackDetails.getString("trackUrl");

                ArrayList<JSONObject> tracksList = QuickUtils.getSavedJSONArrayList(DownloadsActivity.this, "downloadedTracks");
                // Matches are collected during the loop and removed after it. Removing from an
                // ArrayList inside a for-each loop over it throws ConcurrentModificationException.
                ArrayList<JSONObject> tracksToRemove = new ArrayList<JSONObject>();

                for (JSONObject track : tracksList)
                {
                    if (track.getString("trackUrl").equals(trackUrl))
                    {
                        tracksToRemove.add(track);

                    }
                }

                // removeAll drops every matching entry, so duplicates of the same trackUrl all go.
                tracksList.removeAll(tracksToRemove);
                QuickUtils.saveJSONArrayList(DownloadsActivity.this, "downloadedTracks", tracksList);

                ArrayList<String> downloadedUrls = QuickUtils.getSavedStringArrayList(DownloadsActivity.this, "downloadedUrls");
                // Removing a String from an ArrayList deletes only its first equal entry. If the
                // same URL appears twice, one copy stays.
                downloadedUrls.remove(trackUrl);
                QuickUtils.saveStringArrayList(DownloadsActivity.this, "downloadedUrls", downloadedUrls);

                // Each playlist keeps its own copy of the track JSON under "tracks", so each
                // playlist has to be filtered as well.
                ArrayList<JSONObject> playlistsList = QuickUtils.getSavedJSONArrayList(DownloadsActivity.this, "playlists");

                for (JSONObject playlistDict : playlistsList)
                {
                    // The collection list is reused for each playlist. Clearing it keeps matches
                    // from the previous playlist out of this one.
                    tracksToRemove.clear();
                    ArrayList<JSONObject> playlistTracks = QuickUtils.convertToArrayList(playlistDict.getJSONArray("tracks"));

                    for (JSONObject track : playlistTracks)
                    {
                        if (track.getString("trackUrl").equals(trackUrl))
                        {
                            tracksToRemove.add(track);

                        }
                    }

                    playlistTracks.removeAll(tracksToRemove);
                    // The converted list is separate from the playlist's JSONArray, so the
                    // filtered result has to be written back. This changes the playlist object in
                    // place, and the whole list is saved once after the loop.
                    playlistDict.put("tracks", QuickUtils.convertToJSONArray(playlistTracks));
                }

                QuickUtils.saveJSONArrayList(DownloadsActivity.this, "playlists", playlistsList);

                // The toast and the list refresh run only if every earlier step succeeded.
                QuickUtils.showToast(DownloadsActivity.this, "Track Deleted");
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
            }
            catch (Exception e)
            {
                // If getString throws because a key is missing, or any other step fails, the
                // exception is only logged. mItems has already lost the row, but the list is not
                // redrawn here.
                e.printStackTrace();
            }
        }
    };

    /**
     * Binds the views, fonts, listeners, adapter and banner ad. No tracks are loaded here;
     * onResume does that, and it always runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads_activity);

        mNowPlayingView = (NowPlayingView) findViewById(R.id.nowPlayingView);

        mTitleLabel = (TextView) findViewById(R.id.titleLabel);
        mTitleLabel.setTypeface(QuickUtils.getFont(this, "LeagueGothic-Regular.otf"));
        mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

        mMenuLayout = findViewById(R.id.menuLayout);
        // A tap on the menu overlay outside its buttons reaches onClick and closes the menu.
        mMenuLayout.setOnClickListener(this);
        mEditButton = (TextView)findViewById(R.id.editButton);
        mDoneButton = (TextView)findViewById(R.id.doneButton);
        mMenuButton = findViewById(R.id.menuButton);
        mCloseMenuButton = findViewById(R.id.closeMenuButton);

        mEditButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
        mEditButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mDoneButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
        mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        mEditButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        mMenuButton.setOnClickListener(this);
        mCloseMenuButton.setOnClickListener(this);

        mMenuHome = (TextView)findViewById(R.id.menuHomeButton);
        mMenuPopular = (TextView)findViewById(R.id.menuPopularButton);
        mMenuTracks = (TextView)findViewById(R.id.menuTracksButton);
        mMenuVideos = (TextView)findViewById(R.id.menuVideosButton);
        mMenuMixtapes = (TextView)findViewById(R.id.menuMixtapesButton);
        mMenuRadio = (TextView)findViewById(R.id.menuRadioButton);
        mMenuPlaylists = (TextView)findViewById(R.id.menuPlaylistsButton);
        mMenuDownloads = (TextView)findViewById(R.id.menuDownloadsButton);
        mMenuSettings = (TextView)findViewById(R.id.menuSettingsButton);

        mMenuHome.setOnClickListener(this);
        mMenuPopular.setOnClickListener(this);
        mMenuTracks.setOnClickListener(this);
        mMenuVideos.setOnClickListener(this);
        mMenuMixtapes.setOnClickListener(this);
        mMenuRadio.setOnClickListener(this);
        mMenuPlaylists.setOnClickListener(this);
        mMenuDownloads.setOnClickListener(this);
        mMenuSettings.setOnClickListener(this);

        Typeface tf = QuickUtils.getFont(this, "LeagueGothic-Regular.otf");
        float fontSize = 30;

        mMenuHome.setTypeface(tf);
        mMenuPopular.setTypeface(tf);
        mMenuTracks.setTypeface(tf);
        mMenuVideos.setTypeface(tf);
        mMenuMixtapes.setTypeface(tf);
        mMenuRadio.setTypeface(tf);
        mMenuPlaylists.setTypeface(tf);
        mMenuDownloads.setTypeface(tf);
        mMenuSettings.setTypeface(tf);

        mMenuHome.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuPopular.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuTracks.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuVideos.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuMixtapes.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuPlaylists.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuDownloads.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mMenuSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        mListView = (ListView)findViewById(R.id.listView);
        // At this point the adapter reads the empty starting mItems. Rows appear once onResume
        // loads the saved list.
        mListView.setAdapter(new DownloadsListAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // A default ad request with no targeting, loaded into the banner in the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Reloads from storage every time the screen returns, so downloads or deletions made on other
     * screens show up here.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("DEBUG", "Downloads onResume");
        mItems = QuickUtils.getSavedJSONArrayList(DownloadsActivity.this, "downloadedTracks");
        ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

        // The now-playing bar is shown and refreshed whenever a player exists. It is hidden only
        // if it was visible, so a bar that is already gone is left alone.
        if (Globals.mediaPlayer != null)
        {
            mNowPlayingView.setVisibility(View.VISIBLE);
            mNowPlayingView.loadDetails();
        }
        else if (mNowPlayingView.getVisibility() == View.VISIBLE)
        {
            mNowPlayingView.setVisibility(View.GONE);
        }
    }

    /**
     * v is final because the anonymous animation listener in the last branch reads it after the
     * menu has slid out.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == mEditButton)
        {
            // The flag is set at once, but the delete buttons appear only after the menu button's
            // 500 ms slide-out ends, when the list is refreshed.
            mIsEditing = true;

            YoYo.with(Techniques.SlideOutRight).duration(500).withListener(new AnimatorListener()
            {
                public void onAnimationStart(Animator animation)
                {

                }

                public void onAnimationRepeat(Animator animation)
                {

                }

                public void onAnimationEnd(Animator animation)
                {
                    mEditButton.setVisibility(View.GONE);
                }

                public void onAnimationCancel(Animator animation)
                {

                }
            }).playOn(mEditButton);

            YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new AnimatorListener() {
                public void onAnimationStart(Animator animation)
                {

                }

                public void onAnimationRepeat(Animator animation)
                {

                }

                public void onAnimationEnd(Animator animation)
                {
                    mMenuButton.setVisibility(View.GONE);
                    ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                }

                public void onAnimationCancel(Animator animation)
                {

                }
            }).playOn(mMenuButton);

            // The done branch leaves this button GONE, so it has to be made visible before the
            // slide-in can show it.
            mDoneButton.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.SlideInLeft).duration(500).playOn(mDoneButton);
        }
        else if (v == mDoneButton)
        {
            // The delete buttons disappear only after Done's slide-out ends and the list is
            // refreshed. The menu and edit buttons are made visible at once so their slide-ins run
            // alongside it.
            mIsEditing = false;

            YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new AnimatorListener()
            {
                public void onAnimationStart(Animator animation)
                {

                }

                public void onAnimationRepeat(Animator animation)
                {

                }

                public void onAnimationEnd(Animator animation)
                {
                    mDoneButton.setVisibility(View.GONE);
                    ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                }

                public void onAnimationCancel(Animator animation)
                {

                }
            }).playOn(mDoneButton);

            mMenuButton.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInLeft).duration(500).playOn(mMenuButton);
            mEditButton.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInRight).duration(500).playOn(mEditButton);
        }
        else if (v == mMenuButton)
        {
            // The menu layout is made visible before it animates, because dismissal leaves it
            // GONE.
            mMenuLayout.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInLeft).duration(700).playOn(mMenuLayout);
        }
        else if (v == mCloseMenuButton)
        {
            dismissMenuLayout();
        }
        else if (v == mMenuLayout)
        {
            dismissMenuLayout();
        }
        else
        {
            // Any other view reaching here is a menu entry. The menu slides out first, and the
            // chosen screen opens only when the animation ends. That way the menu is already GONE
            // if the user comes back to this screen.
            YoYo.with(Techniques.SlideOutLeft).duration(700).withListener(new AnimatorListener()
            {

                public void onAnimationStart(Animator animation)
                {

                }

                public void onAnimationRepeat(Animator animation)
                {

                }

                public void onAnimationEnd(Animator animation)
                {
                    mMenuLayout.setVisibility(View.GONE);

                    if (v == mMenuHome)
                    {
                        Intent intent = new Intent(DownloadsActivity.this, HomeActivity.class);
                        startActivity(intent);
                    }
                    else if (v == mMenuPopular)
                    {
                        Intent intent = new Intent(DownloadsActivity.this, ViewAllActivity.class);
                        intent.putExtra("titleText", "POPULAR");
                        intent.putExtra("pageType", "popular");
                        startActivity(intent);
                    }
                    else if (v == mMenuTracks)
                    {
                        Intent intent = new Intent(DownloadsActivity.this, ViewAllActivity.class);
                        intent.putExtra("titleText", "TRACKS");
                        intent.putExtra("pageType", "tracks");
                        startActivity(intent);
                    }
                    else if (v == mMenuVideos)
                    {
                        Intent intent = new Intent(DownloadsActivity.this, ViewAllActivity.class);
                        intent.putExtra("titleText", "VIDEOS");
                        intent.putExtra("pageType", "videos");
                        startActivity(intent);
                    }
                    else if (v == mMenuMixtapes)
                    {
                        Intent intent = new Intent(DownloadsActivity.this, ViewAllActivity.class);
                        intent.putExtra("titleText", "MIXTAPES");
                        intent.putExtra("pageType", "mixtapes");
                        startActivity(intent);
                    }
                    else if (v == mMenuRadio)
                    {
                        try
                        {
                            Intent intent = new Intent(DownloadsActivity.this, TrackActivity.class);

                            // When current playback is not radio, the stored radio URLs are
                            // cleared. When it is radio and a player exists, the current track's
                            // url is passed on as sourcePageUrl.
                            if (!Globals.isRadio)
                            {
                                Globals.radioUrls = null;
                            }
                            else if (Globals.mediaPlayer != null)
                            {
                                // getString throws a JSONException if "url" is missing. The catch
                                // below then logs it and the radio screen does not open.
                                intent.putExtra("sourcePageUrl", Globals.trackDetails.getString("url"));
                            }

                            intent.putExtra("titleText", "RADIO");
                            intent.putExtra("isRadio", true);
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (v == mMenuPlaylists)
                    {
                        Intent intent = new Intent(DownloadsActivity.this, PlaylistsActivity.class);
                        startActivity(intent);
                    }
                    else if (v == mMenuDownloads)
                    {
                        // do nothing, you're already here
                    }
                    else if (v == mMenuSettings)
                    {
                        Intent intent = new Intent(DownloadsActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                }

                public void onAnimationCancel(Animator animation)
                {

                }
            }).playOn(mMenuLayout);
        }
    }

    /**
     * Slides the menu out and sets it to GONE when the slide ends. The visibility check stops
     * repeated taps from animating a menu that is already hidden.
     */
    private void dismissMenuLayout()
    {
        if (mMenuLayout.getVisibility() != View.GONE)
        {
            YoYo.with(Techniques.SlideOutLeft).duration(700).withListener(new AnimatorListener() {

                public void onAnimationStart(Animator animation)
                {

                }

                public void onAnimationRepeat(Animator animation)
                {

                }

                public void onAnimationEnd(Animator animation)
                {
                    mMenuLayout.setVisibility(View.GONE);
                }

                public void onAnimationCancel(Animator animation)
                {

                }
            }).playOn(mMenuLayout);
        }
    }

    /**
     * The list has no header views, so position indexes mItems directly. The track is passed as a
     * JSON string because a JSONObject cannot be put into an Intent extra as it is.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        JSONObject item = mItems.get(position);
        Intent intent = new Intent(this, TrackActivity.class);
        intent.putExtra("trackDetails", item.toString());
        startActivity(intent);
    }

    /**
     * Reads mItems through the activity on every call. When onResume swaps in a new list,
     * notifyDataSetChanged is enough and no new adapter is needed.
     */
    private class DownloadsListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Uses the position as the item id, since the JSON rows carry no numeric id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            // Views are inflated, their children looked up and their fonts set only for new rows.
            // Recycled rows reuse the holder stored in their tag.
            if (view == null)
            {
                view = LayoutInflater.from(DownloadsActivity.this).inflate(R.layout.downloads_lineitem, null);
                LineItemHolder holder = new LineItemHolder();
                holder.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
                holder.deleteButton = view.findViewById(R.id.deleteButton);
                holder.trackTitle = (TextView)view.findViewById(R.id.trackTitle);
                holder.trackTitle.setTypeface(QuickUtils.getFont(DownloadsActivity.this, "BebasNeue.otf"));
                holder.trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                holder.artist = (TextView)view.findViewById(R.id.artist);
                holder.artist.setTypeface(QuickUtils.getFont(DownloadsActivity.this, "BebasNeue.otf"));
                holder.artist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                // The shared delete listener is attached once per created row and stays on the row
                // when it is recycled. Only the position tag below changes from one bind to the
                // next.
                holder.deleteButton.setOnClickListener(mOnDeleteClickListener);

                view.setTag(holder);
            }

            LineItemHolder holder = (LineItemHolder)view.getTag();
            final JSONObject item = mItems.get(position);

            // The tag must be set on every bind. Otherwise a recycled row would delete the item at
            // the position it showed before.
            holder.deleteButton.setTag(position);

            // Visibility is set in both cases because a recycled row keeps whatever state its last
            // bind left.
            if (mIsEditing)
            {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.deleteButton.setVisibility(View.GONE);
            }

            try
            {
                holder.trackTitle.setText(item.getString("trackTitle"));
                holder.artist.setText(item.getString("artist"));
                File filesPath = getFilesDir();
                // The cover art file name is relative to the private files directory. Ion loads
                // that local file, center-cropped, into the thumbnail.
                File imageFile = new File(filesPath, item.getString("savedCoverArtUrl"));
                Ion.with(DownloadsActivity.this).load(imageFile).withBitmap().centerCrop().intoImageView(holder.thumbnail);
            }
            catch (Exception e)
            {
                // If a key is missing, the failure is logged and any row fields not yet set keep
                // their earlier values.
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Slides the now-playing bar down and sets it to GONE only when the 500 ms animation ends, so
     * it stays visible while it moves.
     */
    private void hideNowPlaying()
    {
        YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new AnimatorListener() {
            public void onAnimationStart(Animator animation)
            {

            }

            public void onAnimationRepeat(Animator animation)
            {

            }

            public void onAnimationEnd(Animator animation)
            {
                mNowPlayingView.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animation)
            {

            }
        }).playOn(mNowPlayingView);
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so getView skips findViewById on
     * recycled rows.
     */
    static class LineItemHolder
    {
        private ImageView thumbnail;
        private View deleteButton;
        private TextView trackTitle;
        private TextView artist;
    }
}
