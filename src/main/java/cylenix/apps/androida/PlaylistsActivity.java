/*
 * Shows the playlists saved under the "playlists" preference key as a list, with a now-playing
 * bar, a slide-in navigation menu and an edit mode for deleting entries. onResume reloads mItems
 * through QuickUtils each time the screen comes back, and the inner adapter reads mItems directly,
 * so calling notifyDataSetChanged after any change is what redraws the rows. Edit mode is the
 * single flag mIsEditing, which getView checks to show or hide each row's delete button; the Edit
 * and Done buttons swap places with animations and refresh the list when those animations end.
 * Tapping a row opens PlaylistDetailsActivity with that playlist's playlistId, and deleting writes
 * the whole shortened list back to storage. Menu choices start other screens only after the menu's
 * slide-out animation has finished.
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class PlaylistsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Made visible in onResume only while Globals.mediaPlayer is non-null, and hidden again once
     * the player is gone.
     */
    private NowPlayingView mNowPlayingView;

    private TextView mTitleLabel;
    private View mButtonsBar;
    private TextView mEditButton;
    private TextView mDoneButton;
    private TextView mAddNewButton;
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

    private View mMenuLayout;

    private ListView mListView;

    /**
     * True from an Edit tap until a Done tap; getView reads it on every bind, so the list must be
     * refreshed after it changes before rows show or hide their delete buttons.
     */
    private boolean mIsEditing;

    /**
     * Backing data for the adapter. It starts empty so the adapter can draw before the first
     * onResume, is replaced as a whole in onResume and is changed in place by the delete listener.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlists_activity);

        mNowPlayingView = (NowPlayingView)findViewById(R.id.nowPlayingView);

        mTitleLabel = (TextView)findViewById(R.id.titleLabel);
        mTitleLabel.setTypeface(QuickUtils.getFont(this, "LeagueGothic-Regular.otf"));
        mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

        mButtonsBar = findViewById(R.id.buttonBarLayout);

        mMenuLayout = findViewById(R.id.menuLayout);
        // The menu overlay itself listens for clicks, so a tap on its background reaches the
        // mMenuLayout branch of onClick and closes the menu.
        mMenuLayout.setOnClickListener(this);

        mEditButton = (TextView)findViewById(R.id.editButton);
        mDoneButton = (TextView)findViewById(R.id.doneButton);
        mAddNewButton = (TextView)findViewById(R.id.addNewButton);

        mMenuButton = findViewById(R.id.menuButton);
        mCloseMenuButton = findViewById(R.id.closeMenuButton);

        mAddNewButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
        mAddNewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        mEditButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
        mEditButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        mDoneButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
        mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        mAddNewButton.setOnClickListener(this);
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

        // A single typeface and size are applied to all nine menu entries.
        Typeface font = QuickUtils.getFont(this, "LeagueGothic-Regular.otf");
        final float fontSize = 30;

        mMenuHome.setTypeface(font);
        mMenuPopular.setTypeface(font);
        mMenuTracks.setTypeface(font);
        mMenuVideos.setTypeface(font);
        mMenuMixtapes.setTypeface(font);
        mMenuRadio.setTypeface(font);
        mMenuPlaylists.setTypeface(font);
        mMenuDownloads.setTypeface(font);
        mMenuSettings.setTypeface(font);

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
        // The adapter is attached while mItems is still empty; rows appear once onResume loads the
        // saved playlists.
        mListView.setAdapter(new PlaylistListAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(0);

        // A local variable despite the field-style name; the ad is requested once per creation of
        // the activity.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloading on each resume makes playlists added or renamed in PlaylistDetailsActivity
        // show up on return. Assigning a new list to mItems is enough because the adapter reads
        // the field on every call instead of keeping its own copy.
        mItems = QuickUtils.getSavedJSONArrayList(this, "playlists");
        ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();

        if (Globals.mediaPlayer != null){
            mNowPlayingView.setVisibility(View.VISIBLE);
            mNowPlayingView.loadDetails();
        } else if (mNowPlayingView.getVisibility() == View.VISIBLE){
            mNowPlayingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {

        // Clicks are sorted by comparing the view reference with the stored fields; any view not
        // matched here falls through to the last branch, which handles the menu entries.
        if (v == mEditButton){

            // The flag is set at once, but rows only redraw with delete buttons when the menu
            // button's 500 ms slide-out ends and refreshes the list.
            mIsEditing = true;

            YoYo.with(Techniques.FadeOut)
                    .duration(500)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The fade only lowers the alpha; setting GONE at the end also takes
                            // the bar out of the layout and stops it from receiving taps.
                            mButtonsBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .playOn(mButtonsBar);

            YoYo.with(Techniques.SlideOutLeft)
                    .duration(500)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hiding the menu button while editing stops the menu from opening
                            // until Done is tapped.
                            mMenuButton.setVisibility(View.GONE);
                            ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .playOn(mMenuButton);

            // The Done button must be visible before its slide-in starts, or the animation would
            // play on a view that is not drawn.
            mDoneButton.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInLeft)
                    .duration(500)
                    .playOn(mDoneButton);

        } else if (v == mDoneButton){

            // The flag is cleared at once, but delete buttons disappear only after the Done
            // button's slide-out ends and triggers the refresh.
            mIsEditing = false;

            YoYo.with(Techniques.SlideOutLeft)
                    .duration(500)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mDoneButton.setVisibility(View.GONE);
                            ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .playOn(mDoneButton);

            // The edit branch left this button GONE, so it is shown again before sliding in.
            mMenuButton.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInLeft)
                    .duration(500)
                    .playOn(mMenuButton);

            // The buttons bar was set to GONE when the edit fade finished, so it is made visible
            // before fading back in.
            mButtonsBar.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn)
                    .duration(500)
                    .playOn(mButtonsBar);

        } else if (v == mAddNewButton){

            // Opened without a playlistId extra, unlike the row-tap path in onItemClick.
            Intent intent = new Intent(this, PlaylistDetailsActivity.class);
            startActivity(intent);

        } else if (v == mMenuButton){

            // The menu is made visible first so the 700 ms slide-in has something to show.
            mMenuLayout.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.SlideInLeft)
                    .duration(700)
                    .playOn(mMenuLayout);

        } else if (v == mCloseMenuButton){
            dismissMenuLayout();
        } else if (v == mMenuLayout){
            dismissMenuLayout();
        } else {

            // Only the menu entries should reach this branch. The menu slides out first and the
            // matching screen starts in onAnimationEnd, so navigation begins about 700 ms after
            // the tap; v is final so the listener can compare it there. Choosing the Playlists
            // entry still closes the menu but starts nothing.
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(700)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mMenuLayout.setVisibility(View.GONE);

                            if (v == mMenuHome){
                                Intent intent = new Intent(PlaylistsActivity.this, HomeActivity.class);
                                startActivity(intent);
                            } else if (v == mMenuPopular){
                                Intent intent = new Intent(PlaylistsActivity.this, ViewAllActivity.class);
                                intent.putExtra("titleText", "POPULAR");
                                intent.putExtra("pageType", "popular");
                                startActivity(intent);
                            } else if (v == mMenuTracks){
                                Intent intent = new Intent(PlaylistsActivity.this, ViewAllActivity.class);
                                intent.putExtra("titleText", "TRACKS");
                                intent.putExtra("pageType", "tracks");
                                startActivity(intent);
                            } else if (v == mMenuVideos){
                                Intent intent = new Intent(PlaylistsActivity.this, ViewAllActivity.class);
                                intent.putExtra("titleText", "VIDEOS");
                                intent.putExtra("pageType", "videos");
                                startActivity(intent);
                            } else if (v == mMenuMixtapes){
                                Intent intent = new Intent(PlaylistsActivity.this, ViewAllActivity.class);
                                intent.putExtra("titleText", "MIXTAPES");
                                intent.putExtra("pageType", "mixtapes");
                                startActivity(intent);
                            } else if (v == mMenuRadio){

                                try {
                                    Intent trackIntent = new Intent(PlaylistsActivity.this, TrackActivity.class);

                                    // Outside radio mode Globals.radioUrls is cleared to null; in
                                    // radio mode with an active player the current track's url is
                                    // passed on as sourcePageUrl. If trackDetails has no "url",
                                    // getString throws, the catch prints it and TrackActivity is
                                    // not started.
                                    if (!Globals.isRadio) {
                                        Globals.radioUrls = null;
                                    } else if(Globals.mediaPlayer != null) {
                                        trackIntent.putExtra("sourcePageUrl", Globals.trackDetails.getString("url"));
                                    }

                                    trackIntent.putExtra("titleText", "RADIO");
                                    trackIntent.putExtra("isRadio", true);
                                    startActivity(trackIntent);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                            } else if (v == mMenuPlaylists){
                                // already on this screen
                            } else if (v == mMenuDownloads){
                                Intent downloadsIntent = new Intent(PlaylistsActivity.this, DownloadsActivity.class);
                                startActivity(downloadsIntent);
                            } else if (v == mMenuSettings){
                                Intent settingsIntent = new Intent(PlaylistsActivity.this, SettingsActivity.class);
                                startActivity(settingsIntent);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .playOn(mMenuLayout);
        }
    }

    private void dismissMenuLayout(){

        // Skips the slide-out when the menu is already hidden, so a second close tap does not
        // replay the animation on a GONE view.
        if (mMenuLayout.getVisibility() == View.GONE)
            return;

        YoYo.with(Techniques.SlideOutLeft)
                .duration(700)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only after the slide-out ends, so the menu stays visible for
                        // the whole 700 ms animation.
                        mMenuLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .playOn(mMenuLayout);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        try {
            // The list has no headers, so the clicked position is the index into mItems. A row
            // without a "playlistId" makes getString throw; the exception is printed and no screen
            // opens.
            JSONObject item = mItems.get(position);
            Intent intent = new Intent(this, PlaylistDetailsActivity.class);
            intent.putExtra("playlistId", item.getString("playlistId"));
            startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps no data of its own: each call reads the outer mItems field, so a new list or a removed
     * item shows after notifyDataSetChanged.
     */
    private class PlaylistListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(final int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(final int i) {
            // The id is just the position, so it moves when an earlier item is deleted.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Inflation, the holder lookup, font setup and attaching the shared delete listener
            // happen only when a new row view is created; recycled views reuse the holder from
            // their tag.
            if (view == null){
                view = LayoutInflater.from(PlaylistsActivity.this).inflate(R.layout.playlists_lineitem, null);
                LineItemHolder holder = new LineItemHolder();

                holder.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
                holder.deleteButton = view.findViewById(R.id.deleteButton);
                holder.trackTitle = (TextView)view.findViewById(R.id.trackTitle);
                holder.trackTitle.setTypeface(QuickUtils.getFont(PlaylistsActivity.this, "BebasNeue.otf"));
                holder.trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

                // One listener serves every row; it finds its item through the position tag set on
                // each bind.
                holder.deleteButton.setOnClickListener(mOnDeleteClickListener);

                view.setTag(holder);
            }

            LineItemHolder holder = (LineItemHolder)view.getTag();
            JSONObject item = mItems.get(position);

            // The tag is rewritten on every bind because a recycled view can move to a new
            // position; a view that showed row 2 and is reused for row 7 must delete item 7.
            holder.deleteButton.setTag(position);
            if (mIsEditing){
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }

            // If "title" is missing, getString throws before setText, so a recycled row keeps the
            // title it showed before and the thumbnail step is skipped.
            try {
                holder.trackTitle.setText(item.getString("title"));

                // The stored value is used as a file name inside the app's files directory and
                // loaded with Ion using a center crop; without the key the default playlist icon
                // is set, so in both cases the thumbnail is set again on every bind.
                if (item.has("playlistCoverArtUrl")){

                    File root = getFilesDir();
                    File imageFile = new File(root, item.getString("playlistCoverArtUrl"));

                    Ion.with(PlaylistsActivity.this)
                            .load(imageFile)
                            .withBitmap()
                            .centerCrop()
                            .intoImageView(holder.thumbnail);

                } else {
                    holder.thumbnail.setImageResource(R.drawable.icon_default_playlist);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Caches each row's child views in the row's tag so getView does not search the view tree on
     * every bind.
     */
    static class LineItemHolder {
        private ImageView thumbnail;
        private View deleteButton;
        private TextView trackTitle;
    }

    /**
     * The tag holds the Integer position from the last bind. The item is removed, the whole list
     * is saved again under "playlists", a toast is shown and the list redraws. Example: with three
     * playlists, deleting tag 1 removes the middle one, the former index 2 becomes index 1, and
     * the refresh tags the rows again as 0 and 1.
     */
    private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            try {
                JSONObject item = mItems.get((Integer)v.getTag());
                // remove(Object) takes out the first element equal to the object just fetched at
                // the tagged position.
                mItems.remove(item);

                // Saving the in-memory list right away means the next onResume reload finds the
                // playlist gone.
                QuickUtils.saveJSONArrayList(PlaylistsActivity.this, "playlists", mItems);
                QuickUtils.showToast(PlaylistsActivity.this, "Playlist Deleted");

                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}
