/*
 * A waiting screen shown while the session connects. setupViews starts a timer that fires
 * immediately and then every second, posting updateView to the view's thread. updateView shows the
 * retry count or the login state, and closes the screen once the stoyan list has arrived. The exit
 * button stops the timer, disconnects the session and closes; onDestroy also stops the timer.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.ngui.fort.R;

public class frmConnecting extends LoadingActivity {


    private TextView statusView;
    Timer pollTimer;
    int attempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.frmconnecting);

        statusView = (TextView) findViewById(R.id.tvConnection);

    }
    @Override
    protected void loadData() {
    	
    }
    @Override
    protected void onDataLoaded() {
    	
    }
    @Override
    protected void setupViews() {
    	pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {

            public void run() {
                // The timer runs on its own thread, so post moves the view update onto the view's
                // thread.
                statusView.post(new Runnable() {
                    public void run() {
                        updateView();
                    }
                });
            }
        }, 0, 1000);
    }

    public void onClickBtnExit(View v) {
        pollTimer.cancel();
        getSession().disconnect(true);
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pollTimer only exists once setupViews has run.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    private void updateView() {

        attempts = getSession().getRetryCount();
        // A retry count of 1 shows the plain text; a count of 3 appends "#3". Session state 3
        // replaces either text.
        String status = attempts > 1 ? "Подключение...\n попытка #" + attempts : "Подключение...";
        // состояние 3: выполняется вход в систему
        if (getSession().getState() == 3) {
            status = "Вход в систему...";
        }
        statusView.setText(status);
        
        // A received stoyan list is the signal that connecting is finished.
        if (getSession().isStoyanListReceived()) {
            pollTimer.cancel();
            finish();
        }

    }




}
