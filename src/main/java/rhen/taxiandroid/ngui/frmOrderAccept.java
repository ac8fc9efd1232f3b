/*
 * Shows the session's current order and keeps it up to date: setupViews renders it, then a Timer
 * posts refreshOrder to the UI thread once a second. In state 6, refreshOrder relabels the left
 * button once, rewrites the pickup line with the meter's distance to the order and shows the
 * meter's remaining time. In other states it shows a waiting message. Each tick also updates the
 * status bar and cost line, and re-applies the session's current screen once the navigator was
 * launched over timeoutSeconds ago. The left button shows screen (0,0) in states 12 and 121. In
 * substates 0, 6 and 7 it primes the meter and shows (-2,0).
 */
package rhen.taxiandroid.ngui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import money.text.Currency;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rhen.taxiandroid.format.Formats;
import rhen.taxiandroid.packet.CostType;
import rhen.taxiandroid.packet.OrderCost;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.ngui.fort.R;

public class frmOrderAccept extends LoadingActivity {

    /**
     * Holds the status bar view between onStart, which adds it, and onStop, which removes it.
     */
    private LinearLayout parentLayout;
    /**
     * Replaced from the client state in setupViews and on every state-6 tick of refreshOrder;
     * showOrder, updateCost and the left button read it.
     */
    private OrderRecord order;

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
    private TextView otherRegionText;
    private Button leftButton;
    /**
     * Seconds after a navigator launch before the current state is applied again (see
     * refreshOrder).
     */
    final int   timeoutSeconds = 180;
    private TextView orderCostText;
    private LinearLayout dataLayout;
    private LinearLayout orderCostLayout;
    /**
     * Created in setupViews and cancelled in onDestroy, so no tick posts refreshOrder after the
     * screen is gone.
     */
    private Timer refreshTimer;

    /**
     * The prefixes are the layout's initial label texts, captured in onCreate so showOrder and
     * refreshOrder can rewrite the lines without order text piling up.
     */
    private String commentsPrefix;
    private String fromPrefix;
    private String toPrefix;
    private String categoryPrefix;
    private String clientPrefix;
    private String statusPrefix;

    private Context context;

    /**
     * Makes the state-6 rendering in refreshOrder (showOrder plus relabelling the left button)
     * happen once rather than on every tick.
     */
    boolean taximeterShown = false;

    /**
     * Time the navigator was last launched, or null when no re-apply is pending; refreshOrder
     * clears it after the timeout.
     */
    private Date lastNavitelTime;

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	StatusBarView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
         super.onCreate(savedInstanceState);
         
         logger.debug("CatchError 26 OldState = " + getSession().getClientState().getState() 
	 				+ ",OldSubState = " + getSession().getClientState().getSubState());
         
