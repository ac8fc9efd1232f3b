/*
 * Sets up the second menu page so its buttons mirror the current settings: the alarm button's role
 * and visibility, the sound icon for free-order alerts, and the theme icon. AppSettings is read
 * once in onCreate, so the icons show the state at the moment the screen opens.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

public class frmMainMenuTwo extends VolumeActivity {

    private int alarmMode;
    private Button alarmButton;
    Button soundButton;
    Button themeButton;

    private AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmmainmenutwo);
        appSettings = ((TaxiApplication) getApplicationContext()).getSettings();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // alarmMode stays 0 when there are no extras or the key is missing; any non-zero value
            // turns the alarm button into the photo inspection button.
            alarmMode = extras.getInt("alarmmode", 0);
        }
        alarmButton = (Button) findViewById(R.id.btnAlarm2);

        // The alarm button is shown only when isPayByCardEnabled is true. Otherwise it stays hidden but
        // keeps its space.
        if (appSettings.isPayByCardEnabled()) {
            // For example, alarmmode 1 shows the shoot icon with the Фотоосмотр label, while 0
            // shows the alarm icon with Тревога.
            if (alarmMode != 0) {
                alarmButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
                alarmButton.setText("Фотоосмотр");
            } else {
                alarmButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.alarm_32x8), null, null);
                alarmButton.setText("Тревога");
            }
            alarmButton.setVisibility(View.VISIBLE);
        } else {
            alarmButton.setVisibility(View.INVISIBLE);
        }

        soundButton = (Button) findViewById(R.id.btnSoundFreeOrder);
        // The icon shows the current state: volume_on when sound for free orders is enabled,
        // volume_off otherwise.
        if (appSettings.isSoundFreeOrder()) {
            soundButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.volume_on), null, null);
        } else {
            soundButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.volume_off), null, null);
        }


        themeButton = (Button) findViewById(R.id.btnThemeMode);
        // Only the exact strings day and night get their own icons; any other theme mode value
        // gets the auto icon.
        if (appSettings.getThemeMode().equals("day")) {
            themeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.theme_day), null, null);
        } else
        if (appSettings.getThemeMode().equals("night")) {
            themeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.theme_night), null, null);
        } else {
            themeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.theme_auto), null, null);
        }
    }

    public void onClickBtnBack(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
