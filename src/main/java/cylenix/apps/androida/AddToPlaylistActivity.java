package cylenix.apps.androida;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONObject;

/**
 * Lists saved playlists. Tapping one puts the track passed as "trackDetails" at the front of it,
 * saves every playlist and closes.
 */
public class AddToPlaylistActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView mListView;
	private TextView mTitleLabel;
	private View mBackButton;
	private NowPlayingView mNowPlayingView;
	private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
	private JSONObject mTrack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtoplaylists_activity);
		
		mNowPlayingView = (NowPlayingView) findViewById(R.id.nowPlayingView);
		
		mTitleLabel = (TextView) findViewById(R.id.titleLabel);
		mTitleLabel.setTypeface(QuickUtils.getFont(AddToPlaylistActivity.this, "LeagueGothic-Regular.otf"));
		mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		
		mBackButton = findViewById(R.id.backButton);
		mBackButton.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(new PlaylistListAdapter());
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
		
		try {
			Bundle extras = getIntent().getExtras();
			// If the extra is missing or does not parse, mTrack stays null. A later tap then
			// throws inside onItemClick, is caught, and nothing is saved.
			mTrack = new JSONObject(extras.getString("trackDetails"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloaded on each resume so playlists created or edited elsewhere appear.
		mItems = QuickUtils.getSavedJSONArrayList(this, "playlists");
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		
		if (Globals.mediaPlayer != null) {
			mNowPlayingView.setVisibility(View.VISIBLE);
			mNowPlayingView.loadDetails();
		} else if (mNowPlayingView.getVisibility() == View.VISIBLE) {
			mNowPlayingView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			JSONObject playlist = mItems.get(position);
			ArrayList<JSONObject> tracks = QuickUtils.convertToArrayList(playlist.getJSONArray("tracks"));
			ArrayList<String> trackUrls = QuickUtils.convertToArrayListWithStrings(playlist.getJSONArray("trackUrls"));
			// The first track added supplies the playlist's cover art
			if (!playlist.has("playlistCoverArtUrl"))
				playlist.put("playlistCoverArtUrl", mTrack.getString("savedCoverArtUrl"));
			
			// Prepending to both tracks and trackUrls keeps the two parallel arrays aligned by
			// index.
			tracks.add(0, mTrack);
			trackUrls.add(0, mTrack.getString("trackUrl"));
			
			// playlist is the same object held in mItems, so these puts change the list saved
			// below.
			playlist.put("tracks", QuickUtils.convertToJSONArray(tracks));
			playlist.put("trackUrls", QuickUtils.convertToJSONArrayWithStrings(trackUrls));
			Log.d("DEBUG", "playlist: " + playlist.toString());
			
			// The whole playlists list is rewritten, not just the edited entry.
			QuickUtils.saveJSONArrayList(this, "playlists", mItems);
			
			QuickUtils.showToast(this, "Track Added");
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private class PlaylistListAdapter extends BaseAdapter {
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
			
			if (view == null) {
				view = LayoutInflater.from(AddToPlaylistActivity.this).inflate(R.layout.playlists_lineitem, null);

				holder = new LineItemHolder();
				holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				
				holder.deleteButton = view.findViewById(R.id.deleteButton);
				
				holder.trackTitle = (TextView) view.findViewById(R.id.trackTitle);
				holder.trackTitle.setTypeface(QuickUtils.getFont(AddToPlaylistActivity.this, "BebasNeue.otf"));
				holder.trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

				view.setTag(holder);
			} else {
				holder = (LineItemHolder) view.getTag();
			}
			
			JSONObject track = mItems.get(position);
			// Rows here are only for choosing a playlist. The delete button is hidden on every
			// bind because recycled rows may come from any position.
			holder.deleteButton.setVisibility(View.GONE);

			try {
				holder.trackTitle.setText(track.getString("title"));
				
				// The else branch resets the image so a recycled row does not keep another
				// playlist's cover.
				if (track.has("playlistCoverArtUrl")) {
					File dir = getFilesDir();
					File imageFile = new File(dir, track.getString("playlistCoverArtUrl"));
					
					Ion.with(AddToPlaylistActivity.this)
					   .load(imageFile)
					   .withBitmap()
					   .centerCrop()
					   .intoImageView(holder.thumbnail);
				} else {
					holder.thumbnail.setImageResource(R.drawable.icon_default_playlist);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return(view);
		}
	}
	
	static class LineItemHolder {
		private ImageView thumbnail;
		private TextView trackTitle;
		private View deleteButton;
	}
}
