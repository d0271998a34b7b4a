/*
 * Shows one saved playlist and lets the user rename it, add, remove and reorder tracks, and start
 * playback in order or shuffled. onCreate builds the views and chooses edit or normal mode from
 * the "playlistId" extra. onResume reloads that playlist from the saved "playlists" list, except
 * right after AddMusicActivity returns. Done writes mPlaylistDetails back into the saved list,
 * while Cancel restores the working track list from it. Starting playback writes the queue
 * (tracks, index order, position, shuffle flag, playlist id) into Globals before opening
 * TrackActivity, and the now-playing bar reads the shared player state from Globals.
 */
package cylenix.apps.androida;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PlaylistDetailsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, NowPlayingView.TrackChangedListener {
	private TextView mTitleLabel, mEditButton, mDoneButton, mCancelButton, mAddMusicLabel;
	private TextView mPlaylistTitleLabel, mPlaylistTitle, mNumberOfSongs, mShuffleButton;
	private View mBackButton, mCameraButton, mAddMusicButton;
	private ImageView mCoverArtImageView, mShuffleIcon;
	
	private boolean mIsLoading;
	private View mDetailsLayout; // this is the layout when NOT editing
	private EditText mTitleField;
	
	private NowPlayingView mNowPlayingView;
	
	/**
	 * Holds "title", "tracks", "trackUrls", "playlistId" and optionally "playlistCoverArtUrl"; it
	 * is the last saved snapshot that Done writes and Cancel restores from.
	 */
	private JSONObject mPlaylistDetails;
	/**
	 * Null means the playlist has never been saved; it comes from the intent extra or is generated
	 * on the first successful Done.
	 */
	private String mPlaylistId;
	private DynamicListView mListView;
	private StableArrayAdapter mArrayAdapter;
	private SweetAlertDialog pDialog;
	/**
	 * Working list of URL strings kept beside the adapter's tracks under "trackUrls"; deleting a
	 * track removes its "trackUrl" value from here too.
	 */
	private ArrayList<String> mTrackUrls = new ArrayList<String>();
	
	/**
	 * Set before launching AddMusicActivity so the next onResume does not overwrite, with saved
	 * data, the edited list that onActivityResult delivered; Android calls onActivityResult before
	 * onResume.
	 */
	private boolean mAddingNew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlistdetails_activity);
		
		mNowPlayingView = (NowPlayingView) findViewById(R.id.nowPlayingView);
		
		mTitleLabel = (TextView) findViewById(R.id.titleLabel);
		mTitleLabel.setTypeface(QuickUtils.getFont(this, "LeagueGothic-Regular.otf"));
		mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36.0F);
		
		mEditButton = (TextView) findViewById(R.id.editButton);
		mDoneButton = (TextView) findViewById(R.id.doneButton);
		mCancelButton = (TextView) findViewById(R.id.cancelButton);
		mAddMusicLabel = (TextView) findViewById(R.id.addMusicLabel);
		
		mPlaylistTitleLabel = (TextView) findViewById(R.id.playlistTitleLabel);
		mPlaylistTitle = (TextView) findViewById(R.id.playlistTitle);
		mNumberOfSongs = (TextView) findViewById(R.id.numSongs);
		mShuffleButton = (TextView) findViewById(R.id.shuffleButton);
		mBackButton = findViewById(R.id.backButton);
		
		mCameraButton = findViewById(R.id.cameraButton);
		mAddMusicButton = findViewById(R.id.addMusicButton);
		mShuffleIcon = (ImageView) findViewById(R.id.shuffleIcon);
		
		mDetailsLayout = findViewById(R.id.detailsLayout);
		mTitleField = (EditText) findViewById(R.id.playlistTitleField);
				
		mCoverArtImageView = (ImageView) findViewById(R.id.coverArtImageView);
		
		mCancelButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mCancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
		mDoneButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
		
		mShuffleButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mShuffleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
		mEditButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mEditButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
		mPlaylistTitle.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mPlaylistTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
		mNumberOfSongs.setTypeface(QuickUtils.getFont(this, "BebasNeue Book.ttf"));
		mNumberOfSongs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);

		mPlaylistTitleLabel.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mPlaylistTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
		
		mTitleField.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mTitleField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
		mAddMusicLabel.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mAddMusicLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
		
		mEditButton.setOnClickListener(this);
		mDoneButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mShuffleButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mCameraButton.setOnClickListener(this);
		mAddMusicButton.setOnClickListener(this);
		mShuffleIcon.setOnClickListener(this);
		
		// The adapter starts empty; for an existing playlist its tracks are filled in by onResume.
		mArrayAdapter = new StableArrayAdapter(this, R.layout.playlisttrack_lineitem, new ArrayList<JSONObject>());
		// The row play/pause and delete buttons call back into the two listeners defined at the
		// end of this class.
		mArrayAdapter.onPausePlayClickListener = mOnPausePlayClickListener;
		mArrayAdapter.mOnDeleteClickListener = mOnDeleteClickListener;
		mListView = (DynamicListView) findViewById(R.id.listView);
		mListView.setAdapter(mArrayAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
		
		// check if we already have the item
	    Bundle extras = getIntent().getExtras();
		// Without extras, mPlaylistId stays null and the screen is treated as a new playlist.
		if (extras != null) {
		    mPlaylistId = extras.getString("playlistId");
		}
		
		if (mPlaylistId == null) {
			mNumberOfSongs.setText("0 SONGS");
			
			// A new playlist still needs a details object with the same keys as a saved one,
			// because Done calls put on it; both arrays start empty.
			mPlaylistDetails = new JSONObject();
			try {
				mPlaylistDetails.put("tracks", QuickUtils.convertToJSONArray(mArrayAdapter.mTracks));
				mPlaylistDetails.put("trackUrls", QuickUtils.convertToJSONArrayWithStrings(mTrackUrls));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// load from drawable assets
			mCoverArtImageView.setImageResource(R.drawable.icon_default_playlist);
			
			// start with album editing view
			layoutEditing(false);
		} else {
			// start with album normal view
			layoutNormal(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("DEBUG", "playlistdetails onresume");
		
		// Reloading is skipped for new playlists and right after adding music, so the unsaved
		// working list is kept.
		if (mPlaylistId != null && !mAddingNew) {
			ArrayList<JSONObject> playlists = QuickUtils.getSavedJSONArrayList(this, "playlists");
			
			// The loop does not break, so if several entries share the id, the last match is the
			// one shown.
			for (JSONObject playlist : playlists) {
				try {
					if (playlist.getString("playlistId").equals(mPlaylistId)) {
						mPlaylistDetails = playlist;
						mArrayAdapter.replaceObjects(QuickUtils.convertToArrayList(playlist.getJSONArray("tracks")));
						
						ArrayList<JSONObject> tracks = mArrayAdapter.mTracks;
						for (JSONObject object : tracks) {
							// Every loaded track is flagged as a playlist track before it can be
							// handed to the player.
							object.put("isPlaylistTrack", true);
						}
						mTrackUrls = QuickUtils.convertToArrayListWithStrings(playlist.getJSONArray("trackUrls"));
						mPlaylistTitle.setText(playlist.getString("title"));
						mTitleField.setText(playlist.getString("title"));
						// For example, three loaded tracks give "3 SONGS".
						mNumberOfSongs.setText(mArrayAdapter.mTracks.size() + " SONGS");
						
						if (playlist.has("playlistCoverArtUrl")) {
							File dir = getFilesDir();
							// The cover art value is a file name relative to the app's private
							// files directory, not a full path.
							File imageFile = new File(dir, playlist.getString("playlistCoverArtUrl"));
							
							Ion.with(this)
						    .load(imageFile)
						    .withBitmap()
						    .centerCrop()
						    .intoImageView(mCoverArtImageView);
						} else {
							// load from drawable assets
							mCoverArtImageView.setImageResource(R.drawable.icon_default_playlist);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
		// Always cleared here, so only the one resume that follows adding music skips the reload.
		mAddingNew = false;
		
		// set shuffle on or off
		if (Globals.isShuffleOn) {
			mShuffleIcon.setImageResource(R.drawable.icon_shuffle_on);
		} else {
			mShuffleIcon.setImageResource(R.drawable.icon_shuffle);
		}
		
		// show the now playing layout only while a player exists
		if (Globals.mediaPlayer != null) {
			Log.d("DEBUG", "media player not null");

			mNowPlayingView.setVisibility(View.VISIBLE);
			mNowPlayingView.loadDetails(this);
		} else if (mNowPlayingView.getVisibility() == View.VISIBLE) {
			mNowPlayingView.setVisibility(View.GONE);
		}
		// Keeps the now-playing bar drawn above the list and the other overlapping views.
		mNowPlayingView.bringToFront();
		
		if (Globals.tracks != null) { Log.d("DEBUG", "resume tracks: " + Globals.tracks.toString()); }

	}
	
	/**
	 * Sets the adapter and list editing flags first, so any redraw shows editable rows. With
	 * animation, the details slide right and Back slides left; each is hidden only when its
	 * animation ends, and Done and Cancel slide in. Without animation, the same end state is set
	 * at once.
	 */
	private void layoutEditing(boolean isAnimate) {
		mArrayAdapter.mIsEditing = true;
		mListView.setEditing(true);
		if (isAnimate) {
			YoYo.with(Techniques.SlideOutRight).duration(500).withListener(new Animator.AnimatorListener (){

				@Override
				public void onAnimationStart(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Hidden only at the end so the view stays visible while it slides out.
					mDetailsLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
			}).playOn(mDetailsLayout);
			YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener (){

				@Override
				public void onAnimationStart(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mBackButton.setVisibility(View.GONE);
					// The camera button is raised once Back is gone, and the rows redraw after the
					// 500 ms slide finishes.
					mCameraButton.bringToFront();
					
					((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
			}).playOn(mBackButton);
			
			// Each button is made visible before its slide-in starts, otherwise the animation
			// would play on a hidden view.
			mDoneButton.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInLeft).duration(500).playOn(mDoneButton);
			mCancelButton.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInRight).duration(500).playOn(mCancelButton);
		} else {
			mDetailsLayout.setVisibility(View.GONE);
			mBackButton.setVisibility(View.GONE);
			mDoneButton.setVisibility(View.VISIBLE);
			mCancelButton.setVisibility(View.VISIBLE);
			mCameraButton.bringToFront();
			
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Mirror of layoutEditing: clears the editing flags, then slides Done and Cancel out and the
	 * details and Back in, or sets the final visibilities directly when not animating.
	 */
	private void layoutNormal(boolean isAnimate) {
		mArrayAdapter.mIsEditing = false;
		mListView.setEditing(false);
		if (isAnimate) {
			YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener (){

				@Override
				public void onAnimationStart(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mDoneButton.setVisibility(View.GONE);
					// The cover art is raised over the camera button that editing mode brought to
					// the front.
					mCoverArtImageView.bringToFront();
					((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
			}).playOn(mDoneButton);
			YoYo.with(Techniques.SlideOutRight).duration(500).withListener(new Animator.AnimatorListener (){

				@Override
				public void onAnimationStart(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mCancelButton.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
			}).playOn(mCancelButton);

			mDetailsLayout.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInRight).duration(500).playOn(mDetailsLayout);
			mBackButton.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInLeft).duration(500).playOn(mBackButton);
		} else {
			mDetailsLayout.setVisibility(View.VISIBLE);
			mDoneButton.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
			mBackButton.setVisibility(View.VISIBLE);
			
			mCoverArtImageView.bringToFront();
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Hides the soft keyboard opened for the title field, using that field's window token.
	 */
	private void dismissKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(mTitleField.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		if (v == mEditButton) {
			layoutEditing(true);
		} else if (v == mDoneButton) {
			
			// update the playlist title and save tracks
			try {
				String title = mTitleField.getText().toString();
				// An empty title shows a toast and returns before anything is saved, and the
				// screen stays in editing mode.
				if (title.length() == 0) {
					QuickUtils.showToast(this, "Please Enter a Title");
					return;
				} else {

					dismissKeyboard();
					
					mPlaylistDetails.put("title", title);
					mPlaylistDetails.put("tracks", QuickUtils.convertToJSONArray(mArrayAdapter.mTracks));
					mPlaylistDetails.put("trackUrls", QuickUtils.convertToJSONArrayWithStrings(mTrackUrls));
					mPlaylistTitle.setText(mPlaylistDetails.getString("title"));
					mNumberOfSongs.setText(mArrayAdapter.mTracks.size() + " SONGS");
					
					// A cover is picked only once, from the first track's "savedCoverArtUrl";
					// later reorders do not change it. A missing key throws to the outer catch,
					// which skips saving but still leaves editing mode.
					if (!mPlaylistDetails.has("playlistCoverArtUrl")) {
						if (mArrayAdapter.mTracks.size() > 0) {
							JSONObject track = mArrayAdapter.mTracks.get(0);
							mPlaylistDetails.put("playlistCoverArtUrl", track.getString("savedCoverArtUrl"));
							
							File dir = getFilesDir();
							File imageFile = new File(dir, mPlaylistDetails.getString("playlistCoverArtUrl"));
							
							Ion.with(this)
						    .load(imageFile)
						    .withBitmap()
						    .centerCrop()
						    .intoImageView(mCoverArtImageView);
						} else {
							// load from drawable assets
							mCoverArtImageView.setImageResource(R.drawable.icon_default_playlist);
						}
					}
					
					// An existing playlist is replaced at its own index so the saved order of
					// playlists is kept.
					if (mPlaylistId != null) {
						// replace the saved playlist with the same id by the updated one
						ArrayList<JSONObject> playlists = QuickUtils.getSavedJSONArrayList(this, "playlists");
						// -1 means not found; in that case nothing is written to storage.
						int swapindex = -1;
						
						for (int i = 0; i < playlists.size(); i++) {
							try {
								if (playlists.get(i).getString("playlistId").equals(mPlaylistId)) {
						    		swapindex = i;
						    		break;
						    	}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						if (swapindex > -1) {
							playlists.remove(swapindex);
							playlists.add(swapindex, mPlaylistDetails);
							QuickUtils.saveJSONArrayList(this, "playlists", playlists);
						}
					} else {
						// did not already exist, add to playlists
						
						mPlaylistId = new Date().getTime() + "_pid";
						mPlaylistDetails.put("playlistId", mPlaylistId);
						ArrayList<JSONObject> playlists = QuickUtils.getSavedJSONArrayList(this, "playlists");
						// New playlists go to index 0, so the newest is listed first.
						playlists.add(0, mPlaylistDetails);
						QuickUtils.saveJSONArrayList(this, "playlists", playlists);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// go back to non editing mode
			layoutNormal(true);
			
		} else if (v == mBackButton) {
			
		
			finish();

		} else if (v == mCancelButton) {
			// An unsaved playlist has no snapshot to roll back to, so Cancel simply closes the
			// screen.
			if (mPlaylistId == null) {
				finish();
			} else {
				try {
					// Rolls the working tracks, URLs, title and cover back to the last snapshot
					// saved by Done or loaded by onResume.
					mArrayAdapter.replaceObjects(QuickUtils.convertToArrayList(mPlaylistDetails.getJSONArray("tracks")));
					mTrackUrls = QuickUtils.convertToArrayListWithStrings(mPlaylistDetails.getJSONArray("trackUrls"));
					mPlaylistTitle.setText(mPlaylistDetails.getString("title"));
					mTitleField.setText(mPlaylistDetails.getString("title"));
					mNumberOfSongs.setText(mArrayAdapter.mTracks.size() + " SONGS");
					
					if (mPlaylistDetails.has("playlistCoverArtUrl")) {
						File dir = getFilesDir();
						File imageFile = new File(dir, mPlaylistDetails.getString("playlistCoverArtUrl"));
						
						Ion.with(this)
					    .load(imageFile)
					    .withBitmap()
					    .centerCrop()
					    .intoImageView(mCoverArtImageView);
					} else {
						// load from drawable assets
						mCoverArtImageView.setImageResource(R.drawable.icon_default_playlist);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// leave editing mode
				layoutNormal(true);
			}
		} else if (v == mShuffleButton || v == mShuffleIcon) {
			
			// clicked shuffle!
			mShuffleIcon.setImageResource(R.drawable.icon_shuffle_on);
			
			try {
				ArrayList<JSONObject> tracks = mArrayAdapter.mTracks;
				for (JSONObject object : tracks) {
					object.put("isPlaylistTrack", true);
				}
				
				// Builds the identity order and shuffles it; for example, three tracks [0,1,2] may
				// become [2,0,1], so tracks[2] plays first.
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				for (int i = 0; i < tracks.size(); i++) {
					indexes.add(i);
				}
				Collections.shuffle(indexes);
				
				// start with first track of the shuffled order
				JSONObject track = tracks.get(indexes.get(0));
				
				// Any current player is paused and released before a new queue replaces the one in
				// Globals.
				if (mNowPlayingView.getVisibility()== View.VISIBLE) {
					if (Globals.isPlaying) {
						Globals.mediaPlayer.pause();
					}
					Globals.stopAndCleanPlayer();
					mNowPlayingView.setVisibility(View.GONE);
				}
				
				Globals.isShuffleOn = true;
				Globals.playlistId = mPlaylistId;
				Globals.tracks = tracks;
				Globals.trackIndexes = indexes;
				// trackIndex is a position in trackIndexes, which maps to tracks; shuffled
				// playback starts at position 0 of the shuffled order.
				Globals.trackIndex = 0;
				
				Intent intent = new Intent(this, TrackActivity.class);
				intent.putExtra("trackDetails", track.toString());
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if (v == mAddMusicButton) {
			
			// Guards the next onResume; the current tracks and URLs are passed as JSON strings for
			// AddMusicActivity to extend.
			mAddingNew = true;
			Intent intent = new Intent(this, AddMusicActivity.class);
			intent.putExtra("tracks", QuickUtils.convertToJSONArray(mArrayAdapter.mTracks).toString());
			intent.putExtra("trackUrls", QuickUtils.convertToJSONArrayWithStrings(mTrackUrls).toString());
			startActivityForResult(intent, 100);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result replaces the working lists with the returned JSON, whatever the request
		// code; the result is saved only when the user taps Done.
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			
			try {
				mArrayAdapter.replaceObjects(QuickUtils.convertToArrayList(new JSONArray(extras.getString("tracks"))));
				mTrackUrls = QuickUtils.convertToArrayListWithStrings(new JSONArray(extras.getString("trackUrls")));
				((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (!mArrayAdapter.mIsEditing) { // only pick tracks when not in edit mode
			try {
				// Tapping the track that is already loaded opens the now-playing view instead of
				// restarting it.
				if (mNowPlayingView.getVisibility()== View.VISIBLE) {
					JSONObject track = mArrayAdapter.mTracks.get(position);
					if (Globals.isSameTrack(track)) {
						// same track so just open up the now playing view
						mNowPlayingView.onClick(mNowPlayingView);
						return;
					}
				}
				
				ArrayList<JSONObject> tracks = mArrayAdapter.mTracks;
				for (JSONObject object : tracks) {
					object.put("isPlaylistTrack", true);
				}
				
				// Normal play keeps the identity order, so trackIndex equals the tapped row
				// position.
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				for (int i = 0; i < tracks.size(); i++) {
					indexes.add(i);
				}
				
				if (mNowPlayingView.getVisibility()== View.VISIBLE) {
					if (Globals.isPlaying) {
						Globals.mediaPlayer.pause();
					}
					Globals.stopAndCleanPlayer();
					mNowPlayingView.setVisibility(View.GONE);
				}
				Globals.isShuffleOn = false;
				Globals.playlistId = mPlaylistId;
				Globals.tracks = tracks;
				Globals.trackIndexes = indexes;
				Globals.trackIndex = position;
				Log.d("DEBUG", "click tracks " + Globals.tracks.toString());
				
				// Taken after the flags are set, so the extras passed to TrackActivity include
				// "isPlaylistTrack".
				JSONObject track = tracks.get(position);
				
				Intent intent = new Intent(this, TrackActivity.class);
				intent.putExtra("trackDetails", track.toString());
				startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Slides the now-playing bar down and hides it only when the 500 ms animation ends.
	 */
	private void hideNowPlaying() {
		YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new Animator.AnimatorListener (){

			@Override
			public void onAnimationStart(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mNowPlayingView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
		}).playOn(mNowPlayingView);
	}
	
	/**
	 * Acts only while the now-playing bar is visible. The icon shows the state after the toggle:
	 * while playing it switches to the play icon, then the bar toggles playback.
	 */
	private View.OnClickListener mOnPausePlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (mNowPlayingView != null && mNowPlayingView.getVisibility() == View.VISIBLE) {
	        	ImageView view = (ImageView) v;
	    		
	    		if (Globals.isPlaying) {
	    			view.setImageResource(R.drawable.icon_np_play);
	    		} else {
	    			view.setImageResource(R.drawable.icon_np_pause);
	    		}
	    		
	    		mNowPlayingView.onRemotePlayPause();
        	}
        }
    };
	
    /**
     * The row's tag holds its position as an Integer and is used to find the track to remove. The
     * change stays in the working list until Done saves it.
     */
    private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	try {
				JSONObject track = mArrayAdapter.mTracks.get((Integer)v.getTag());
				
				mArrayAdapter.removeObject(track);
				// List.remove(Object) drops only the first URL string equal to this one.
				mTrackUrls.remove(track.getString("trackUrl"));
				
				// Deleting the loaded track stops and releases the player and hides the bar.
				if (mNowPlayingView.getVisibility()== View.VISIBLE && Globals.isSameTrack(track)) {
					if (Globals.isPlaying) {
						Globals.mediaPlayer.pause();
					}
	    			Globals.stopAndCleanPlayer();
	    			hideNowPlaying();
				}
				
				QuickUtils.showToast(PlaylistDetailsActivity.this, "Track Deleted");
				((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    };

	/**
	 * Redraws the rows when the now-playing view reports a new track, so each row can show its
	 * current state.
	 */
	@Override
	public void onTrackChanged() {
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}
}
