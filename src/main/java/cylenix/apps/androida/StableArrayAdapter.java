/*
 * Backs the playlist rows. Its list is mTracks, which DynamicListView reorders in place, so each
 * row's id belongs to the track object rather than its position. Ids are handed out lazily from a
 * counter and kept in an identity map, which lets the ListView follow a row across moves. getView
 * fills each row with title, artist and saved cover art, shows a delete button while editing and a
 * play/pause icon only on the track now playing.
 */
package cylenix.apps.androida;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.json.JSONObject;

// The tracks of a playlist, each with an id that stays with it while the rows are dragged around.
public class StableArrayAdapter extends ArrayAdapter<JSONObject> {
	
	/**
	 * The list given to the constructor, also handed to ArrayAdapter; edits show once
	 * notifyDataSetChanged runs.
	 */
	public ArrayList<JSONObject> mTracks;
	/**
	 * Read in getView, so a change shows on the next bind of each row.
	 */
	public boolean mIsEditing;
	public View.OnClickListener onPausePlayClickListener;
	public View.OnClickListener mOnDeleteClickListener;
	
	private int mLayout;
	private int mNextId;
	/**
	 * Keyed by identity: two tracks with equal contents still get different ids, and a track keeps
	 * its id wherever it moves.
	 */
	private IdentityHashMap<JSONObject, Integer> mIdMap = new IdentityHashMap<JSONObject, Integer>();
	
	public StableArrayAdapter(Context context, int layout, ArrayList<JSONObject> tracks) {
		super(context, layout, tracks);
		mLayout = layout;
		mTracks = tracks;
	}
	
	public void replaceObjects(ArrayList<JSONObject> tracks) {
		mTracks.clear();
		mTracks.addAll(tracks);
		notifyDataSetChanged();
	}
	
	public void removeObject(JSONObject track) {
		mTracks.remove(track);
		// The id goes too, so the map doesn't keep removed tracks.
		mIdMap.remove(track);
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		JSONObject track = mTracks.get(position);
		// The first request for a track assigns the next number: tracks at positions 0, 1, 2 asked
		// for in that order get 0, 1, 2 and keep them after a drag.
		if (!mIdMap.containsKey(track)) {
			mIdMap.put(track, mNextId++);
		}
		return mIdMap.get(track);
	}
	
	@Override
	public boolean hasStableIds() {
		// Tells the ListView the ids follow the objects, not the positions.
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LineItemHolder holder;
		
		// Only a freshly inflated row gets fonts and the two click listeners, so both listeners
		// must be set before the list builds rows; recycled rows keep what they got.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(mLayout, null);
			
			holder = new LineItemHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			holder.deleteButton = view.findViewById(R.id.deleteButton);
			holder.playPauseIcon = (ImageView) view.findViewById(R.id.playPauseIcon);
			holder.trackTitle = (TextView) view.findViewById(R.id.trackTitle);
			holder.trackTitle.setTypeface(QuickUtils.getFont(getContext(), "BebasNeue.otf"));
			holder.trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.artist = (TextView) view.findViewById(R.id.artist);
			holder.artist.setTypeface(QuickUtils.getFont(getContext(), "BebasNeue.otf"));
			holder.artist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			
			holder.deleteButton.setOnClickListener(mOnDeleteClickListener);
			holder.playPauseIcon.setOnClickListener(onPausePlayClickListener);
			
			view.setTag(holder);
		} else {
			holder = (LineItemHolder) view.getTag();
		}
		
		JSONObject track = mTracks.get(position);
		
		// The tag carries the row's current position for the delete listener; it is reset on every
		// bind because rows are recycled.
		holder.deleteButton.setTag(position);
		holder.deleteButton.setVisibility(mIsEditing ? View.VISIBLE : View.GONE);
		
		// only the track now playing shows its play/pause icon
		if (Globals.mediaPlayer != null && Globals.isSameTrack(track)) {
			holder.playPauseIcon.setVisibility(View.VISIBLE);
			holder.playPauseIcon.setImageResource(Globals.isPlaying ? R.drawable.icon_np_pause : R.drawable.icon_np_play);
		} else {
			holder.playPauseIcon.setVisibility(View.GONE);
		}
		
		try {
			// getString throws on a missing key, which skips the rest of this block; the exception
			// is printed and the row is still returned.
			holder.trackTitle.setText(track.getString("trackTitle"));
			holder.artist.setText(track.getString("artist"));
			
			// savedCoverArtUrl holds a file name inside the app's files directory, as a download
			// writes it.
			File imageFile = new File(getContext().getFilesDir(), track.getString("savedCoverArtUrl"));
			Ion.with(getContext())
			.load(imageFile)
			.withBitmap()
			.centerCrop()
			.intoImageView(holder.thumbnail);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	static class LineItemHolder {
		private ImageView thumbnail;
		private ImageView playPauseIcon;
		private View deleteButton;
		private TextView trackTitle;
		private TextView artist;
	}
}
