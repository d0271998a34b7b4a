/*
 * Holds app-wide playback state as static fields that activities and views read and write
 * directly: the shared MediaPlayer and its flags, the current track and queue, the radio page
 * list, and the RemoteControlClient for system media controls. It also keeps a persisted play
 * count in the "adCount" setting and shows an interstitial once enough plays have built up. The
 * flags are kept by hand next to the player, so code that swaps players must update them too.
 */
package cylenix.apps.androida;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONObject;

public class Globals {
	
	/**
	 * The three transport actions; remoteControlsDelegate holds the object that takes them.
	 */
	public interface RemoteControlsInterface {
		public void onRemotePlayPause();
		public void onRemoteNext();
		public void onRemotePrev();
	}
	
	// plays between two interstitials
	private static final int PLAYS_PER_INTERSTITIAL = 5;
	// Google's sample interstitial unit: the app's own AdMob unit goes here
	private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
	
	/**
	 * Null when nothing is loaded; stopAndCleanPlayer releases and clears it.
	 */
	public static MediaPlayer mediaPlayer;
	/**
	 * Not derived from mediaPlayer; stopAndCleanPlayer resets it to false.
	 */
	public static boolean isPlaying;
	/**
	 * Set by TrackActivity: true for radio, false when a single track or post page is opened.
	 */
	public static boolean isRadio;
	public static boolean isRepeatOn;
	public static boolean isShuffleOn;
	
	public static JSONObject trackDetails;
	public static ArrayList<JSONObject> tracks;
	public static ArrayList<Integer> trackIndexes;
	/**
	 * TrackActivity reads it as the index into radioUrls of the page to load.
	 */
	public static int trackIndex;
	public static ArrayList<String> radioUrls;
	public static String playlistId;
	
	public static boolean remoteConnected;
	public static RemoteControlClient remoteControlClient;
	public static RemoteControlsInterface remoteControlsDelegate;
	
	public static boolean isSameTrack(JSONObject track) {
		// Tracks match on trackUrl alone; optString gives "" for a missing key, so two tracks that
		// both lack one also match.
		return trackDetails != null && trackDetails.optString("trackUrl").equals(track.optString("trackUrl"));
	}
	
	public static void stopAndCleanPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
	}
	
	public static void startRemoteControls(Context context, Bitmap bitmap) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		ComponentName receiver = new ComponentName(context, RemoteControlReceiver.class);
		// The receiver is registered on every call; the client below is built and registered only
		// the first time.
		audioManager.registerMediaButtonEventReceiver(receiver);
		
		if (remoteControlClient == null) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(receiver);
			// Media button broadcasts go to RemoteControlReceiver, the same component registered
			// above.
			remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));
			audioManager.registerRemoteControlClient(remoteControlClient);
			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
					| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
					| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
		}
		remoteConnected = true;
		
		// State and metadata are pushed on every call, so the controls follow the current track.
		remoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
		
		if (trackDetails != null) {
			RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
			// Falls back to fullTitle when trackTitle is absent.
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackDetails.optString("trackTitle", trackDetails.optString("fullTitle")));
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, trackDetails.optString("artist"));
			// editMetadata(true) starts from empty, so without a bitmap no earlier artwork is
			// kept.
			if (bitmap != null) {
				editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
			}
			editor.apply();
		}
	}
	
	public static void incrementAdCount(Context context) {
		// Read, add one, write back as text: a count of 4 is stored as "5".
		QuickUtils.setSetting(context, "adCount", String.valueOf(getAdCount(context) + 1));
	}
	
	public static void playInterstitial(final Context context) {
		// E.g. at a count of 5 an ad is requested; at 4 nothing happens.
		if (getAdCount(context) >= PLAYS_PER_INTERSTITIAL) {
			final InterstitialAd interstitial = new InterstitialAd(context);
			interstitial.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
			// the count starts again only once an ad has loaded and shows
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					QuickUtils.setSetting(context, "adCount", "0");
					interstitial.show();
				}
			});
			interstitial.loadAd(new AdRequest.Builder().build());
		}
	}
	
	private static int getAdCount(Context context) {
		String adCount = QuickUtils.getSetting(context, "adCount");
		// An empty setting counts as zero; any other value must parse as an int.
		return adCount.length() == 0 ? 0 : Integer.parseInt(adCount);
	}
}
