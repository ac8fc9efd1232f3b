/*
 * Screen that shows the frmabout layout and closes itself when onbtnClickCancel is called with a
 * view, as a layout click handler would call it.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;

import rhen.taxiandroid.ngui.fort.R;

public class frmAbout extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmabout);
    }

    public void onbtnClickCancel(View v) {
        finish();
    }

}
