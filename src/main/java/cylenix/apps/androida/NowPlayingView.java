/*
 * Shows the current track from the shared Globals state as a bar with cover art, title, artist and
 * a play/pause icon, and drives the shared Globals.mediaPlayer from it. loadDetails reads
 * Globals.trackDetails into the views and hooks the player listeners to this view. Tapping the
 * icon, or a remote play/pause, either toggles the existing player or builds and prepares a new
 * one, which the prepared listener then starts. Next and previous, from remote buttons or track
 * completion, step Globals.trackIndex through radio page URLs, mixtape tracks or playlist tracks,
 * then reload details and play. Radio pages are fetched with Retrofit, scraped with Jsoup on a
 * worker thread and applied on the UI thread, so the view's context must be an Activity.
 */
package cylenix.apps.androida;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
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
import retrofit.mime.TypedByteArray;

/**
 * Sets itself as Globals.remoteControlsDelegate each time it refreshes remote controls, so remote
 * button presses arrive at the onRemote methods below.
 */
@SuppressLint("NewApi")
public class NowPlayingView extends RelativeLayout implements View.OnClickListener, Globals.RemoteControlsInterface {
	
	/**
	 * Called after a play/pause toggle, a track change or a stop, so the host can refresh; only
	 * the listener from the latest loadDetails or loadRadioPage call is told.
	 */
	public interface TrackChangedListener {
		public void onTrackChanged();
	}
	
	private ImageView mThumbnail;
	private ImageView mPlayPauseIcon;
	private TextView mTrackTitle;
	private AutoResizeTextView mArtist;
	/**
	 * Replaced by each loadDetails or loadRadioPage call; loadDetails() with no argument sets it
	 * to null, so later changes go unreported.
	 */
	private TrackChangedListener mTrackChangedListener;
	/**
	 * True from the start of a radio page fetch until the fetch fails or its result is applied on
	 * the UI thread.
	 */
	private boolean mIsLoading = false;
	
	public NowPlayingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mPlayPauseIcon = (ImageView) findViewById(R.id.playPauseIcon);
		mPlayPauseIcon.setOnClickListener(this);
		
		mTrackTitle = (TextView) findViewById(R.id.trackTitle);
		mTrackTitle.setTypeface(QuickUtils.getFont(getContext(), "LeagueGothic-Regular.otf"));
		mTrackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		mArtist = (AutoResizeTextView) findViewById(R.id.artist);
		mArtist.setTypeface(QuickUtils.getFont(getContext(), "LeagueGothic-Regular.otf"));
		mArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		mArtist.setMaxTextSize(22);
		// A TextView marquee only scrolls while the view is selected.
		mTrackTitle.setSelected(true);
		
