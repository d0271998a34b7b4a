/*
 * Shows one track and drives its playback: a track handed over whole, a post page picked from a
 * listing, or radio, which walks a shuffled list of post pages. onCreate compares the extras with
 * the shared state in Globals and stops and restarts the player only when the request differs from
 * what is already loaded. Loading goes through mNowPlayingView with this activity as its
 * TrackChangedListener; onTrackChanged then clears the loading flag and redraws. showDetails draws
 * title, artist, cover art and the download and add-to-playlist buttons from Globals.trackDetails,
 * and a download saves audio and cover into the app's files before recording the track under
 * "downloadedTracks" and "downloadedUrls".
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class TrackActivity extends Activity implements View.OnClickListener, NowPlayingView.TrackChangedListener {
	private NowPlayingView mNowPlayingView;
	private TextView mTitleLabel, mTrackTitle, mArtist;
	private ImageView mCoverArtImageView;
	private View mBackButton, mPrevButton, mNextButton, mDownloadButton, mAddToPlaylistButton;
	private boolean mIsLoading; // a page is loading: the track now playing is not this screen's yet
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_activity);
		
		mNowPlayingView = (NowPlayingView) findViewById(R.id.nowPlayingView);
		
		mTitleLabel = (TextView) findViewById(R.id.titleLabel);
		mTitleLabel.setTypeface(QuickUtils.getFont(this, "LeagueGothic-Regular.otf"));
		mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		
		mTrackTitle = (TextView) findViewById(R.id.trackTitle);
		mTrackTitle.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
		mTrackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		mArtist = (TextView) findViewById(R.id.artist);
		mArtist.setTypeface(QuickUtils.getFont(this, "BebasNeue Book.ttf"));
		mArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		
		mCoverArtImageView = (ImageView) findViewById(R.id.coverArtImageView);
		mBackButton = findViewById(R.id.backButton);
		mPrevButton = findViewById(R.id.prevButton);
		mNextButton = findViewById(R.id.nextButton);
		mDownloadButton = findViewById(R.id.downloadButton);
		mAddToPlaylistButton = findViewById(R.id.addToPlaylistButton);
		
		mBackButton.setOnClickListener(this);
		mPrevButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mDownloadButton.setOnClickListener(this);
		mAddToPlaylistButton.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		// titleText and thumbnailImageUrl are each optional; the thumbnail stays until showDetails
		// finds cover art of the track's own.
		if (extras.getString("titleText") != null) {
			mTitleLabel.setText(extras.getString("titleText"));
		}
		if (extras.getString("thumbnailImageUrl") != null) {
			Ion.with(this).load(extras.getString("thumbnailImageUrl")).withBitmap().centerCrop().intoImageView(mCoverArtImageView);
		}
		
		String sourcePageUrl = extras.getString("sourcePageUrl");
		try {
			// Three modes, checked in this order: a whole track as a JSON string, radio, then a
			// single post page.
			if (extras.getString("trackDetails") != null) {
				JSONObject track = new JSONObject(extras.getString("trackDetails"));
				
				// the track now playing is only shown
				if (Globals.mediaPlayer == null || !Globals.isSameTrack(track)) {
					// Otherwise the old player goes first, then the new details are set, handed to
					// mNowPlayingView and started through its play/pause action.
					stopPlayer();
					Globals.isRadio = false;
					Globals.trackDetails = track;
					mNowPlayingView.loadDetails(this);
					mNowPlayingView.onRemotePlayPause();
				}
			} else if (extras.getBoolean("isRadio")) {
				// Radio restarts unless radio is already current, a player exists and a page URL
				// came with the intent; HomeActivity sends that URL only while radio plays, so
				// reopening radio keeps the current page playing.
				if (!Globals.isRadio || Globals.mediaPlayer == null || sourcePageUrl == null) {
					stopPlayer();
					Globals.isRadio = true;
					// Globals.trackDetails still holds the old track here, so showDetails is held
					// off until onTrackChanged.
					mIsLoading = true;
					// A null list means none was fetched yet or HomeActivity cleared it on
					// entering radio afresh; otherwise the page at trackIndex is loaded again.
					if (Globals.radioUrls == null) {
						loadRadioUrls();
					} else {
						mNowPlayingView.loadRadioPage(Globals.radioUrls.get(Globals.trackIndex), this);
					}
				}
			} else if (sourcePageUrl != null) {
				// Restarts only if nothing is loaded or the loaded track came from another page;
				// reopening the page now playing just shows it.
				if (Globals.mediaPlayer == null || !sourcePageUrl.equals(Globals.trackDetails.optString("url"))) {
					stopPlayer();
					Globals.isRadio = false;
					mIsLoading = true;
					mNowPlayingView.loadRadioPage(sourcePageUrl, this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The shared player may have changed on another screen, so the bar and details are checked
		// again.
		if (Globals.mediaPlayer != null) {
			mNowPlayingView.setVisibility(View.VISIBLE);
			mNowPlayingView.loadDetails(this);
		} else if (mNowPlayingView.getVisibility() == View.VISIBLE) {
			mNowPlayingView.setVisibility(View.GONE);
		}
		showDetails();
	}
	
	@Override
	public void onTrackChanged() {
		// The requested track is now the current one, so its details may show.
		mIsLoading = false;
		if (Globals.mediaPlayer != null) {
			mNowPlayingView.setVisibility(View.VISIBLE);
		}
		showDetails();
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		} else if (v == mPrevButton) {
			mNowPlayingView.onRemotePrev();
		} else if (v == mNextButton) {
			mNowPlayingView.onRemoteNext();
		} else if (v == mDownloadButton) {
			downloadTrack();
		} else if (v == mAddToPlaylistButton) {
			// Only a downloaded track can go to a playlist, and its saved entry is sent because it
			// carries the local file names.
			JSONObject track = getDownloadedTrack();
			if (track != null) {
				Intent intent = new Intent(this, AddToPlaylistActivity.class);
				intent.putExtra("trackDetails", track.toString());
				startActivity(intent);
			}
		}
	}
	
	private void stopPlayer() {
		// Leaves Globals.mediaPlayer null and Globals.isPlaying false.
		if (Globals.isPlaying) {
			Globals.mediaPlayer.pause();
		}
		Globals.stopAndCleanPlayer();
	}
	
	private void showDetails() {
		JSONObject trackDetails = Globals.trackDetails;
		// && binds tighter than ||: this returns while loading, without details, or when neither
		// title key exists.
		if (mIsLoading || trackDetails == null || !trackDetails.has("fullTitle") && !trackDetails.has("trackTitle")) {
			return;
		}
		
		// Title and artist show on two lines only when both exist; otherwise fullTitle, or failing
		// that trackTitle, stands alone.
		if (trackDetails.has("trackTitle") && trackDetails.has("artist")) {
			mTrackTitle.setText(trackDetails.optString("trackTitle"));
			mArtist.setText(trackDetails.optString("artist"));
			mArtist.setVisibility(View.VISIBLE);
		} else {
			mTrackTitle.setText(trackDetails.optString("fullTitle", trackDetails.optString("trackTitle")));
			mArtist.setVisibility(View.GONE);
		}
		
		// A downloaded copy's local file wins over the remote cover URL.
		if (trackDetails.has("savedCoverArtUrl")) {
			File imageFile = new File(getFilesDir(), trackDetails.optString("savedCoverArtUrl"));
			Ion.with(this).load(imageFile).withBitmap().centerCrop().intoImageView(mCoverArtImageView);
		} else if (trackDetails.has("coverArtUrl")) {
			Ion.with(this).load(trackDetails.optString("coverArtUrl")).withBitmap().centerCrop().intoImageView(mCoverArtImageView);
		}
		
		// Downloads are matched by trackUrl; INVISIBLE rather than GONE keeps each button's space
		// in the layout.
		boolean isDownloaded = QuickUtils.getSavedStringArrayList(this, "downloadedUrls").contains(trackDetails.optString("trackUrl"));
		// The download button needs a trackUrl and no saved copy, and add-to-playlist shows
		// exactly when a copy exists, so the two are never both visible.
		mDownloadButton.setVisibility(trackDetails.has("trackUrl") && !isDownloaded ? View.VISIBLE : View.INVISIBLE);
		mAddToPlaylistButton.setVisibility(isDownloaded ? View.VISIBLE : View.INVISIBLE);
	}
	
	// the entry in downloadedTracks of the track now playing, or null
	private JSONObject getDownloadedTrack() {
		// Matches on trackUrl through isSameTrack; downloads are inserted at the front, so the
		// newest matching entry wins.
		for (JSONObject track : QuickUtils.getSavedJSONArrayList(this, "downloadedTracks")) {
			if (Globals.isSameTrack(track)) {
				return track;
			}
		}
		return null;
	}
	
	// Radio plays the posts of the music site's tracks listing, page 1, in random order
	private void loadRadioUrls() {
		// Uses ViewAllActivity's service interface, but the reply is read here as raw HTML.
		RestAdapter restAdapter = new RestAdapter.Builder()
		.setEndpoint("http://www.music-site.example")
		.build();
		ViewAllActivity.ViewAllService service = restAdapter.create(ViewAllActivity.ViewAllService.class);
		
		service.getPage("tracks", 1, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				String responseString = new String(((TypedByteArray) response.getBody()).getBytes());
				ArrayList<String> radioUrls = new ArrayList<String>();
				// Each post's link is the href of its first element with class rf-block-a.
				for (Element node : Jsoup.parse(responseString).body().getElementsByAttributeValueContaining("class", "rf-overlay rf-post rf-type")) {
					radioUrls.add(node.getElementsByAttributeValue("class", "rf-block-a").get(0).attr("href"));
				}
				// Nothing happens if no posts were found or radio was left while the request ran;
				// mIsLoading then stays set.
				if (radioUrls.isEmpty() || !Globals.isRadio) {
					return;
				}
				// One shuffle gives the random order, and trackIndex restarts at 0 for the new
				// list.
				Collections.shuffle(radioUrls);
				Globals.radioUrls = radioUrls;
				Globals.trackIndex = 0;
				mNowPlayingView.loadRadioPage(Globals.radioUrls.get(Globals.trackIndex), TrackActivity.this);
			}
			
			@Override
			public void failure(RetrofitError error) {
				// Only a log line is written; mIsLoading stays set, so showDetails keeps returning
				// early until another track loads.
				Log.d("DEBUG", "getting radio page failed! " + error.toString());
			}
		});
	}
	
	// Saves the audio and the cover art into files, then adds the track to the downloads
	private void downloadTrack() {
		try {
			// Copied through toString, so the fields changed below don't touch the track now
			// playing.
			final JSONObject track = new JSONObject(Globals.trackDetails.toString());
			final String trackUrl = track.getString("trackUrl");
			// One timestamp names both files, pairing <millis>.mp3 with <millis>.png.
			final String name = String.valueOf(System.currentTimeMillis());
			final File trackFile = new File(getFilesDir(), name + ".mp3");
			final File coverArtFile = new File(getFilesDir(), name + ".png");
			
			// Hidden so a second tap can't start another download; each callback path calls
			// showDetails, which sets it again.
			mDownloadButton.setVisibility(View.INVISIBLE);
			
			// Audio first; the cover is fetched only once the audio is on disk.
			Ion.with(this).load(trackUrl).write(trackFile).setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File file) {
					if (e != null) {
						e.printStackTrace();
						showDetails();
						return;
					}
					Ion.with(TrackActivity.this).load(track.optString("coverArtUrl")).write(coverArtFile).setCallback(new FutureCallback<File>() {
						@Override
						public void onCompleted(Exception e, File file) {
							if (e != null) {
								e.printStackTrace();
								// Without its cover the audio file is deleted and the track isn't
								// recorded.
								trackFile.delete();
								showDetails();
								return;
							}
							try {
								// The copy becomes a plain download: mixtape and playlist markers
								// are cleared and the local file names added, relative to
								// getFilesDir().
								track.remove("isMixtapeTrack");
								track.remove("isPlaylistTrack");
								track.put("savedTrackUrl", trackFile.getName());
								track.put("savedCoverArtUrl", coverArtFile.getName());
								
								ArrayList<JSONObject> downloadedTracks = QuickUtils.getSavedJSONArrayList(TrackActivity.this, "downloadedTracks");
								// Newest first.
								downloadedTracks.add(0, track);
								QuickUtils.saveJSONArrayList(TrackActivity.this, "downloadedTracks", downloadedTracks);
								
								ArrayList<String> downloadedUrls = QuickUtils.getSavedStringArrayList(TrackActivity.this, "downloadedUrls");
								// showDetails checks this list to hide the download button and
								// show add-to-playlist.
								downloadedUrls.add(trackUrl);
								QuickUtils.saveStringArrayList(TrackActivity.this, "downloadedUrls", downloadedUrls);
								
								QuickUtils.showToast(TrackActivity.this, "Track Downloaded");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// Runs even when saving the lists failed, so the buttons match what
							// was stored.
							showDetails();
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
