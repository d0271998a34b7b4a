package cylenix.apps.androida;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

// The host's text toasts carry their text view, as Android gives them to an app that targets SDK 21
// (QuickUtils styles that view); Robolectric's own toasts have none.
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Built by ShadowToast, so the toast is still recorded and
        // ShadowToast.getTextOfLatestToast in the tests reads its text.
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