		// A tap on the bar itself, not the icon, opens the track page in onClick.
		setOnClickListener(this);
	}
	
	/**
	 * Runs once Ion has put the cover art into the thumbnail, on error too, and sends the shown
	 * bitmap to the remote controls, since updateRemoteControls may have run before the image
	 * arrived.
	 */
	private FutureCallback<ImageView> mImageLoadedCallback = new FutureCallback<ImageView>() {
		@Override
		public void onCompleted(Exception e, ImageView result) {
			Bitmap bitmap;
			// Ion may leave a drawable other than a BitmapDrawable in the view; the bitmap is then
			// asked of Ion instead.
			if (mThumbnail.getDrawable() instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) mThumbnail.getDrawable()).getBitmap();
			} else {
				bitmap = Ion.with(mThumbnail).getBitmap();
			}
			Globals.startRemoteControls(getContext(), bitmap);
		}
	};
	
	private OnErrorListener mMediaPlayerOnErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// the track has stopped: not handled here, so the completion listener goes on or stops
			Globals.isPlaying = false;
			return false;
		}
	};
	
	/**
	 * Decides what follows the end of a track: repeat restarts it, mixtape, playlist and radio
	 * modes move on through onRemoteNext, and a lone track stops with the play icon shown.
	 */
	private OnCompletionListener mMediaPlayerOnCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("DEBUG", "nowplayingbar onCompletion");
			// a track that stopped on an error (no longer playing) can't be restarted
			if (Globals.isRepeatOn && Globals.isPlaying) {
				mp.seekTo(0);
				mp.start();
				// A repeat counts like a new track for the ad counter and may show an
				// interstitial.
				Globals.incrementAdCount(getContext());
	    		Globals.playInterstitial(getContext());
			} else if (Globals.trackDetails.has("isMixtapeTrack") || Globals.trackDetails.has("isPlaylistTrack") || Globals.isRadio) {
				onRemoteNext();
			} else {
				Globals.isPlaying = false;
				Globals.stopAndCleanPlayer();
				mPlayPauseIcon.setImageResource(R.drawable.icon_np_play);
				if (mTrackChangedListener != null) {
					mTrackChangedListener.onTrackChanged();
				}
			}
		}
	};
	
	/**
	 * Runs when prepareAsync from onClick finishes; a newly built player only starts here, so the
	 * pause icon and the PLAYING state appear once audio can actually play.
	 */
	private OnPreparedListener mMediaPlayerOnPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Globals.isPlaying = true;
			Globals.mediaPlayer.start();
			mPlayPauseIcon.setImageResource(R.drawable.icon_np_pause);
			updateRemoteControls();
			if (Globals.remoteConnected && Globals.remoteControlClient != null) {
				Globals.remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			}
		}
	};
	
	public void loadDetails() {
		loadDetails(null);
	}

	/**
	 * Each step reads Globals.trackDetails; a missing key makes getString throw and the catch
	 * skips every later step, e.g. details with neither the title/artist pair nor fullTitle leave
	 * the cover art, icon and player listeners untouched.
	 */
	public void loadDetails(TrackChangedListener trackChangedListener) {
		
		mTrackChangedListener = trackChangedListener;
		
		try {
			Log.d("DEBUG", "nowplaying loadDetails: "+Globals.trackDetails.toString());

			JSONObject trackDetails = Globals.trackDetails;
			
			// With both keys the title gets one line and the artist shows below; otherwise the
			// combined fullTitle gets two lines and the artist row is removed.
			if (trackDetails.has("trackTitle") && trackDetails.has("artist")) {
				mTrackTitle.setText(trackDetails.getString("trackTitle"));
				mArtist.setText(trackDetails.getString("artist"));
				mTrackTitle.setMaxLines(1);
				mArtist.setVisibility(View.VISIBLE);
			} else {
				mTrackTitle.setText(trackDetails.getString("fullTitle"));
				mArtist.setVisibility(View.GONE);
				mTrackTitle.setMaxLines(2);
			}
			
			// A saved cover is a file name relative to the app's private files directory;
			// otherwise the remote coverArtUrl is loaded.
			if (trackDetails.has("savedCoverArtUrl")) {
				File filesDir = this.getContext().getFilesDir();
				File file = new File(filesDir, trackDetails.getString("savedCoverArtUrl"));
				Ion.with(getContext())
				.load(file)
				.withBitmap()
				.centerCrop()
				.intoImageView(mThumbnail)
				.setCallback(mImageLoadedCallback);
			} else {
				Ion.with(getContext())
				.load(trackDetails.getString("coverArtUrl"))
				.withBitmap()
				.centerCrop()
				.intoImageView(mThumbnail)
				.setCallback(mImageLoadedCallback);
			}
			
			if (Globals.isPlaying) {
				mPlayPauseIcon.setImageResource(R.drawable.icon_np_pause);
			} else {
				mPlayPauseIcon.setImageResource(R.drawable.icon_np_play);
			}
			
			// Attaching here makes a player built elsewhere report completion, errors and
			// preparation to this view.
			if (Globals.mediaPlayer != null) {
				Globals.mediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
				Globals.mediaPlayer.setOnErrorListener(mMediaPlayerOnErrorListener);
				Globals.mediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
			}
			
			// May run before the cover has loaded; mImageLoadedCallback sends the art again once
			// it is in place.
			updateRemoteControls();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Saved and mixtape tracks pass their full details as JSON text; other tracks pass the
		// page url and a title, fixed to RADIO in radio mode.
		if (v == this) {
			try {
				Intent intent = new Intent(getContext(), TrackActivity.class);
	    		
	    		if (Globals.trackDetails.has("savedTrackUrl") || Globals.trackDetails.has("isMixtapeTrack")) {
	    			intent.putExtra("trackDetails", Globals.trackDetails.toString());
	    		} else {
	    			// A missing url key throws here, and the catch means no activity starts.
	    			intent.putExtra("sourcePageUrl", Globals.trackDetails.getString("url"));
	    			if (Globals.isRadio) {
	    				intent.putExtra("isRadio", true);
	    				intent.putExtra("titleText", "RADIO");
	    			} else if (Globals.trackDetails.has("titleText")) {
	    				intent.putExtra("titleText", Globals.trackDetails.getString("titleText"));	
	    			}
	    		}
	    		
	    		getContext().startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}

    	} else if (v == mPlayPauseIcon) {
			try {
	    		// Pausing keeps the player, so the next tap resumes it with start() and no new
	    		// prepare.
	    		if (Globals.isPlaying) {
	    			Globals.isPlaying = false;
					Globals.mediaPlayer.pause();
					mPlayPauseIcon.setImageResource(R.drawable.icon_np_play);
					if (Globals.remoteConnected && Globals.remoteControlClient != null) {
						Globals.remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
					}
					
	    		} else {
	    			
	    			// Set before any call that can throw, so the catch below can tell that a play
	    			// attempt failed.
	    			Globals.isPlaying = true;
					
		    		if (Globals.mediaPlayer != null) {
		    			
		    			Globals.mediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
		    			Globals.mediaPlayer.setOnErrorListener(mMediaPlayerOnErrorListener);
		    			Globals.mediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
		    			
		    			Globals.mediaPlayer.start();
						mPlayPauseIcon.setImageResource(R.drawable.icon_np_pause);
						
						updateRemoteControls();
						
		    		} else {
		    			
		    			// The icon stays on play until onPrepared starts the prepared player.
		    			Globals.mediaPlayer = new MediaPlayer();
		    			Globals.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    			Globals.mediaPlayer.setOnCompletionListener(mMediaPlayerOnCompletionListener);
		    			Globals.mediaPlayer.setOnErrorListener(mMediaPlayerOnErrorListener);
		    			Globals.mediaPlayer.setOnPreparedListener(mMediaPlayerOnPreparedListener);
		    			
		    			// Downloaded tracks play from a file in the app's files directory; all
		    			// others stream from trackUrl.
		    			if (Globals.trackDetails.has("savedTrackUrl")) {
			    			File filesDir = this.getContext().getFilesDir();
							File file = new File(filesDir, Globals.trackDetails.getString("savedTrackUrl"));
							
							Uri uri = Uri.fromFile(file);
				            Globals.mediaPlayer.setDataSource(getContext(), uri);
						} else {
							Globals.mediaPlayer.setDataSource(Globals.trackDetails.getString("trackUrl"));
						}
						Globals.mediaPlayer.setLooping(false);
						Globals.mediaPlayer.prepareAsync();
						
		    		}
	    		}
			} catch(Exception e) {
				e.printStackTrace();
				// playing failed: a player that can't play is let go, so that the next play makes a new one
				if (Globals.isPlaying) {
					Globals.stopAndCleanPlayer();
				}
			}
			// Runs after every icon tap, whether it paused, resumed, began preparing or failed.
			if (mTrackChangedListener != null) {
				mTrackChangedListener.onTrackChanged();
			}
    	}
	}
	
	/**
	 * Sends the thumbnail's bitmap to the remote controls, or null while no image is in place yet.
	 */
	private void updateRemoteControls() {
		if (mThumbnail.getDrawable() != null) {
			Bitmap bitmap;
			if (mThumbnail.getDrawable() instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) mThumbnail.getDrawable()).getBitmap();
			} else {
				bitmap = Ion.with(mThumbnail).getBitmap();
			}
			Globals.remoteControlsDelegate = this;
			Globals.startRemoteControls(getContext(), bitmap);
		} else {
			Globals.remoteControlsDelegate = this;
			Globals.startRemoteControls(getContext(), null);
		}
	}
	
	@Override
	public void onRemotePlayPause() {
		Log.d("DEBUG", "onRemotePlayPause");
		// Remote play/pause runs the same path as tapping the icon.
		onClick(mPlayPauseIcon);
	}
	
	@Override
	public void onRemoteNext() {
		
		Log.d("DEBUG", "onRemoteNext");
		
		// Counted on every call, even when no next item exists.
		Globals.incrementAdCount(getContext());
		
		// Only radio, mixtape and playlist modes have a next item; with a lone track or no player
		// the call does nothing more.
		if (Globals.mediaPlayer != null && (Globals.isRadio || Globals.trackDetails.has("isMixtapeTrack") || Globals.trackDetails.has("isPlaylistTrack"))) {
			if (Globals.isPlaying) {
				Globals.mediaPlayer.pause();
			}
			Globals.stopAndCleanPlayer();
			
			if (Globals.isRadio) {
				// E.g. with three radio URLs and trackIndex 1, the URL at index 2 is fetched; at
				// index 2 the check fails and playback stays stopped.
				if (Globals.trackIndex+1 < Globals.radioUrls.size()) {
					
					Globals.trackIndex++;
					String url = Globals.radioUrls.get(Globals.trackIndex);
					
					// Asynchronous: details and playback are applied later, once the page has been
					// parsed.
					loadRadioPage(url, mTrackChangedListener);
		    	}
			} else if (Globals.trackDetails.has("isMixtapeTrack")) {
	    		if (Globals.trackIndex+1 < Globals.tracks.size()) {
					
					Globals.trackIndex++;
					Globals.trackDetails = Globals.tracks.get(Globals.trackIndex);
					
					loadDetails(mTrackChangedListener);
					onRemotePlayPause();
					Globals.playInterstitial(getContext());
		    	}
	    	} else if (Globals.trackDetails.has("isPlaylistTrack")) {
				if (Globals.trackIndex+1 < Globals.tracks.size()) {
					
					Globals.trackIndex++;
					// In playlist mode trackIndex counts positions in Globals.trackIndexes, and
					// each entry there picks the track from Globals.tracks.
					Globals.trackDetails = Globals.tracks.get(Globals.trackIndexes.get(Globals.trackIndex));
					
					loadDetails(mTrackChangedListener);
					onRemotePlayPause();
					Globals.playInterstitial(getContext());
		    	}
			}
			if (mTrackChangedListener != null) {
				mTrackChangedListener.onTrackChanged();
			}
		}
	}
	
	@Override
	public void onRemotePrev() {
		if (Globals.mediaPlayer != null) {
			// Past 2000 ms the current track restarts; e.g. at 1500 ms a mixtape or playlist loads
			// the previous track instead, while radio and lone tracks have no previous item.
			if (Globals.mediaPlayer.getCurrentPosition() > 2000) {
				Globals.mediaPlayer.seekTo(0);
			} else {
				if (Globals.trackDetails.has("isMixtapeTrack") || Globals.trackDetails.has("isPlaylistTrack")) {
					if (Globals.isPlaying) {
						Globals.mediaPlayer.pause();
					}
					Globals.stopAndCleanPlayer();
					if (Globals.trackDetails.has("isMixtapeTrack")) {
			    		// At the first track the player is stopped and nothing new loads.
			    		if (Globals.trackIndex-1 >= 0) {
			    			Globals.trackIndex--;
	    					Globals.trackDetails = Globals.tracks.get(Globals.trackIndex);
			    			
			    			loadDetails(mTrackChangedListener);
							onRemotePlayPause();
			    		}
			    	} else if (Globals.trackDetails.has("isPlaylistTrack")) {
			    		if (Globals.trackIndex-1 >= 0) {
			    			Globals.trackIndex--;
	    					Globals.trackDetails = Globals.tracks.get(Globals.trackIndexes.get(Globals.trackIndex));
			    			
			    			loadDetails(mTrackChangedListener);
							onRemotePlayPause();
			    		}
			    	}
				}
				if (mTrackChangedListener != null) {
					mTrackChangedListener.onTrackChanged();
				}
			}
		}
	}
	
	/**
	 * On success the scraped track becomes Globals.trackDetails and starts playing; a failed fetch
	 * or a page with no track URL leaves Globals.trackDetails as it was.
	 */
	public void loadRadioPage(final String url, TrackChangedListener trackChangedListener) {
		
		Log.d("DEBUG", "loading page: "+url);
		
		mIsLoading = true;
		mTrackChangedListener = trackChangedListener;
		
		// The page URL itself is the endpoint, so the service's GET of "/" fetches exactly that
		// page.
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(url).build();
		RadioPageService radioService = restAdapter.create(RadioPageService.class);
		
		radioService.getPage(new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				// The body bytes are read as text with the platform default charset.
				final String responseString = new String(((TypedByteArray) response.getBody()).getBytes());
				
				// Jsoup parsing and string scanning run on this thread; only the step posted back
				// to the UI thread touches views and Globals.
				Thread t = new Thread() {
					public void run() {
						
						final JSONObject trackDetails = new JSONObject();
						final ArrayList<JSONObject> mixtapeTracks = new ArrayList<JSONObject>();
						String trackUrl;
						JSONArray artistTags;
						
						try {
							Document doc = Jsoup.parse(responseString);
							
							Element body = doc.body();
							
							trackDetails.put("url", url);
							
							// get(0) throws when the page has no such element; the catch then
							// leaves trackDetails without trackUrl, so the page is ignored.
							Element entryElem = body.getElementsByAttributeValue("class", "single-entry-title").get(0);
	        				String fullTitle = entryElem.text();
	        				
	        				trackDetails.put("fullTitle", fullTitle);
	        				
	        				String artist = null;
							String trackTitle = null;
							
							// E.g. "Artist – Song Ft. Guest" gives artist "Artist Ft. Guest" and
							// title "Song"; ftIndex-1 drops the space before "Ft.", and a title
							// starting with "Ft." makes substring throw, which the catch ends.
							int dashIndex = fullTitle.indexOf(" – ");
							if (dashIndex >= 0) {
								artist = fullTitle.substring(0, fullTitle.indexOf(" – "));
								trackTitle = fullTitle.substring(fullTitle.indexOf(" – ")+3);
								int ftIndex = trackTitle.indexOf("Ft.");
								if (ftIndex >= 0) {
									artist += " "+trackTitle.substring(ftIndex);
									trackTitle = trackTitle.substring(0, ftIndex-1);
								}
    			                trackDetails.put("artist", artist);
    			                trackDetails.put("trackTitle", trackTitle);
							}
	        				
	                        Element entryParentElem = entryElem.parent();
	                        // E.g. the class "post tag-foo tag-bar-baz" yields the tags ["foo",
	                        // "bar-baz"]: each pass cuts past "tag-" and reads up to the next
	                        // space or the end.
	                        String artistTagsStr = entryParentElem.attr("class");
	        				int artistTagsIndex = artistTagsStr.indexOf("tag-");
	        				artistTags = new JSONArray();
	        				while(artistTagsIndex >= 0) {
	        					artistTagsStr = artistTagsStr.substring(artistTagsIndex+4);
	        					int nextSpaceIndex = artistTagsStr.indexOf(" ");
	        					String tag = artistTagsStr;
	        					if (nextSpaceIndex >= 0) {
	        						tag = artistTagsStr.substring(0, nextSpaceIndex);
	        					}
	        					artistTags.put(tag);
	        					artistTagsIndex = artistTagsStr.indexOf("tag-");
	        				}
	                        trackDetails.put("artistTags", artistTags);
	                        
	                        Elements thumbnailElems = body.getElementsByAttributeValue("class", "single-thumb");
	        				// Cover art, track URL and the mixtape list are only read when a
	        				// thumbnail block exists; without one no trackUrl is set and the page
	        				// is ignored.
	        				if (thumbnailElems.size() > 0) {
	    	                    Element thumbnailElem = thumbnailElems.get(0);
	    	                    Element thumbnailImg = thumbnailElem.getElementsByTag("img").get(0);

	    	                    // The img src is taken as a path on the site and given its host in
	    	                    // front.
	    	                    String coverArtUrl = "http://www.music-site.example"+thumbnailImg.attr("src");
	    	                    trackDetails.put("coverArtUrl", coverArtUrl);

	    	                    Log.d("DEBUG", "cover art url: "+coverArtUrl);
	        				
	        					body.getElementsByAttributeValue("class", "am-wrap");
	                        
	        					// The track URL is the quoted value following the first "\"," in the jQuery ready script
	        					int scriptIndex = responseString.indexOf("jQuery(document).ready(function()");
	        					String scriptStr = responseString.substring(scriptIndex+"jQuery(document).ready(function()".length());
	        					String jsonStr = scriptStr.substring(0, scriptStr.indexOf(";//ready"));
	        					
	        					// E.g. a script text holding "player","song.mp3" gives song.mp3:
	        					// skip past the first quote-comma, then the next opening quote,
	        					// and take text up to the closing quote.
	        					String trackUrlStr = jsonStr.substring(jsonStr.indexOf("\",")+2);
	        					trackUrlStr = trackUrlStr.substring(trackUrlStr.indexOf("\"")+1);
	        					int quoteIndex = trackUrlStr.indexOf("\"");
	        					trackUrl = trackUrlStr.substring(0, quoteIndex);
	        					trackDetails.put("trackUrl", trackUrl);
	        					trackDetails.put("sourceType", "url");
	        					
	        					Elements buyLinkElems = body.getElementsByAttributeValue("class", "itunes-link");
		        				if (buyLinkElems.size() > 0) {
		        					Element buyLinkElem = buyLinkElems.get(0);
		        					String buyLink = buyLinkElem.attr("href");
		        					if (buyLink != null) {
		        						trackDetails.put("buyLink", buyLink);
		        					}
		        				}
		        				
		        				// A mixtape's script lists several {title, mp3} entries: each one is a track
		        				Matcher entry = Pattern.compile("\\{title:\"([^\"]*)\",mp3:\"([^\"]*)\"").matcher(jsonStr);
		        				while (entry.find()) {
		        					// Each track starts as a copy of the page details, so it keeps
		        					// the page's url, artist, cover art and buy link, with its own
		        					// title and URL.
		        					JSONObject track = new JSONObject(trackDetails.toString());
		        					track.put("trackTitle", entry.group(1));
		        					track.put("trackUrl", entry.group(2));
		        					track.put("isMixtapeTrack", true);
		        					mixtapeTracks.add(track);
		        				}
	        				}
		    			} catch(Exception e) {
		    				e.printStackTrace();
		    			}
						
						((Activity) getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								// a page with no track to play changes nothing, as a page that fails to load
								if (!trackDetails.has("trackUrl")) {
									mIsLoading = false;
									return;
								}
								
				    			Globals.incrementAdCount(getContext());
				        		
								mIsLoading = false;
								Globals.trackDetails = trackDetails;
								// Only two or more entries replace Globals.tracks, and never in
								// radio mode, where trackIndex must keep pointing into radioUrls;
								// a single entry plays the page-level track.
								if (mixtapeTracks.size() > 1 && !Globals.isRadio) {
									Globals.tracks = mixtapeTracks;
									Globals.trackIndex = 0;
									Globals.trackDetails = mixtapeTracks.get(0);
								}
								
								loadDetails(mTrackChangedListener);
								// Starts the new track through the same path as a tap on the play
								// icon.
								onRemotePlayPause();
								Globals.playInterstitial(getContext());
							}
						});
					}
				};
				
				t.start();
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d("DEBUG", "getting home page failed! "+error.toString());
				// A failed fetch only clears the loading flag; nothing else changes.
				mIsLoading = false;
			}
		});
	}
	
	/**
	 * Retrofit builds the implementation; the callback form makes the request asynchronous.
	 */
	public interface RadioPageService {
		
		@GET("/")
		void getPage(Callback<Response> callback);
	}

}
