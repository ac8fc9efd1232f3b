/*
 * Offers a reservation order to the driver with a countdown. The "freeorder" extra picks the
 * source: a free reserved order from the session with 30 seconds, or a server offer with its own
 * timeout. setupViews fills the views and starts a one-second Timer, which updates the label and
 * closes the form at zero, refusing an offer first. Accept and cancel go either through
 * frmConfirmation and onActivityResult or straight to submitOrder, which sends the request, sets
 * RESULT_OK and finishes.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import money.text.Currency;
import rhen.taxiandroid.packet.AddressItem;
import rhen.taxiandroid.packet.CostType;
import rhen.taxiandroid.packet.OfferRequest;
import rhen.taxiandroid.packet.OfferResponseAck;
import rhen.taxiandroid.packet.OrderCost;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.packet.PacketTakeReservOrderResponse;
import rhen.taxiandroid.packet.ReservationCancelResponse;
import rhen.taxiandroid.comm.ProtocolException;
import rhen.taxiandroid.format.Formats;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.Base64Codec;

public class frmReservOrderPredlag  extends LoadingActivity {
	private TextView titleText;
	private TextView timerText;
	private TextView commentsText;
	private TextView fromText;
	private TextView toText;
	private TextView categoryText;
	private TextView clientText;
	private TextView timeText;
	private TextView ratingText;
	private TextView ratingCountText;
	private ImageView ratingImage;
	
	private Button cancelButton;
	private Button acceptButton;
	
	private OrderRecord order;
	private Context context;

    private TextView fineInfoText;
	private boolean freeOrder;
	private TextView otherRegionText;
	
	private LinearLayout dataLayout;
	private LinearLayout orderCostLayout;
	private TextView orderCostText;
	
	/**
	 * onActivityResult maps REQUEST_CANCEL to submitOrder(true) and REQUEST_ACCEPT to
	 * submitOrder(false).
	 */
	final int REQUEST_CANCEL=1;
	final int REQUEST_ACCEPT=2;
    private Timer timer;
    /**
     * Seconds left. The timer thread reads and decrements it.
     */
    int countdown;
	
	 NavigatorAppAdapter navigatorApps;
	/**
	 * True when the order reports isTakenReserve; in that case the accept button performs a
	 * refusal.
	 */
	boolean isOwnOrder=false;
	
	/**
	 * Number of ticks during which the take button stays disabled, for a free order that has not
	 * been taken yet.
	 */
	private int acceptDelay=6;
	    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		setContentView(R.layout.frmreservorderpredlag);
		
		context=this;
		
		titleText=(TextView) findViewById(R.id.tvTitle);
		
		timerText=(TextView) findViewById(R.id.tvTimer);
		
		commentsText=(TextView) findViewById(R.id.tvComments);

		fromText=(TextView) findViewById(R.id.tvFrom);
		
		toText=(TextView) findViewById(R.id.tvTo);
		 ratingText=(TextView) findViewById(R.id.tvRating);
		 ratingImage = (ImageView) findViewById(R.id.imgRating2);
		 
		 ratingCountText=(TextView) findViewById(R.id.tvRatingCnt);

		categoryText=(TextView) findViewById(R.id.tvCategory);

		clientText=(TextView)findViewById(R.id.tvClient);

		timeText=(TextView) findViewById(R.id.tvTime);
		
		titleText.setText("БРОНИРОВАНИЕ ЗАКАЗА");

		fineInfoText=(TextView) findViewById(R.id.tvFineInfo);
		
		otherRegionText=(TextView) findViewById(R.id.tvOtherRegionName);
		
		dataLayout=(LinearLayout) findViewById(R.id.llData);

		orderCostText=(TextView) findViewById(R.id.tvOrderCost);

		orderCostLayout=(LinearLayout) findViewById(R.id.llOrderCost);

		cancelButton=(Button) findViewById(R.id.btnCansel);
		
		acceptButton=(Button) findViewById(R.id.btnAccept);
		
		// The launching intent must carry extras. The flag is false when the key is absent, and
		// false means a server offer.
		freeOrder=this.getIntent().getExtras().getBoolean("freeorder");

		
		applyColorScheme();
		
	}
	
	/**
	 * For a free order the button reads "Назад" and simply closes without a request. For an offer,
	 * refusal needs a confirmed dialog, which is answered as REQUEST_CANCEL.
	 */
	public  void onClickBtnCansel(View v){
	
		if(freeOrder){
			finish();
		
		}else{

			Intent in = new Intent();

			in.setClass(context, frmConfirmation.class);

		
			in.putExtra("text", "ВЫ УВЕРЕНЫ ?");
			
			in.putExtra("iconid", R.drawable.prev_32x8);
			in.putExtra("visiblebtn", true);
			in.putExtra("fineinfo", order.getFineInfo());
			in.putExtra("namebutton", "ОТКАЗ");
		
			startActivityForResult(in,REQUEST_CANCEL);

		}
		
		
	}
	
	/**
	 * Stops the countdown first, so the automatic refusal cannot fire while the dialog is open;
	 * the timer is not scheduled again afterwards. With fine info present the driver must confirm,
	 * otherwise the request goes out at once. isOwnOrder turns both paths into a refusal.
	 */
	public  void onClickBtnAccept(View v) throws ProtocolException{
		
		timer.cancel();

		if(order.getFineInfo()!=null&&!"".equals(order.getFineInfo())){
			
			Intent in = new Intent();

			in.setClass(context, frmConfirmation.class);

		
			in.putExtra("text", "ВЫ УВЕРЕНЫ ?");
			
			in.putExtra("iconid", R.drawable.prev_32x8);
			in.putExtra("visiblebtn", true);
			in.putExtra("fineinfo", order.getFineInfo());
			if(isOwnOrder){
				in.putExtra("namebutton", "ОТКАЗ");
				startActivityForResult(in,REQUEST_CANCEL);	
			}else{
				in.putExtra("namebutton", "ЗАБРОНИРОВАТЬ ЗАКАЗ");
				startActivityForResult(in,REQUEST_ACCEPT);
			}
			
		}else{
			submitOrder(isOwnOrder);
		}
		
	}

	/**
	 * Free orders use cancelReservation or takeReservation, and offers use requestOrderAction with
	 * take set to !cancel. A failed response only shows its message, and RESULT_OK is set and the
	 * form finishes either way. A ProtocolException skips both steps and goes to the caller.
	 */
	private void submitOrder(boolean cancel) throws ProtocolException {
		if(freeOrder){
			if(cancel){
				ReservationCancelResponse response=getSession().cancelReservation(order);
				if(!response.isSuccessful()) getSession().showMessage(10, "Ошибка", response.getMessage());		
			}else{
				PacketTakeReservOrderResponse response=getSession().takeReservation(order);
				if(!response.isSuccessful())
					getSession().showMessage(10, "Ошибка", response.getMessage());	
			}
		}else{
			boolean take = !cancel;
			OfferResponseAck ack = getSession().requestOrderAction(order, take,0);
			if (!ack.isSuccessful()) {
				getSession().showMessage(10, "Ошибка", "Ошибка. " + ack.getMessage());
			}
		}
		
		setResult(RESULT_OK,new Intent());
		finish();
	}
	
	public  void onClickBtnMap(View v){
		Intent in = new Intent();
		in.setClass(getBaseContext(), frmChooseAddress.class);

		in.putExtra("adrlist",AddressItem.encodeList(order.getAddressList(),Base64Codec.getInstance()));

		startActivity(in);
	}

	/**
	 * Works as in the confirmation screen: every text is appended to the layout's label, so this
	 * must run only once. It also sets the cancel caption by order source and ends with the cost
	 * row.
	 */
	private void showOrder(OrderRecord orRecord){

		if( orRecord.getDistrictIdx() != settings.getCurrentRegion().getIndex() ){
			otherRegionText.setText("Регион: "+settings.getDistrictName(orRecord.getDistrictIdx()));
			otherRegionText.setVisibility(View.VISIBLE);
		} else {
			otherRegionText.setVisibility(View.GONE);
		}

		commentsText.setText(commentsText.getText()+orRecord.getComment());

		// Metres shown as kilometres with at most one decimal, before the pickup address: 2500
		// gives "2.5км. ".
		if(orRecord.getDistance()>0 ){
			String myString = "";
			DecimalFormat formatter = new DecimalFormat("#.#");
		    myString  = formatter.format((double)orRecord.getDistance()/(double)1000.0);
			fromText.setText(fromText.getText()+myString+"км. "+orRecord.getFrom());
		}
		else
			fromText.setText(fromText.getText()+orRecord.getFrom());

		toText.setText(toText.getText()+orRecord.getTo());
		categoryText.setText(categoryText.getText()+orRecord.getPhoneCat());
		clientText.setText(clientText.getText()+orRecord.getFio());

		// Order Date and Time with Ofset
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        TaxiApplication ta =  (TaxiApplication) context.getApplicationContext();
        // Finish time is shown in the zone built from the configured offset; 3 gives "GMT+3".
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+"+ta.getSettings().getTimeZoneOffset()));

		timeText.setText(timeText.getText()+sdf.format(orRecord.getFinishOrderTime()));
		if(orRecord.getRating()>0){
			ratingText.setVisibility(ratingText.VISIBLE);
			ratingImage.setVisibility(ratingImage.VISIBLE);
			ratingCountText.setVisibility(ratingCountText.VISIBLE);
			if(orRecord.getRating()==1) ratingImage.setImageResource(R.drawable.ratingb1);
			if(orRecord.getRating()==2) ratingImage.setImageResource(R.drawable.ratingb2);
			if(orRecord.getRating()==3) ratingImage.setImageResource(R.drawable.ratingb3);
			if(orRecord.getRating()==4) ratingImage.setImageResource(R.drawable.ratingb4);
			if(orRecord.getRating()==5) ratingImage.setImageResource(R.drawable.ratingb5);
			
			// Plural form from the count's last digits: 1 and 101 give "оценка", 2–4 and 23 give
			// "оценки", and 11–14, 112 and the remaining endings give "оценок". For counts up to
			// 10, lastTwoDigit stays 0.
			int lastDigit = Integer.parseInt(Integer.toString(orRecord.getRatingCount()).substring(Integer.toString(orRecord.getRatingCount()).length() - 1));
	        int lastTwoDigit = 0;
	        String text;

	        if (orRecord.getRatingCount() > 10)
	            lastTwoDigit = Integer.parseInt(Integer.toString(orRecord.getRatingCount()).substring(Integer.toString(orRecord.getRatingCount()).length() - 2));

	        if (lastTwoDigit >= 11 && lastTwoDigit <= 14) text = " оцен" +"ок"; //11-14 оценок
	        else if (lastDigit == 1) text = " оцен"+ "ка";
	        else if (lastDigit >= 2 && lastDigit <= 4) text =   " оцен" +"ки"; //2,3,4 оценки
	        else text =  " оцен" +"ок";

	        ratingCountText.setText(orRecord.getRatingCount()+text);
			
		}else {
			ratingText.setVisibility(ratingText.GONE);
			ratingImage.setVisibility(ratingImage.GONE);
			ratingCountText.setVisibility(ratingCountText.GONE);
			
		}
		
		
		if(orRecord.getFineInfo()==null||"".equals(orRecord.getFineInfo())){
			fineInfoText.setVisibility(View.GONE);
			
		}else{
			fineInfoText.setVisibility(View.VISIBLE);
			fineInfoText.setText(orRecord.getFineInfo());
		}
		if(freeOrder){
			cancelButton.setText("Назад");
		}else cancelButton.setText("Отказ");
		
		showOrderCost();
	}

	/**
	 * Same rule as the confirmation screen: the row is hidden for UNKNOWN or non-positive amounts,
	 * the currency comes from settings only when there is a tariff, and APPROXIMATE costs get the
	 * type's symbol.
	 */
	private void showOrderCost() {
		OrderCost cost = order.getOrderCost();
		if( order == null || cost.getCostType().equals(CostType.UNKNOWN) || cost.getCost().compareTo(BigDecimal.ZERO) <= 0){
			orderCostLayout.setVisibility(View.GONE);
			return;
		}

		Currency currency = Currency.UNKNOWN;
		if( order.getTariff() != null ){
			currency = Currency.parse(settings.getCurrencyCode());
		}

		Formats formats = new Formats( currency  );

		orderCostLayout.setVisibility(View.VISIBLE);
		String costText = formats.money.formatFull(cost.getCost());
		if( cost.getCostType().equals(CostType.APPROXIMATE) )
			costText = cost.getCostType().getSymbol() + costText;

		orderCostText.setText(costText);

	}

	@Override
	protected  void onDestroy(){
		super.onDestroy();
        // The timer exists only once setupViews has run. Cancelling it stops further ticks after
        // the form is gone.
        if (timer!=null)
		timer.cancel();
	}
	
	// Back and Home keys are swallowed while the offer is shown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME ){
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void loadData() {
				
	}

	@Override
	protected void onDataLoaded() {
		navigatorApps=NavigatorAppAdapter.create(this, getSession());
				
	}

	@Override
	protected void setupViews() {
		
		// Free orders use the session's reserved order and a fixed 30-second countdown. Offers
		// bring both the order and the timeout from the session's offer.
		if(freeOrder){
			order=getSession().getReservedOrder();
			countdown=30;
	 	}else{
	 		OfferRequest orderOffer = getSession().getOffer();
	 		order = orderOffer.getOrderRecord();
	 		countdown=orderOffer.getTimeOut();
	 	}

		// An order already taken as a reserve makes the accept button perform a refusal.
		isOwnOrder=order.isTakenReserve();
		if(isOwnOrder) acceptButton.setText("Отказ");
		
		
		showOrder(order);
		
		// Shows the disabled "Взять(6)" state before the first tick.
		updateAcceptButton();
		timer = new Timer();
		// Ticks once a second: updates the countdown and closes the form when it runs out
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The value is captured before the decrement because the label is set later on the
				// UI thread through post. Starting from 30, the label reads 30 down to 0, one
				// second apart.
				final int shown=countdown;
				timerText.post(new Runnable() {
					@Override
					public void run() {
						timerText.setText("Таймер: "+String.valueOf(shown)+" сек.");
					}
				});
				// At zero a free order just closes, while an offer is first refused through
				// submitOrder on this timer thread. After the count passes zero, every further
				// tick closes the form again until the timer stops.
				if(countdown==0){
					if(freeOrder){
						((Activity)context).finish();
					}else{
						try {
							submitOrder(true);
						} catch (ProtocolException e) {
							e.printStackTrace();
						}
						((Activity)context).finish();
					}
				}
				if (countdown<0) {
					((Activity)context).finish();
				}
				
				--countdown;
				// Only a free order that is not yet taken has the delay; each posted run refreshes
				// the button and then lowers acceptDelay. Starting from 6, the posts at 0 to 5
				// seconds show Взять(6) down to Взять(1), and the post at 6 seconds enables
				// "Взять".
				if(!isOwnOrder&&freeOrder){
					acceptButton.post(new Runnable(){
						@Override
						public void run() {
							updateAcceptButton();
							if(acceptDelay>0) acceptDelay--;
						}
					});
				}
			}
		}, 0, 1000);

		
	}

	private void updateAcceptButton() {
		
		// Offers and own orders keep their caption and enabled state; only the take button of a
		// free order is gated.
		if(isOwnOrder||!freeOrder) return;

		if(acceptDelay>0){
			acceptButton.setEnabled(false);
			acceptButton.setText("Взять("+acceptDelay+")");
		}
		else{
			acceptButton.setEnabled(true);
			acceptButton.setText("Взять");
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		   super.onActivityResult(requestCode, resultCode, data); 
	
		// A confirmed dialog sends the matching request. submitOrder finishes the form itself, so
		// finish here covers only a ProtocolException.
		if(resultCode==RESULT_OK && requestCode==REQUEST_CANCEL){
			
			try {
					submitOrder(true);
			} catch (ProtocolException e) {
				e.printStackTrace();
				finish();
			}
			
		}
		if(resultCode==RESULT_OK && requestCode==REQUEST_ACCEPT){
			
			try {
					
				submitOrder(false);
			} catch (ProtocolException e) {
				e.printStackTrace();
				finish();
			}
			
		}
		
		
	}
	
	/**
	 * Same day and night colours as the confirmation screen, applied to the same views.
	 */
	private void applyColorScheme() {


		int clientTextColor = getResources().getColor(R.color.Green);
		if(!settings.isDayTheme()){
			clientTextColor = getResources().getColor(R.color.Green_dark);
			dataLayout.setBackgroundColor(getResources().getColor(R.color.Black));

			titleText.setBackgroundColor(getResources().getColor(R.color.Red_dark));
			fineInfoText.setBackgroundColor(getResources().getColor(R.color.Red_dark));

		}else{
			titleText.setTextColor(getResources().getColor(R.color.Black));
			dataLayout.setBackgroundColor(getResources().getColor(R.color.White));
		}
		clientText.setBackgroundColor(clientTextColor);
		commentsText.setBackgroundColor(clientTextColor);
		orderCostLayout.setBackgroundColor(clientTextColor);
		toText.setBackgroundColor(clientTextColor);
	}

}
