package rhen.taxiandroid.ngui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import rhen.taxiandroid.ngui.fort.R;

/**
 * Menu whose buttons show the action each toggle will take, based on the current flags.
 */
public class frmMainMenu3 extends VolumeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmmainmenu3);
        settings = ((TaxiApplication) getApplicationContext()).getSettings();

        Button btnMeetingOrder = (Button) findViewById(R.id.btnMeetOrder);
        // isMeetOrder decides whether the button is shown. INVISIBLE keeps its place in the layout.
        if (settings.isMeetOrder()) {
            btnMeetingOrder.setVisibility(View.VISIBLE);
            Drawable imgBtnMeetingOrder;
            // The label offers the opposite of the current state: when isMeetOrderForAuto is off, the button
            // offers to enable.
            if (!settings.isMeetOrderForAuto()) {
                imgBtnMeetingOrder = getResources().getDrawable(R.drawable.people_meet);
                btnMeetingOrder.setText("Включить назначение встречных заказов");
            } else {
                imgBtnMeetingOrder = getResources().getDrawable(R.drawable.people_meet_blocked);
                btnMeetingOrder.setText("Выключить назначение встречных заказов");

            }
            btnMeetingOrder.setCompoundDrawablesWithIntrinsicBounds(null, imgBtnMeetingOrder, null, null);
        } else {
            btnMeetingOrder.setVisibility(View.INVISIBLE);
        }
        Button btnPredvarOrder = (Button) findViewById(R.id.btnPredvarOrder);
        // Same rule for predvarOrderForAuto, read from the settings. Here the resource-id overload
        // of the icon setter is used.
        if (!settings.isPredvarOrderForAuto()) {
            btnPredvarOrder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.accept, 0, 0);
            btnPredvarOrder.setText("Включить назначение предварительных заказов");
        } else {
            btnPredvarOrder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.close_32x8, 0, 0);
            btnPredvarOrder.setText("Выключить назначение предварительных заказов");
        }
    }

}
