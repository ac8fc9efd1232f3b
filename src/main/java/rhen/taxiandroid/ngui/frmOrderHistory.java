/*
 * Shows an order from the session's history read-only, with a countdown to its finish time plus
 * its waiting minutes that refreshes once a second. setupViews reads the order, fills the labels
 * once and starts a Timer whose task posts the countdown update to the UI thread. The meter button
 * loads the order into the meter and opens frmGPSMeter. Back and Home are consumed, so only the
 * cancel and meter buttons close the screen.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Time;
import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.ngui.fort.R;

public class frmOrderHistory extends LoadingActivity {
    /**
     * Used only as a millisecond holder for the countdown; formatTime reads the value back with
     * getTime.
     */
    Time clock;
    private OrderRecord order;
    /**
     * Cancelled in onDestroy so the ticks stop once the screen is gone.
     */
    private Timer refreshTimer;
    private Context context;
    private TextView timerText;
    private TextView commentsText;
    private TextView fromText;
    private TextView toText;
    private TextView categoryText;
    private TextView clientText;
    private TextView statusText;
    private TextView ratingText;
    private ImageView ratingImage;
    private TextView ratingCountText;
    private LinearLayout dataLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.frmorderhistory);
        context = this;
        this.timerText = (TextView) this.findViewById(R.id.tvTimer);
        this.commentsText = (TextView) this.findViewById(R.id.tvComments);
        this.fromText = (TextView) this.findViewById(R.id.tvFrom);
        this.toText = (TextView) this.findViewById(R.id.tvTo);
        this.categoryText = (TextView) this.findViewById(R.id.tvCategory);
        this.clientText = (TextView) this.findViewById(R.id.tvClient);
        this.statusText = (TextView) this.findViewById(R.id.tvStatus);
        this.ratingText = (TextView) this.findViewById(R.id.tvRating);
        this.ratingImage = (ImageView) this.findViewById(R.id.imgRating2);
        this.ratingCountText = (TextView) this.findViewById(R.id.tvRatingCnt);
        this.dataLayout = (LinearLayout) this.findViewById(R.id.llData);
        clock = new Time(0);
        applyColors();
    }

    /**
     * Closes without touching the meter.
     */
    public void onClickBtnCansel(View view) {
        this.finish();
    }

    /**
     * Loads the meter with the order's tariff, id, tariff grid sum and logo, as frmOrderAccept
     * does, then opens frmGPSMeter and closes this screen.
     */
    public void onClickBtnTaxometr(View view) {
        Intent intent = new Intent(this.getBaseContext(), frmGPSMeter.class);
        getSession().getTaxometerInstance().setTariff(order.getTariff());
        getSession().getTaxometerInstance().setOrderNumber(order.getId());
        getSession().getTaxometerInstance().setFixedSum(order.getSummaTarifGrid());
        getSession().getTaxometerInstance().setOrderId(order.getNameLogo());
        getSession().getTaxometerInstance().resetCounters();
        startActivity(intent);
        finish();
    }

    private void showOrder(OrderRecord order){

        // Appends to the label texts from the layout, so it must run only once; a second call
        // would repeat the order data.
        commentsText.setText(commentsText.getText() + order.getComment());
        fromText.setText(fromText.getText() + order.getFrom());
        toText.setText(toText.getText() + order.getTo());
        categoryText.setText(categoryText.getText() + order.getPhoneCat());
        clientText.setText(clientText.getText() + order.getFio());
        statusText.setText(statusText.getText() + order.getStatusComplete());
        // The rating is always hidden on this screen.
        ratingText.setVisibility(View.GONE);
        ratingImage.setVisibility(View.GONE);
        ratingCountText.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(refreshTimer!=null) refreshTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Same conversion as in frmOrderAccept: 90000 gives "01:30 сек.", -30000 gives "-00:30 сек.",
     * and 60 minutes or more in either direction gives the fixed text.
     */
    public String formatTime(long millis){

        Integer minutes=(new Long(millis/(60*1000))).intValue();
        Integer seconds=(new Long((millis-(minutes*60*1000))/1000)).intValue();

        String retStr;

        if(Math.abs(minutes)>=60) {retStr = "Прошло больше часа";}
        else{

            String m=String.valueOf(Math.abs(minutes));
            String s=String.valueOf(Math.abs(seconds));

            if(m.length()==1) m="0"+m;
            if(s.length()==1) s="0"+s;

            if(millis>=0) retStr = m+":"+s;
            else{retStr ="-"+m+":"+s;}

            retStr+=" сек.";
        }

        return retStr;
    }


    @Override
    protected void loadData() {
    }

    @Override
    protected void onDataLoaded() {
    }

    @Override
    protected void setupViews() {
        // The history order must be set before this screen opens, because showOrder and every tick
        // dereference it.
        order = getSession().getHistoryOrder();
        showOrder(order);
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's thread; the post moves the view update onto the UI
                // thread.
                timerText.post(new Runnable() {
                    public void run() {
                        // The deadline is the finish time plus the waiting minutes. With waiting 5
                        // and now one minute after finish, 300000 - 60000 = 240000 ms, shown as
                        // "04:00 сек.". Past the deadline the value turns negative and is shown
                        // with a minus.
                        clock.setTime(order.getFinishOrderTime().getTime() + order.getWaiting()*60*1000 - ServerClock.now().getTime());
                        timerText.setText("Таймер: "+formatTime(clock.getTime()));
                    }
                });
            }
        }, 0, 1000);
    }

    private void applyColors(){
        // The night theme uses dark green and a black data area; only the client, comments and
        // destination lines are tinted here.
        int greenColor = this.getResources().getColor(R.color.Green);
        if (!settings.isDayTheme()){
          greenColor = this.getResources().getColor(R.color.Green_dark);
            this.dataLayout.setBackgroundColor(this.getResources().getColor(R.color.Black));
        }
        clientText.setBackgroundColor(greenColor);
        commentsText.setBackgroundColor(greenColor);
        toText.setBackgroundColor(greenColor);
    }

}
