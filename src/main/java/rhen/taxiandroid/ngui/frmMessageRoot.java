package rhen.taxiandroid.ngui;

import android.os.Bundle;

import org.a.b_2;
import org.a.c_2;

public class frmMessageRoot extends BaseActivity {
    private b_2 logger3 = c_2.a(getClass());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once, so it never shows a screen of its own.
        finish();
    }
}
