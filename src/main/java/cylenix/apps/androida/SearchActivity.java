/*
 * Searches a remote site by text one results page at a time, and shows the posts found as a
 * two-column list whose cells open a track screen. The search button, the keyboard search action
 * and the prev/next buttons all go through onClick, which sets mCurrentPage and calls loadPage.
 * loadPage requests the page over HTTP, parses the HTML on a worker thread into JSON objects, and
 * swaps them into mItems on the UI thread. ResultsListAdapter then renders mItems in pairs. Row
 * thumbnails are sized from a width that is measured once, when the first results arrive.
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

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
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

public class SearchActivity extends Activity implements View.OnClickListener {
	private NowPlayingView mNowPlayingView;
	private View mPrevButton, mNextButton, mBackButton, mSearchButton;
	private TextView mPageLabel;
	private int mCurrentPage = 1;
	private String mNextPage;
	private String mPrevPage;
	private ListView mListView;
	private View mFooterView;
	/**
	 * Retrofit interface: the page number fills the path and the search text goes in the s query
	 * parameter. Asking for a raw Response lets the caller parse the HTML body itself.
	 */
	public interface SearchService {
		@GET("/page/{page}/")
		void getPage(@Path("page") int page, @Query("s") String searchText, Callback<Response> cb); 
	}
	private boolean mIsLoading;
	private SweetAlertDialog pDialog;
	private EditText mSearchField;
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	/**
	 * Stays -1 until the first results arrive, because the layout's width is only known once it
	 * has been laid out.
	 */
	private int mThumbWidth = -1, mCellHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        mNowPlayingView = (NowPlayingView)findViewById(R.id.nowPlayingView);
        mPrevButton = findViewById(R.id.prevButton);
        mNextButton = findViewById(R.id.nextButton);
        mPageLabel = (TextView)findViewById(R.id.pageLabel);
        mBackButton = findViewById(R.id.backButton);
        mSearchButton = findViewById(R.id.searchButton);
        
        mPageLabel.setTypeface(QuickUtils.getFont(this, "LeagueGothic-Regular.otf"));
        mPageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        
        mSearchField = (EditText)findViewById(R.id.searchField);
        // Lets the keyboard's search key run the same path as tapping the search button.
        mSearchField.setOnEditorActionListener(new OnEditorActionListener() {        
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                onClick(mSearchButton);
	                handled = true;
	            }
	            return handled;
	        }
	    });
        
        mListView = (ListView)findViewById(R.id.listView);
        mListView.setAdapter(new ResultsListAdapter());
        mListView.setVisibility(View.GONE);
        mFooterView = findViewById(R.id.footerView);
        ((ViewGroup)mFooterView.getParent()).removeView(mFooterView);
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(
        	       ViewGroup.LayoutParams.MATCH_PARENT,
                   ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView.addFooterView(mFooterView);
        // Keeps the list hidden but still laid out until the first results are shown.
        mListView.setVisibility(View.INVISIBLE);
        mSearchField.requestFocus();
        
        // Look up the AdView as a resource and load a request.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The now-playing bar is shown and refreshed only while a shared player exists. Otherwise
		// it is hidden on each resume.
		if (Globals.mediaPlayer != null) {
			mNowPlayingView.setVisibility(View.VISIBLE);
			mNowPlayingView.loadDetails();
		}
		else {
			if (mNowPlayingView.getVisibility() == View.VISIBLE) {
				mNowPlayingView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		}
		else if (v == mPrevButton) {
			// Only the page number changes here, and loadPage rebuilds the request from it. Each
			// change costs one request. These buttons are shown only when the last parsed page had
			// the matching navigation link.
			mCurrentPage--;
			loadPage();
		}
		else if (v == mNextButton) {
			mCurrentPage++;
			loadPage();
		}
		else if (v == mSearchButton) {
			// A new search always restarts at page 1.
			mCurrentPage = 1;
			loadPage();
		}
	}
	
	private void loadPage()
	{
		String searchText = mSearchField.getText().toString();
		// An empty query makes no request, so the list and the page label keep their previous
		// content.
		if (searchText.length()==0) {
			QuickUtils.showToast(this, "Enter something to search for");
			return;
		}
		Log.d("DEBUG", "loading " + mCurrentPage + " page for "+ searchText);
		mIsLoading = true;
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.getProgressHelper().setBarColor(Color.parseColor("#5237F9"));
		pDialog.setTitleText("Loading");
		// The progress dialog cannot be dismissed by the user. It closes only in success (after
		// the list updates) or in failure.
		pDialog.setCancelable(false);
		pDialog.show();		
		RestAdapter restAdapter = new RestAdapter.Builder()
		  .setEndpoint("http://www.beatsblog.example")
		  .build();
		SearchService service = restAdapter.create(SearchService.class);
		// Both callbacks dismiss pDialog, so every request that is started ends with the dialog
		// closed.
		service.getPage(mCurrentPage, searchText, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				// The whole body is read into a string in the platform default charset before
				// parsing starts.
				final String responseString = new String(((TypedByteArray)response.getBody()).getBytes());
				Thread t = new Thread() {
					public void run() {
						// the list reads mItems: the results are made here and handed to it on the UI thread
						final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
						try {
							Document doc = Jsoup.parse(responseString);
							Element bodyNode = doc.body();
							
							// A post is any element whose class attribute contains this substring.
							// Each post is turned into an object with url, date, bgUrl and title
							// keys, which the adapter and the click listener read.
							Elements postNodes = bodyNode.getElementsByAttributeValueContaining("class", "rf-overlay rf-post rf-type");
							for (int i=0; i<postNodes.size(); i++) {
								// Each post is parsed in its own try block. A post missing any of
								// the four child elements makes get(0) throw, so only that post is
								// skipped and the rest are kept.
								try {
									Element postNode = postNodes.get(i);
									JSONObject postJson = new JSONObject();

									// url
									String url = postNode.getElementsByAttributeValue("class", "rf-block-a").get(0).attr("href");
									postJson.put("url", url);
									
									// date
									String date = postNode.getElementsByAttributeValue("class", "rf-date").get(0).text();
									postJson.put("date", date);
									
									// background thumbnail url
									String bgUrl = postNode.getElementsByAttributeValue("class", "rf-bg").get(0).attr("src");
									postJson.put("bgUrl", bgUrl);
									
									// title
									String title = postNode.getElementsByAttributeValue("class", "rf-title").get(0).getElementsByAttributeValueContaining("rel", "bookmark").get(0).text();
									postJson.put("title", title);									

									items.add(postJson);
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
							
							// nextPage
							mNextPage = null;
							try {
								Elements navNodes = bodyNode.getElementsByAttributeValue("class", "nav-previous");
								if (navNodes.size()>0){
									Element navNode = navNodes.get(0);
									Element linkNode = navNode.getElementsByTag("a").get(0);
									String href = linkNode.attr("href");
									mNextPage = href;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
														
							// prevPage
							mPrevPage = null;
							try {
								Elements navNodes = bodyNode.getElementsByAttributeValue("class", "nav-next");
								if (navNodes.size()>0){
									Element navNode = navNodes.get(0);
									Element linkNode = navNode.getElementsByTag("a").get(0);
									String href = linkNode.attr("href");
									mPrevPage = href;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}							
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d("DEBUG", "nextPage " + mNextPage + " prevPage " + mPrevPage);
						SearchActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The whole list is replaced, never appended to, so each page
								// shows only its own results.
								mItems = items;
								if (mThumbWidth < 0) {
									// Each thumbnail gets half the layout width minus 15dp, and
									// each cell is that width plus 50dp for the title. For
									// example, a 1080px layout at density 3 gives 540 - 45 = 495px
									// thumbs and 495 + 150 = 645px cells.
									mThumbWidth = (int) (findViewById(R.id.mainLayout).getWidth()/2 - QuickUtils.dipToPixels(SearchActivity.this, 15 ));
									mCellHeight = mThumbWidth + (int) QuickUtils.dipToPixels(SearchActivity.this, 50);
									Log.d("DEBUG", "thumbWidth " + mThumbWidth + " and cellHeight: " + mCellHeight);
								}
								
								if (mNextPage==null) {
									mNextButton.setVisibility(View.INVISIBLE);
								}
								else {
									mNextButton.setVisibility(View.VISIBLE);
								}
								if (mPrevPage == null) {
									mPrevButton.setVisibility(View.INVISIBLE);
								}
								else {
									mPrevButton.setVisibility(View.VISIBLE);
								}
								mPageLabel.setText("Page " + mCurrentPage);
								mListView.setVisibility(View.VISIBLE);
								// addFooterView wraps the adapter in a HeaderViewListAdapter, so
								// the real adapter has to be unwrapped before it can be notified.
								// The catch handles the case where there is no wrapper.
								try {
									((BaseAdapter)((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
								} catch (Exception e) {
									((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
								}
								mListView.setSelection(0);
								pDialog.dismissWithAnimation();
								mIsLoading = false;
							}
						});
					};
				};
				t.start();
			}
			
			@Override
			public void failure(RetrofitError er) {
				Log.d("DEBUG", "getting home page failed! "+ er.toString());
				pDialog.dismissWithAnimation();
				mIsLoading = false;
			}
		});
	}
	
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class LineItemHolder
    {    	
        private View container;
    	private View leftLayout, rightLayout;
    	private TextView leftTitle, rightTitle;
    	private ImageView leftThumb, rightThumb;
    }  
    
	private class ResultsListAdapter extends BaseAdapter 
	{
		// two results per row, rounded up
		@Override
		public int getCount() {
			// Adding 0.5 before truncating rounds up: 5 items give 2.5 + 0.5, so 3 rows, and 4
			// items give 2.5, so 2 rows. An empty list gives 0 rows.
			return (int) ((mItems.size()/2.f)+0.5f);
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Sizing happens only when a row is inflated. It relies on mThumbWidth already being
			// set, which holds because there are no rows until the first results set it.
			if (rowView ==null) {
				LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
				rowView = inflater.inflate(R.layout.viewall_lineitem, null);
				LineItemHolder holder = new LineItemHolder();
				holder.container = rowView.findViewById(R.id.container);
				holder.leftLayout = rowView.findViewById(R.id.leftLayout);
				holder.rightLayout = rowView.findViewById(R.id.rightLayout);
				holder.leftThumb = (ImageView)rowView.findViewById(R.id.leftThumbnail);
				holder.rightThumb = (ImageView)rowView.findViewById(R.id.rightThumbnail);							
				holder.leftTitle = (TextView)rowView.findViewById(R.id.leftTitle);
				holder.rightTitle = (TextView)rowView.findViewById(R.id.rightTitle);							
				
				holder.leftLayout.setOnClickListener(mOnTrackClickListener);
				holder.rightLayout.setOnClickListener(mOnTrackClickListener);
				holder.leftTitle.setTypeface(QuickUtils.getFont(SearchActivity.this, "LeagueGothic-Regular.otf"));
				holder.leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.rightTitle.setTypeface(QuickUtils.getFont(SearchActivity.this, "LeagueGothic-Regular.otf"));
				holder.rightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				
				// adjust size of thumbs
				ViewGroup.LayoutParams params = holder.leftThumb.getLayoutParams();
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

				rowView.setTag(holder);				
			}
			try {
		        LineItemHolder holder = (LineItemHolder)rowView.getTag();
		        // Row n shows items 2n and 2n+1. The tags are reset on every bind, so a recycled
		        // row's click opens the item it currently shows.
		        JSONObject info = mItems.get(position*2);
		        String url = info.getString("bgUrl");
		        Ion.with(SearchActivity.this).load(url).withBitmap().centerCrop().intoImageView(holder.leftThumb);
		        holder.leftTitle.setText(info.getString("title"));
		        holder.leftLayout.setTag(info);
		        if (position*2 + 1 < mItems.size()) {
		        	holder.rightLayout.setVisibility(View.VISIBLE);
		        	final JSONObject info2 = mItems.get(position*2 + 1);
		            url = info2.getString("bgUrl");
		            Ion.with(SearchActivity.this).load(url).withBitmap().centerCrop().intoImageView(holder.rightThumb);
			        holder.rightTitle.setText(info2.getString("title"));
			        holder.rightLayout.setTag(info2);
		        }
		        else {
		        	// INVISIBLE rather than GONE keeps the empty right half's space, so a lone
		        	// last item stays at half width.
		        	holder.rightLayout.setVisibility(View.INVISIBLE);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;
		}
	}	
	
	/**
	 * Reads the JSON object that getView stored in the tapped half's tag. It passes that post's
	 * page url and thumbnail url to TrackActivity.
	 */
	private OnClickListener mOnTrackClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			try {
				JSONObject info = (JSONObject)v.getTag();
				
				Intent intent = new Intent(SearchActivity.this, TrackActivity.class);
				intent.putExtra("sourcePageUrl", info.getString("url"));
				intent.putExtra("thumbnailImageUrl", info.getString("bgUrl"));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
}
