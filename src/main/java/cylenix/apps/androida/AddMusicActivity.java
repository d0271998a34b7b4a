/*
 * Shows the tracks saved under "downloadedTracks" as a list and lets the user toggle tracks in or
 * out of a selection, then hands the selection back to the calling activity. The selection arrives
 * as two JSON strings in the launching intent and is kept as two lists: track objects and their
 * track URLs. The URL list decides membership and row colour. The adapter reads the activity's
 * lists directly, so every change to them is followed by notifyDataSetChanged.
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.content.Intent;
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

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddMusicActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private NowPlayingView mNowPlayingView;
	private ListView mListView;
	private TextView mTitleLabel, mDoneButton;
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	/**
	 * Kept in step with mTrackUrls: same tracks in the same order, newest addition first.
	 */
	private ArrayList<JSONObject> mSelectedTracks = new ArrayList<JSONObject>();
	/**
	 * Membership test for the selection; a track counts as selected when its "trackUrl" is in this
	 * list.
	 */
	private ArrayList<String> mTrackUrls = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addmusic_activity);
		
		mNowPlayingView = (NowPlayingView) findViewById(R.id.nowPlayingView);
		
		mTitleLabel = (TextView) findViewById(R.id.titleLabel);
		mTitleLabel.setTypeface(QuickUtils.getFont(AddMusicActivity.this, "LeagueGothic-Regular.otf"));
		mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		
		mDoneButton = (TextView) findViewById(R.id.doneButton);
		mDoneButton.setTypeface(QuickUtils.getFont(AddMusicActivity.this, "BebasNeue.otf"));
		mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mDoneButton.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(new DownloadsListAdapter());
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
		
		Bundle extras = getIntent().getExtras();
		
		// If extras are absent or either string is not valid JSON, the exception is caught and the
		// selection stays as the empty lists created at construction.
		try {
			mSelectedTracks = QuickUtils.convertToArrayList(new JSONArray(extras.getString("tracks")));
			mTrackUrls = QuickUtils.convertToArrayListWithStrings(new JSONArray(extras.getString("trackUrls")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloaded on every resume, so the list reflects downloads saved while this screen was in
		// the background.
		mItems = QuickUtils.getSavedJSONArrayList(this, "downloadedTracks");
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		
		
		// The now-playing bar is shown whenever a player exists and hidden otherwise.
		if (Globals.mediaPlayer != null) {
			mNowPlayingView.setVisibility(View.VISIBLE);
			mNowPlayingView.loadDetails();
		} else if (mNowPlayingView.getVisibility() == View.VISIBLE) {
			mNowPlayingView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mDoneButton) {
			Intent intent = new Intent();
			// Returns the selection under the same two keys it arrived with, so the caller can
			// parse it the same way.
			intent.putExtra("tracks", QuickUtils.convertToJSONArray(mSelectedTracks).toString());
			intent.putExtra("trackUrls", QuickUtils.convertToJSONArrayWithStrings(mTrackUrls).toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject track = mItems.get(position);
		
		try {
			String trackUrl = track.getString("trackUrl");
			
			// Toggle the tapped track in or out of the selection
			if (mTrackUrls.contains(trackUrl)) {
				// Removes only the first object with a matching URL, so one tap undoes one earlier
				// addition.
				for (int i = 0; i < mSelectedTracks.size(); i++) {
					if (mSelectedTracks.get(i).getString("trackUrl").equals(trackUrl)) {
						mSelectedTracks.remove(i);
						break;
					}
				}
				
				mTrackUrls.remove(trackUrl);
			} else {
				// Both lists get the new entry at index 0, keeping them aligned; for example URLs
				// [b] plus a tap on a gives [a, b], and a later tap on b gives [a].
				mSelectedTracks.add(0, track);
				mTrackUrls.add(0, trackUrl);
			}
			
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private class DownloadsListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			LineItemHolder holder;
			
			// Fonts and sizes are applied only when a row is first inflated; recycled rows keep
			// them and take their holder from the tag.
			if (view == null) {
				view = LayoutInflater.from(AddMusicActivity.this).inflate(R.layout.addmusic_lineitem, null);

				holder = new LineItemHolder();
				holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				holder.addButton = view.findViewById(R.id.addButton);
				
				holder.trackTitle = (AutoResizeTextView) view.findViewById(R.id.trackTitle);
				holder.trackTitle.setTypeface(QuickUtils.getFont(AddMusicActivity.this, "BebasNeue.otf"));
				holder.trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				holder.trackTitle.setMaxTextSize(24);
				
				holder.artist = (TextView) view.findViewById(R.id.artist);
				holder.artist.setTypeface(QuickUtils.getFont(AddMusicActivity.this, "BebasNeue.otf"));
				holder.artist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				view.setTag(holder);
			} else {
				holder = (LineItemHolder) view.getTag();
			}
			
			JSONObject track = mItems.get(position);
			
			// If any key is missing, the exception stops the update partway, and later fields keep
			// whatever a recycled row last showed.
			try {
				String trackUrl = track.getString("trackUrl");
				
				// One background colour marks tracks already in the selection and another marks
				// tracks that can still be added.
				if (mTrackUrls.contains(trackUrl)) {
					holder.addButton.setBackgroundColor(0xFFA8A8A8);
				} else {
					holder.addButton.setBackgroundColor(0xFF39B54A);
				} 
				
				holder.trackTitle.setText(track.getString("trackTitle"));
				holder.artist.setText(track.getString("artist"));
				
				File dir = getFilesDir();
				// "savedCoverArtUrl" is used as a file name relative to the app's private files
				// directory, not as a web address.
				File imageFile = new File(dir, track.getString("savedCoverArtUrl"));
				
				Ion.with(AddMusicActivity.this)
				   .load(imageFile)
				   .withBitmap()
				   .centerCrop()
				   .intoImageView(holder.thumbnail);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return(view);
		}
	}
	
	/**
	 * Caches a row's child views so getView does not search for them again on each reuse.
	 */
	static class LineItemHolder {
		private ImageView thumbnail;
		private AutoResizeTextView trackTitle;
		private TextView artist;
		private View addButton;
	}
}
