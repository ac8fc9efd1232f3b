/*
 * Base for the app's screens. On create it reads the application's settings to pick the day or
 * night theme and the requested orientation, then keeps the shared session. On each resume of any
 * screen except the two message screens, it posts a single check for one second later; if active
 * messages exist, that check opens the message root screen in a new task. Pausing drops any check
 * still pending. The static resumed flag follows the latest resume or pause of any subclass.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.ngui.fort.R;

public class BaseActivity extends Activity {
    /**
     * Static, so all instances share it: each resume sets it and each pause clears it, and it
     * holds the result of whichever call came last.
     */
    public static boolean resumed=false;
    protected Session session;
    protected AppSettings settings;
    Handler handler=new Handler();
    private org.slf4j.Logger logger= org.slf4j.LoggerFactory.getLogger(getClass());

    protected Session getSession() {
        return session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        // Settings come from the application object, and the theme is set before super.onCreate so
        // that views inflated later by subclasses use it.
        this.settings=((TaxiApplication)getApplication()).getSettings();
        if(settings.isDayTheme()) {
            setTheme(R.style.DayTheme);
        } else {
            setTheme(R.style.NightTheme);
        }
        super.onCreate(savedInstanceState);
        session=Session.getInstance();
        if(settings!=null) {
            applyOrientation(settings.getOrientation());
        }
    }

    private void applyOrientation(int orientation) {
        // Values 0 to 3 map to portrait, landscape, reverse portrait and reverse landscape; any
        // other value leaves the requested orientation as it was.
        switch(orientation) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    @Override
    protected void onResume() {
        logger.debug("onResume");
        // The message screens skip the check, so showing them never schedules another launch of
        // the message root.
        if(!(this instanceof frmMessageRoot)&&!(this instanceof frmMessage)) {
            // The runnable does not re-post itself, so messages are checked once per resume, one
            // second after it.
            handler.postDelayed(messageChecker,1*1000);
        }
        super.onResume();
        resumed=true;
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        if(!(this instanceof frmMessageRoot)&&!(this instanceof frmMessage)) {
            // A null token removes every callback and message on this handler, which cancels a
            // check that has not yet fired.
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
        resumed=false;
    }

    @Override
    protected void onStart() {
        logger.debug("onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        logger.debug("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        logger.debug("onNewIntent");
        super.onNewIntent(intent);
    }

    private Runnable messageChecker=new Runnable() {
        @Override
        public void run() {
            // The launch goes through the application context, which has no task of its own, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            if(frmMessage.getCountActiveMessages()>0) {
                Intent intent=new Intent(getBaseContext(),frmMessageRoot.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(intent);
            }
        }
    };
}
