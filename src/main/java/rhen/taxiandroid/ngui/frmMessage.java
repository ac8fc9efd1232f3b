/*
 * Shows a caption and a message in a window that closes itself after a countdown of "time" ticks,
 * one second apart. The exit button stays disabled for three seconds unless "nodelay" is set.
 * onStart runs progressTicker, which moves the seek bar one step per call and reposts itself until
 * the bar reaches its max, then finishes; onStop removes the pending tick. A static counter tracks
 * open message windows: onCreate raises it only on a fresh creation, and onStop lowers it only
 * when the activity is finishing.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rhen.taxiandroid.ngui.fort.R;

public class frmMessage extends BaseActivity {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shared by every instance and read through getCountActiveMessages. It equals fresh creations
     * minus finished windows, so a recreation after a configuration change changes it in neither
     * direction.
     */
    public static volatile int countActiveMessages = 0;

    Handler timerHandler = new Handler();
    SeekBar progressBar;
    Button exitButton;
    String message;
    boolean noDelay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmmessage);
        Bundle extras = getIntent().getExtras();
        // The countdown length in ticks, and also the seek bar's max; a missing extra reads as 0.
        int time = extras.getInt("time");
        String caption = extras.getString("caption");
        message = extras.getString("message");
        noDelay = extras.getBoolean("nodelay");
        progressBar = (SeekBar) findViewById(R.id.sbProgress);
        // With time 0, the first tick's setProgress(1) is clamped to the max of 0, so the window
        // finishes as soon as it starts.
        progressBar.setMax(time);
        progressBar.setProgress(0);
        TextView ch = (TextView) findViewById(R.id.tvCaption);
        ch.setText(caption);
        ch.setClickable(true);
        TextView tv = (TextView) findViewById(R.id.tvMessage);
        tv.setText(message);
        tv.setClickable(true);

        exitButton=(Button) findViewById(R.id.btnExit);

        if (noDelay) {
            exitButton.setEnabled(true);
        } else {
            // The button is disabled at first, so the window cannot be closed by it during the
            // first 3000 ms.
            exitButton.setEnabled(false);
            timerHandler.postDelayed(new Runnable() {
                public void run() {
                    exitButton.setEnabled(true);
                }
            }, 3000);
        }
        logger.debug("onCreate message"
                + ", countActiveMessages = " + countActiveMessages
                + ", message = " + message);

        // A saved state exists only when Android recreates the same window, which was already
        // counted.
        if(savedInstanceState == null){
            countActiveMessages++;
            logger.debug("new message"
                    + ", countActiveMessages = " + countActiveMessages
                    + ", message = " + message);
        }
    }

    /**
     * Only finishes; the counter is lowered later in onStop, where isFinishing() is then true.
     */
    public void onbtnClickExit(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Example with time 3: onStart sets progress 1, one second later 2, one second after that 3
     * and finishes, so the window lives about time-1 seconds.
     */
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            progressBar.setProgress(progressBar.getProgress() + 1);
            if (progressBar.getProgress() >= progressBar.getMax()) {
                // No tick is pending while run() executes, so this removal does nothing beyond
                // keeping the chain ended.
                timerHandler.removeCallbacks(progressTicker);
                finish();
            } else {
                timerHandler.postDelayed(progressTicker, 1000l);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Called directly, so the first step happens at once; after a restart, progress continues
        // from where onStop left it.
        progressTicker.run();
        logger.debug("onStart message"
                + ", countActiveMessages = " + countActiveMessages
                + ", message = " + message);
    }

    @Override
    protected void onStop() {

        logger.debug("onStop message"
                + ", countActiveMessages = " + countActiveMessages
                + ", message = " + message);

        // This is true only for a real close, not for a stop caused by rotation or leaving the
        // app.
        if (isFinishing()) {

            countActiveMessages--;
            logger.debug("close message"
                    + ", countActiveMessages = " + countActiveMessages
                    + ", message = " + message);
        }

        // Drops the pending tick, so the window does not count down while stopped. The delayed
        // enable stays posted, since nothing posts it again on restart.
        timerHandler.removeCallbacks(progressTicker);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logger.debug("onDestroy message"
                + ", countActiveMessages = " + countActiveMessages
                + ", message = " + message);

    }

    public static int getCountActiveMessages() {
        return countActiveMessages;
    }
}
