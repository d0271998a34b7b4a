/*
 * Offers one setting, repeat, as a button whose label shows its state. Each tap flips
 * Globals.isRepeatOn, saves it under "isRepeatOn", which HomeActivity reads back on create, and
 * relabels the button; the back button just closes the screen.
 */
package cylenix.apps.androida;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class SettingsActivity extends Activity implements View.OnClickListener {

    private TextView mTitleLabel;
    private TextView mRepeatButton;
    private View mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        mTitleLabel = (TextView)findViewById(R.id.titleLabel);
        mTitleLabel.setTypeface(QuickUtils.getFont(this, "LeagueGothic-Regular.otf"));
        mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

        mBackButton = findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        mRepeatButton = (TextView)findViewById(R.id.repeatButton);
        mRepeatButton.setTypeface(QuickUtils.getFont(this, "BebasNeue.otf"));
        mRepeatButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        mRepeatButton.setOnClickListener(this);
        // Labelled from the flag already in Globals, so the first draw matches the saved state.
        showRepeat();
    }

    @Override
    public void onClick(final View v) {
        if (v == mBackButton){
            finish();
        } else if (v == mRepeatButton){
            Globals.isRepeatOn = !Globals.isRepeatOn;
            // String.valueOf gives exactly the "true" or "false" text HomeActivity compares
            // against.
            QuickUtils.setSetting(this, "isRepeatOn", String.valueOf(Globals.isRepeatOn));
            showRepeat();
        }
    }

    private void showRepeat(){
        mRepeatButton.setText(Globals.isRepeatOn ? "REPEAT ON" : "REPEAT OFF");
    }
}
