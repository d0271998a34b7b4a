/*
 * Shows a paged, two-column grid of posts scraped from a website, with controls to move between
 * pages. onCreate wires the views and calls loadPage, which shows a modal progress dialog and
 * requests "/{type}/page/{page}" through Retrofit. The HTML is parsed on a background thread into
 * JSONObjects, then on the UI thread swapped into mItems, the paging controls are updated and the
 * adapter is refreshed. ResultsListAdapter lays mItems out two per row, and tapping a cell opens
 * TrackActivity for that post. The prev/next buttons and the page picker set mCurrentPage before
 * each loadPage call, while the parse step sets mNumberOfPages.
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.mime.TypedByteArray;

/**
 * Acts as the click listener for the back, prev and next buttons and the page label; grid cells
 * use mOnTrackClickListener instead.
 */
public class ViewAllActivity extends Activity implements OnClickListener {

    /**
     * Sent as the {type} path segment of every request; taken from the "pageType" intent extra.
     */
    private String mPageType;
    /**
     * mCurrentPage is 1-based. mNumberOfPages stays 0 until the first page is parsed, so the page
     * picker lists no entries before then.
     */
    private int mCurrentPage = 1, mNumberOfPages;
    /**
     * Replaced as a whole on the UI thread after each load and never filled in place, so the
     * adapter only ever sees a complete page.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
    private ListView mListView;
    private View mFooterView;
    private View mBackButton, mPrevButton, mNextButton;
    private boolean mIsLoading;
    private TextView mTitleLabel, mPageLabel;
    /**
     * A value of -1 means the cell sizes have not been measured yet; both are computed once, on
     * the first successful load.
     */
    private int mThumbWidth = -1, mCellHeight;
    /**
     * Each loadPage call creates a new dialog and overwrites this field, and the callbacks dismiss
     * whichever dialog the field holds at that time.
     */
    private SweetAlertDialog pDialog;
    private NowPlayingView mNowPlayingView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewall_activity);
        mNowPlayingView = (NowPlayingView)findViewById(R.id.nowPlayingView);
        mTitleLabel = (TextView)findViewById(R.id.titleLabel);
        mTitleLabel.setTypeface(QuickUtils.getFont(ViewAllActivity.this, "LeagueGothic-Regular.otf"));
        mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        mPrevButton = findViewById(R.id.prevButton);
        mNextButton = findViewById(R.id.nextButton);
        mPageLabel = (TextView)findViewById(R.id.pageLabel);
        mBackButton = findViewById(R.id.backButton);
        mPageLabel.setTypeface(QuickUtils.getFont(ViewAllActivity.this, "LeagueGothic-Regular.otf"));
        mPageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPageLabel.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mListView = (ListView)findViewById(R.id.listView);
        // Hidden until the first page of results arrives.
        mListView.setVisibility(View.GONE);
        mFooterView = findViewById(R.id.footerView);
        // Move the footer out of the layout and into the list
        ((ViewGroup)mFooterView.getParent()).removeView(mFooterView);
        // A ListView child needs AbsListView.LayoutParams; the params from its old parent would
        // not fit once it becomes a list footer.
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Once a footer is added, getAdapter returns a HeaderViewListAdapter that wraps
        // ResultsListAdapter, which the refresh step after loading relies on.
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(new ResultsListAdapter());

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // The extras are assumed to be present. titleText is optional, but pageType is needed to
        // build the request path.
        Bundle extras = getIntent().getExtras();
        if(extras.getString("titleText") != null) {
            mTitleLabel.setText(extras.getString("titleText"));
        }
        mPageType = extras.getString("pageType");
        loadPage();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // While a player exists, the now-playing bar is shown and refreshed on every resume;
        // otherwise it is hidden.
        if(Globals.mediaPlayer != null) {
            mNowPlayingView.setVisibility(View.VISIBLE);
            mNowPlayingView.loadDetails();
        } else {
            if(mNowPlayingView.getVisibility() == View.VISIBLE) {
                mNowPlayingView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if(v == mBackButton) {
            finish();
        } else if(v == mPrevButton) {
            // Prev and next only shift the page and reload. After loading, prev is hidden on page
            // 1 and next on the last page, which keeps the page number in range.
            mCurrentPage--;
            loadPage();
        } else if(v == mNextButton) {
            mCurrentPage++;
            loadPage();
        } else if(v == mPageLabel) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
            // Adds one entry per page, "Page 1" through "Page N".
            for(int i = 1; i <= mNumberOfPages; i++) {
                arrayAdapter.add("Page " + i);
            }

            builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list index is 0-based, so tapping the third entry (which = 2) loads page
                    // 3.
                    mCurrentPage = which + 1;
                    loadPage();
                }
            });
            builderSingle.show();
        }
    }
    
    private void loadPage() {
        Log.d("DEBUG", "loadingPage for " + mPageType + " and page " + mCurrentPage);
        mIsLoading = true;
        pDialog = new SweetAlertDialog(ViewAllActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#5237F9"));
        pDialog.setTitleText("Loading");
        // Not cancelable, so paging controls can't be used while a request is in flight.
        pDialog.setCancelable(false);
        pDialog.show();
        RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint("http://www.music-site.example")
        .build();

        ViewAllService service = restAdapter.create(ViewAllService.class);


        // Retrofit 1 delivers callbacks on the main thread. Because the callback type is Response
        // itself, both arguments of success carry the raw response.
        service.getPage(mPageType, mCurrentPage, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {
                // The body bytes are decoded with the platform default charset.
                final String responseString = new String(((TypedByteArray)response.getBody()).getBytes());
                // Parse the HTML off the UI thread
                new Thread() {
                    public void run() {
                        // the list reads mItems: the page is made here and handed to it on the UI thread
                        final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
                        try {
                            Document doc = Jsoup.parse(responseString);
                            Element bodyNode = doc.body();
                            // Each post is an element whose class attribute contains this
                            // substring; its url, date, image and title are read from child
                            // elements.
                            Elements nodes = bodyNode.getElementsByAttributeValueContaining("class", "rf-overlay rf-post rf-type");
                            for(int j = 0; j < nodes.size(); j++) {
                                // A post missing any expected child makes get(0) throw, so only
                                // that post is skipped and the rest of the page is kept.
                                try {
                                    Element node = nodes.get(j);
                                    JSONObject details = new JSONObject();
                                    Element block = node.getElementsByAttributeValue("class", "rf-block-a").get(0);
                                    String url = block.attr("href");
                                    details.put("url", url);
                                    String date = node.getElementsByAttributeValue("class", "rf-date").get(0).text();
                                    details.put("date", date);
                                    block = node.getElementsByAttributeValue("class", "rf-bg").get(0);
                                    String bgUrl = block.attr("src");
                                    details.put("bgUrl", bgUrl);
                                    block = node.getElementsByAttributeValue("class", "rf-title").get(0);
                                    // The title is the text of the link whose rel contains
                                    // "bookmark" inside the title block.
                                    String title = block.getElementsByAttributeValueContaining("rel", "bookmark").get(0).text();
                                    details.put("title", title);
                                    items.add(details);
                                } catch(Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                            // The page count is the text of the last class="page" element in the
                            // first wp-paginate block; for links 1, 2, 3 … 12 it is 12. If that
                            // text isn't numeric, parseInt throws into the outer catch, the count
                            // stays 1 and the posts already parsed are kept.
                            Elements pageNodes = bodyNode.getElementsByAttributeValue("class", "wp-paginate");
                            // Written on this background thread and read by the UI-thread runnable
                            // queued below.
                            mNumberOfPages = 1;
                            if(pageNodes.size() > 0) {
                                Element pageNode = pageNodes.get(0);
                                Elements pagesLists = pageNode.getElementsByAttributeValue("class", "page");
                                if(pagesLists.size() > 0) {
                                    Element node = pagesLists.last();
                                    mNumberOfPages = Integer.parseInt(node.text());
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        // View changes and the swap of mItems must happen on the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mItems = items;
                                if(mThumbWidth < 0) {		
                                    // Measured here because the layout already has a width by the
                                    // time a response arrives. For example, with a 1080 px layout,
                                    // dipToPixels(15) = 45 and dipToPixels(50) = 150, the thumb is
                                    // 540 - 45 = 495 px and the cell is 495 + 150 = 645 px.
                                    mThumbWidth = (int)(findViewById(R.id.mainLayout).getWidth() / 2 - QuickUtils.dipToPixels(ViewAllActivity.this, 15));
                                    mCellHeight = mThumbWidth + (int)QuickUtils.dipToPixels(ViewAllActivity.this, 50);
                                    Log.d("DEBUG", "thumbWidth " + mThumbWidth + " and cellHeight: " + mCellHeight);
                                }
                                // With a single page, the paging footer is removed from the list.
                                if(mNumberOfPages <= 1) {
                                    mListView.removeFooterView(mFooterView);
                                }
                                // Next is hidden on the last page and prev on page 1.
                                if(mCurrentPage == mNumberOfPages) {
                                    mNextButton.setVisibility(View.INVISIBLE);
                                } else {
                                    mNextButton.setVisibility(View.VISIBLE);
                                }
                                if(mCurrentPage == 1) {
                                    mPrevButton.setVisibility(View.INVISIBLE);
                                } else {
                                    mPrevButton.setVisibility(View.VISIBLE);
                                }
                                mPageLabel.setText("Page " + mCurrentPage + " of " + mNumberOfPages);
                                mListView.setVisibility(View.VISIBLE);
                                // While the footer is attached, getAdapter returns the
                                // HeaderViewListAdapter wrapper. After the footer is removed, the
                                // cast can fail, and the catch notifies the adapter directly.
                                try {
                                    ((BaseAdapter)((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                                } catch(Exception e) {
                                    ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
                                }
                                // Scrolls back to the top so a new page starts at its first row.
                                mListView.setSelection(0);
                                pDialog.dismissWithAnimation();
                                mIsLoading = false;
                            }
                        });
                    }
                }.start();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("DEBUG", "getting home page failed! " + error.toString());
                // On failure, only the dialog is dismissed. The list keeps the previous items,
                // while mCurrentPage keeps the value prev/next already gave it.
                pDialog.dismissWithAnimation();
                mIsLoading = false;
            }

        });
    }
    
    /**
     * Paths are relative to the endpoint, so type "x" and page 2 request "/x/page/2".
     */
    public interface ViewAllService {
		@GET("/{type}/page/{page}")
		void getPage(@Path("type") String pageType, @Path("page") int page, Callback<Response> callback);
	}
    
    /**
     * Cached in each row's tag so that recycled rows skip the findViewById lookups.
     */
    static class LineItemHolder {
        private View container, leftLayout, rightLayout;
        private ImageView leftThumb, rightThumb;
        private TextView leftTitle, rightTitle;
    }
    
    private class ResultsListAdapter extends BaseAdapter {
        
        // Two items per row
        public int getCount() {
            // Rounds up to two items per row: 5 items give 2.5 + 0.5 = 3 rows, and 4 items give
            // 2.5, truncated to 2 rows.
            return (int)(mItems.size() / 2f + 0.5f);
        }
        
        public Object getItem(int position) {
            return mItems.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null) {
                // Fonts, text sizes, click listeners and cell sizes are set only when a row is
                // first inflated; recycled rows keep them.
                view = LayoutInflater.from(ViewAllActivity.this).inflate(R.layout.viewall_lineitem, null);
                LineItemHolder holder = new LineItemHolder();
                holder.container = view.findViewById(R.id.container);
                holder.leftLayout = view.findViewById(R.id.leftLayout);
                holder.rightLayout = view.findViewById(R.id.rightLayout);
                holder.leftThumb = (ImageView)view.findViewById(R.id.leftThumbnail);
                holder.rightThumb = (ImageView)view.findViewById(R.id.rightThumbnail);
                holder.leftTitle = (TextView)view.findViewById(R.id.leftTitle);
                holder.rightTitle = (TextView)view.findViewById(R.id.rightTitle);
                holder.leftLayout.setOnClickListener(mOnTrackClickListener);
                holder.rightLayout.setOnClickListener(mOnTrackClickListener);
                holder.leftTitle.setTypeface(QuickUtils.getFont(ViewAllActivity.this, "LeagueGothic-Regular.otf"));
                holder.leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                holder.rightTitle.setTypeface(QuickUtils.getFont(ViewAllActivity.this, "LeagueGothic-Regular.otf"));
                holder.rightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                ViewGroup.LayoutParams params = holder.leftThumb.getLayoutParams();
                // Thumbnails are square at mThumbWidth, and the whole row is mCellHeight tall.
                params.width = mThumbWidth;
                params.height = mThumbWidth;
                holder.leftThumb.setLayoutParams(params);
                params = holder.rightThumb.getLayoutParams();
                params.width = mThumbWidth;
                params.height = mThumbWidth;
                holder.rightThumb.setLayoutParams(params);
                params = holder.container.getLayoutParams();
                params.height = mCellHeight;
                holder.container.setLayoutParams(params);
                view.setTag(holder);
            }
            try {
                LineItemHolder holder = (LineItemHolder)view.getTag();
                // Row p shows items 2p and 2p+1, so row 2 shows items 4 and 5.
                JSONObject details = mItems.get(position * 2);
                String imageUrl = details.getString("bgUrl");
                Ion.with(ViewAllActivity.this).load(imageUrl).withBitmap().centerCrop().intoImageView(holder.leftThumb);
                holder.leftTitle.setText(details.getString("title"));
                // The JSONObject is stored on the cell so mOnTrackClickListener can read it back
                // on tap.
                holder.leftLayout.setTag(details);
                if((position * 2) + 1 < mItems.size()) {
                    // A recycled row may have had its right cell hidden, so it is made visible
                    // again here.
                    holder.rightLayout.setVisibility(View.VISIBLE);
                    details = mItems.get((position * 2) + 1);
                    imageUrl = details.getString("bgUrl");
                    Ion.with(ViewAllActivity.this).load(imageUrl).withBitmap().centerCrop().intoImageView(holder.rightThumb);
                    holder.rightTitle.setText(details.getString("title"));
                    holder.rightLayout.setTag(details);
                } else {
                    // With an odd item count, the last row's right cell is hidden. INVISIBLE keeps
                    // its space, so the left cell keeps its position.
                    holder.rightLayout.setVisibility(View.INVISIBLE);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return view;
        }

    }
    
    /**
     * Reads the JSONObject that getView tagged on the tapped cell and passes its url and bgUrl,
     * plus this screen's title, to TrackActivity.
     */
    private OnClickListener mOnTrackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject track = (JSONObject)v.getTag();
                Intent intent = new Intent(ViewAllActivity.this, TrackActivity.class);
                intent.putExtra("sourcePageUrl", track.getString("url"));
                intent.putExtra("thumbnailImageUrl", track.getString("bgUrl"));
                intent.putExtra("titleText", mTitleLabel.getText().toString());
                startActivity(intent);
            } catch(Exception e) {
                // A cell without a tag, or a post missing a key, is logged and no screen opens.
                e.printStackTrace();
            }
        }
    };

}