         // Window features must be requested before setContentView, or Android throws.
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.frmorderaccept);
        
        context = this;
        
        this.timerText = (TextView) this.findViewById(R.id.tvTimer);
        this.commentsText = (TextView) this.findViewById(R.id.tvComments);
        this.fromText = (TextView) this.findViewById(R.id.tvFrom);
        this.toText = (TextView) this.findViewById(R.id.tvTo);
        this.categoryText = (TextView) this.findViewById(R.id.tvCategory);
        this.clientText = (TextView) this.findViewById(R.id.tvClient);
        this.statusText = (TextView) this.findViewById(R.id.tvStatus);
        this.ratingText = (TextView) this.findViewById(R.id.tvRating);
        this.otherRegionText = (TextView) this.findViewById(R.id.tvOtherRegionName);
        this.ratingImage = (ImageView) this.findViewById(R.id.imgRating2);
        this.ratingCountText = (TextView) this.findViewById(R.id.tvRatingCnt);
        this.leftButton = (Button) this.findViewById(R.id.btnLeft);
        this.dataLayout = (LinearLayout) this.findViewById(R.id.llData);
        this.orderCostText = (TextView) this.findViewById(R.id.tvOrderCost);
        this.orderCostLayout = (LinearLayout) this.findViewById(R.id.llOrderCost);

        // The back-arrow drawable stays until state 6; refreshOrder removes it then and puts it
        // back in every other state.
        leftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.prev_32x8), null, null, null);

        this.commentsPrefix = this.commentsText.getText().toString(); 		
        this.fromPrefix = this.fromText.getText().toString(); 			
        this.toPrefix = this.toText.getText().toString(); 				
        this.categoryPrefix = this.categoryText.getText().toString();		
        this.clientPrefix = this.clientText.getText().toString();		
        this.statusPrefix = this.statusText.getText().toString();
        this.parentLayout = (LinearLayout) this.findViewById(R.id.parentLayout);


        lastNavitelTime = null;

        // Runs after the lookups above because it colours those views.
        applyColors();
    }

    public void onClickBtnLeft(View view) {

       	// States 12 and 121 only return to screen (0,0) and leave the meter untouched.
       	if(getSession().getClientState().getState() == 12 || getSession().getClientState().getState() == 121){

       		logger.debug("CatchError 19 OldState = " + getSession().getClientState().getState() 
       				+ ",OldSubState = " + getSession().getClientState().getSubState());
       		
	                getSession().showScreen(0, 0);


        } else {

       // Outside states 12 and 121, only substates 0, 6 and 7 react; in any other substate the tap
       // has no effect.
       if(getSession().getClientState().getSubState() == 0
    		   ||getSession().getClientState().getSubState() ==7
    		   ||getSession().getClientState().getSubState() ==6){
	                // The meter gets the tariff, id, tariff grid sum and logo before its counters are reset,
	                // and all of this runs ahead of the state change.
	                getSession().getTaxometerInstance().setTariff(order.getTariff());
	                getSession().getTaxometerInstance().setOrderNumber(order.getId());
	                getSession().getTaxometerInstance().setFixedSum(order.getSummaTarifGrid());
	                getSession().getTaxometerInstance().setOrderId(order.getNameLogo());
	                getSession().getTaxometerInstance().resetCounters();
       

       		logger.debug("CatchError 20 OldState = " + getSession().getClientState().getState() 
       				+ ",OldSubState = " + getSession().getClientState().getSubState());
       		
	                getSession().showScreen(-2, 0);
                }}

    }

    public void onClickBtnNavitel(View view) {


        try {
            // Stamped before the launch attempts, so it is set even when neither navigator package
            // starts.
            lastNavitelTime = ServerClock.now();
            Intent i= new Intent();
            // startActivity throws when this component is not installed, which falls through to
            // the second package name and then to the toast.
            i.setComponent(new ComponentName("com.navitel","com.navitel.Navitel"));
            startActivity(i);
        } catch (Exception e1) { 
            try {
                Intent i= new Intent();
                i.setComponent(new ComponentName("com.navitelnavigator","com.navitelnavigator.Navitel"));
                startActivity(i);
            } catch (Exception e) {                 	          
                Toast.makeText(this, "Навител не установлен...", Toast.LENGTH_LONG).show();
            }
        }

    }

    public void onClickBtnMessage(View view) {
         startActivity(new Intent(this.getBaseContext(), frmMessageList.class));
    }

    public void onClickBtnMenu(View view) {
    	startActivity(new Intent(this.getBaseContext(), frmOrderAcceptMenu.class));
    }

    private void showOrder(OrderRecord order){
        // The region line appears only when the order's district index differs from the current
        // region's index, and then names the order's district.
        if(this.order.getDistrictIdx()!=settings.getCurrentRegion().getIndex()){
            otherRegionText.setText("Регион: "+ settings.getDistrictName(this.order.getDistrictIdx()));
            otherRegionText.setVisibility(View.VISIBLE);
        } else {otherRegionText.setVisibility(View.GONE);}
        
        commentsText.setText(commentsPrefix + order.getComment());
        // Distance is in metres and is shown as kilometres with at most one decimal, using the
        // default locale's separator: 2340 gives "2.3км. " and 3000 gives "3км. ".
        fromText.setText(fromPrefix + new DecimalFormat("#.#").format((double)order.getDistance()/1000) + "км. "  + order.getFrom());
        toText.setText(toPrefix + order.getTo());
        categoryText.setText(categoryPrefix + order.getPhoneCat());
        clientText.setText(clientPrefix + order.getFio());
        statusText.setText(statusPrefix + order.getStatusComplete());

        // The rating is shown only in states 0, 12 and 121, and only for a positive rating.
        if(!(getSession().getClientState().getState()==0||getSession().getClientState().getState()==12||getSession().getClientState().getState() ==121)||order.getRating()<=0) {
            ratingText.setVisibility(View.GONE);
            ratingImage.setVisibility(View.GONE);
            ratingCountText.setVisibility(View.GONE);
        }
        else {
            ratingText.setVisibility(View.VISIBLE);
            ratingImage.setVisibility(View.VISIBLE);
            ratingCountText.setVisibility(View.VISIBLE);

            // Ratings outside 1 to 5 keep whatever image the view already has.
            if (order.getRating() == 1)
                ratingImage.setImageResource(R.drawable.ratingb1);
            if (order.getRating() == 2)
                ratingImage.setImageResource(R.drawable.ratingb2);
            if (order.getRating() == 3)
                ratingImage.setImageResource(R.drawable.ratingb3);
            if (order.getRating() == 4)
                ratingImage.setImageResource(R.drawable.ratingb4);
            if (order.getRating() == 5)
                ratingImage.setImageResource(R.drawable.ratingb5);
            int lastTwoDigits = 0;
            // Last decimal digit of the count: 23 gives 3.
            int lastDigit = Integer.parseInt(Integer.toString(order.getRatingCount()).substring(Integer.toString(order.getRatingCount()).length() - 1));
            // The last two digits are taken only above 10; for 10 and below they stay 0, so the
            // teens check cannot match.
            if(order.getRatingCount()>10)
                lastTwoDigits = Integer.parseInt(Integer.toString(order.getRatingCount()).substring(Integer.toString(order.getRatingCount()).length() - 2));

            // Russian plural form of the rating count
            String ratingWord = " оценка";
            // Traces: 12 or 112 hit the teens and give "оценок"; 21 has last digit 1 and gives
            // "оценка"; 3 or 24 give "оценки"; 10 or 25 give "оценок".
            if ((lastTwoDigits >= 11) && (lastTwoDigits <= 19))
                ratingWord = " оценок";
            else if (lastDigit == 1)
                ratingWord = " оценка";
            else if ((lastDigit >= 2) && (lastDigit <= 4))
                ratingWord = " оценки";
            else
                ratingWord = " оценок";

            ratingCountText.setText(order.getRatingCount() + ratingWord);
        }

    }

    @Override
    protected void onStart() {
    	// The first start creates the view; later starts reuse it and register its battery
    	// receiver again, balancing the unregister in onStop.
    	if (statusView == null) 
            statusView = new StatusBarView(this);
    	else
    		statusView.registerBatteryReceiver(this);
    	// Added on every start and removed in onStop, so the view is never added while still
    	// attached.
    	parentLayout.addView(statusView);
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	logger.debug("CatchError 27 OldState = " + getSession().getClientState().getState() 
				+ ",OldSubState = " + getSession().getClientState().getSubState());
    	parentLayout.removeView(statusView);
    	statusView.unregisterBatteryReceiver(this);
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	logger.debug("CatchError 28 OldState = " + getSession().getClientState().getState() 
				+ ",OldSubState = " + getSession().getClientState().getSubState());
        super.onDestroy();
        // Stops the timer so no further refreshOrder calls are posted.
        if(refreshTimer!=null) refreshTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back and Home, so these keys do not leave this screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

  /**
   * Formats a signed duration as "mm:ss сек.", truncating toward zero: 125000 gives "02:05 сек."
   * and -65000 gives "-01:05 сек.". Any duration of 60 minutes or more in either direction gives
   * the fixed text.
   */
  public String formatTime(long millis){

      Integer minutes=(new Long(millis/(60*1000))).intValue();
      // Seconds are the remainder after whole minutes, so they share the sign of millis: -65000
      // gives minutes -1 and seconds -5.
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

    private void refreshOrder(){
    	// State 6 re-reads the order on every tick, so changes in the client state reach the
    	// screen.
    	if(getSession().getClientState().getState()==6){
    		order = getSession().getClientState().getOrderRecord();
            if(!taximeterShown) {
                showOrder(order);
                leftButton.setText("\u0422\u0430\u043ac\u043e\u043c\u0435\u0442\u0440");
                leftButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                taximeterShown = true;
            }
    		double total= getSession().getTaxometerInstance().getDistToOrder();


    		getSession().getTaxometerInstance().updateEkipInPlace();
    		// The meter's distance replaces the address line only when distance display is enabled
    		// and the value is positive, so 1500 gives "1.5км. ". Otherwise only the address
    		// follows the prefix.
    		if (settings.isDistanceEnabled()) {
    			if(total>0)
    			fromText.setText(fromPrefix + new DecimalFormat("#.#").format((double)total/1000) +"км. "+ order.getFrom());
    			else fromText.setText(fromPrefix+" "+order.getFrom());
    		}
    		else fromText.setText(fromPrefix+ " "+order.getFrom());

    		// The remaining time comes from the meter in milliseconds; formatTime shows a negative
    		// value with a leading minus.
    		this.timerText.setText("Таймер: "+formatTime(getSession().getTaxometerInstance().getRemainingTime().getTime()));
    		 }
    	        else  {
    	            // Every tick outside state 6 shows the waiting text and puts the back arrow
    	            // back on the left button.
    	            this.timerText.setText("Таймер: Ждите подтверждения заказа");
                    leftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.prev_32x8), null, null, null);
                }

        // Re-apply the current state once the navigator has been open longer than the timeout
        if(lastNavitelTime!=null && ServerClock.now().getTime()/1000-lastNavitelTime.getTime()/1000 > timeoutSeconds){

    			// Cleared first so the screen is re-applied once per navigator launch, not on
    			// every later tick. Both times are truncated to whole seconds, so this fires on
    			// the first tick more than 180 s after the launch.
    			lastNavitelTime = null;
    			
    			logger.debug("CatchError 21 OldState = " + getSession().getClientState().getState() 
	    				+ ",OldSubState = " + getSession().getClientState().getSubState());
    			
    			getSession().showScreen(getSession().getClientState().getState(),getSession().getClientState().getSubState());


            }


        // The status bar and cost line are refreshed on every tick in every state.
        statusView.updateView();
        updateCost();


    }


    /**
     * Hidden when the cost type is UNKNOWN or the cost is not positive. APPROXIMATE costs get the
     * type's symbol as a prefix. The currency comes from the settings only when the order has a
     * tariff, otherwise Currency.UNKNOWN is used.
     */
    private void updateCost(){
        OrderCost orderCost = this.order.getOrderCost();
        if(this.order==null || orderCost.getCostType().equals(CostType.UNKNOWN) || orderCost.getCost().compareTo(BigDecimal.ZERO)<=0){
            this.orderCostLayout.setVisibility(View.GONE);
        }
        else{
        Currency currency = Currency.UNKNOWN;
        if(this.order.getTariff()!=null) {
            currency=Currency.parse(settings.getCurrencyCode());
        }
        Formats formats = new Formats(currency);
            this.orderCostLayout.setVisibility(View.VISIBLE);
        String costStr = formats.money.formatFull(orderCost.getCost());
        if(orderCost.getCostType().equals(CostType.APPROXIMATE)) {
            costStr = orderCost.getCostType().getSymbol() + costStr;
        }
            this.orderCostText.setText(costStr);
        }
    }
    
    @Override
    protected void setupViews() {


	        // refreshOrder runs here synchronously and again on the timer's first tick, which has
	        // no delay.
	        order = getSession().getClientState().getOrderRecord();
	        showOrder(order);
	        refreshOrder();
	        refreshTimer = new Timer();
	        refreshTimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	                // The TimerTask runs on the timer's own thread; posting to timerText moves
	                // refreshOrder onto the UI thread, where views may be changed.
	                timerText.post(new Runnable() {
	                    public void run() {
	                    	refreshOrder();                   
	                        }
	                });
	            }
	        }, 0, 1000);
    }
    /**
     * The night theme switches to dark green and blackens the data area; the day theme leaves the
     * data area's background as the layout sets it.
     */
    private void applyColors(){
        int greenColor = getResources().getColor(R.color.Green);
        if (!settings.isDayTheme()){
            greenColor = getResources().getColor(R.color.Green_dark);
            this.dataLayout.setBackgroundColor(getResources().getColor(R.color.Black));
        }
        this.clientText.setBackgroundColor(greenColor);
        this.commentsText.setBackgroundColor(greenColor);
        this.orderCostLayout.setBackgroundColor(greenColor);
        this.toText.setBackgroundColor(greenColor);
    }

}
