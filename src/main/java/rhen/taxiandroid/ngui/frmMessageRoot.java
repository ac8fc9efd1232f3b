/*
 * An activity that closes itself as soon as BaseActivity's onCreate has run, showing no layout.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class frmMessageRoot extends BaseActivity {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
