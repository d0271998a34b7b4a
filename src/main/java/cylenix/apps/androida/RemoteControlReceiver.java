/*
 * Turns media-button broadcasts into calls on Globals.remoteControlsDelegate and does nothing
 * while no delegate is set. Only key-down events act, so a press and release pair makes one call.
 * Play, pause and play/pause all map to the same toggle, next and previous map to their own calls,
 * and other key codes are ignored.
 */
package cylenix.apps.androida;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context,Intent intent){
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && null != Globals.remoteControlsDelegate) {
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event.getAction() == KeyEvent.ACTION_DOWN){
                Log.d("DEBUG", "onReceive REMOTE!! " + event.getKeyCode());

                if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()){
                    Globals.remoteControlsDelegate.onRemotePlayPause();
                } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()){
                    Globals.remoteControlsDelegate.onRemotePlayPause();
                } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()){
                    Globals.remoteControlsDelegate.onRemotePlayPause();
                } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()){
                    Globals.remoteControlsDelegate.onRemoteNext();
                } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()){
                    Globals.remoteControlsDelegate.onRemotePrev();
                }
            }
        }
    }
}
