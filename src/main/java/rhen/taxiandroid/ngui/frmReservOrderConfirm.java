/*
 * Shows the order held in the session's client state and lets the driver take it or refuse it.
 * onCreate finds the views and applies the colours. setupViews reads the order and fills the views
 * through showOrder, which ends with showOrderCost. Taking calls successPredvar on the session
 * directly. Refusing first opens frmConfirmation, and cancelPredvar runs only when
 * onActivityResult gets RESULT_OK for REQUEST_CONFIRM.
 */
package rhen.taxiandroid.ngui;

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

import money.text.Currency;
import rhen.taxiandroid.packet.AddressItem;
import rhen.taxiandroid.packet.CostType;
import rhen.taxiandroid.packet.OrderCost;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.format.Formats;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.Base64Codec;

public class frmReservOrderConfirm  extends LoadingActivity {
	private TextView titleText;
	private TextView timerText;
	private TextView commentsText;
	private TextView fromText;
	private TextView toText;
	private TextView categoryText;
	private TextView clientText;
	private TextView timeText;
	private TextView ratingText;
	private ImageView ratingImage;
	private TextView ratingCountText;
	private TextView fineInfoText;	
	private Button cancelButton;
	private Button acceptButton;
	private OrderRecord order;
	private Context context;
	private TextView otherRegionText;
	private LinearLayout dataLayout;
	private TextView orderCostText;
	private LinearLayout orderCostLayout;
	/**
	 * Request code for the refusal dialog; onActivityResult checks it before cancelling.
	 */
	final int REQUEST_CONFIRM=1;

	
	 NavigatorAppAdapter navigatorApps;
	    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.frmreservorderpredlag);
		
		this.context=this;
		
		titleText=(TextView) findViewById(R.id.tvTitle);
		
		timerText=(TextView) findViewById(R.id.tvTimer);
		
		commentsText=(TextView) findViewById(R.id.tvComments);

		fromText=(TextView) findViewById(R.id.tvFrom);
		
		toText=(TextView) findViewById(R.id.tvTo);

		categoryText=(TextView) findViewById(R.id.tvCategory);

		clientText=(TextView)findViewById(R.id.tvClient);

		timeText=(TextView) findViewById(R.id.tvTime);
		 
		 ratingText=(TextView) findViewById(R.id.tvRating);
		 ratingImage = (ImageView) findViewById(R.id.imgRating2);

		 ratingCountText=(TextView) findViewById(R.id.tvRatingCnt);
		 
		cancelButton=(Button) findViewById(R.id.btnCansel);
		
		acceptButton=(Button) findViewById(R.id.btnAccept);
		
		fineInfoText=(TextView) findViewById(R.id.tvFineInfo);
		
		otherRegionText=(TextView) findViewById(R.id.tvOtherRegionName);

		dataLayout=(LinearLayout) findViewById(R.id.llData);

		orderCostText=(TextView) findViewById(R.id.tvOrderCost);

		orderCostLayout=(LinearLayout) findViewById(R.id.llOrderCost);



		// The layout is the one frmReservOrderPredlag also uses, so the refusal and take captions
		// are set in code here.
		cancelButton.setText("Отказ");
		acceptButton.setText("Взять");

		// Runs after every view above has been found, because applyColorScheme dereferences those
		// views.
		applyColorScheme();
		
	}
	
	/**
	 * Refusal needs confirmation. frmConfirmation gets the caption, prompt, icon, a visibility
	 * flag and the order's fine info, and its reply comes back as REQUEST_CONFIRM. This needs
	 * order, which setupViews sets.
	 */
	public  void onClickBtnCansel(View v){
		
		Intent in = new Intent();

		in.setClass(context, frmConfirmation.class);
		in.putExtra("namebutton", "ОТКАЗ");
		in.putExtra("text", "ВЫ УВЕРЕНЫ ?");
	
		in.putExtra("iconid", R.drawable.prev_32x8);
		in.putExtra("visiblebtn", true);
		in.putExtra("fineinfo", order.getFineInfo());
	
		startActivityForResult(in,REQUEST_CONFIRM);
		
	}
	
	/**
	 * Taking needs no confirmation. Any exception is caught here: its stack trace is printed and
	 * its message is shown through the session instead of leaving the handler.
	 */
	public  void onClickBtnAccept(View v){
		try {
			getSession().successPredvar();
			
		} catch (Exception e) {
			e.printStackTrace();
			getSession().showMessage(10, "Ошибка", "Ошибка. " + e.getMessage());
		}		
		
	}
	
	/**
	 * Hands the order's address list to frmChooseAddress as one string under "adrlist", encoded by
	 * AddressItem.encodeList with the Base64Codec instance. No result is awaited.
	 */
	public  void onClickBtnMap(View v){
		Intent in = new Intent();
		in.setClass(getBaseContext(), frmChooseAddress.class);
		in.putExtra("adrlist",AddressItem.encodeList(order.getAddressList(),Base64Codec.getInstance()));
		startActivity(in);

	}

	/**
	 * Each text is appended to what the view already shows, which is its label from the layout.
	 * This must therefore run once per set of views, or the values would appear twice.
	 */
	private void showOrder(OrderRecord orRecord){
		
		// The region line appears only when the order's district differs from the current region.
		if( orRecord.getDistrictIdx() != settings.getCurrentRegion().getIndex() ){
			otherRegionText.setText("Регион: "+settings.getDistrictName(orRecord.getDistrictIdx()));
			otherRegionText.setVisibility(View.VISIBLE);
		} else {
			otherRegionText.setVisibility(View.GONE);
		}
		
		commentsText.setText(commentsText.getText()+orRecord.getComment());
		
		// Distance is in metres and is shown as kilometres with at most one decimal, before the
		// pickup address: 1500 gives "1.5км. ", using the locale's decimal separator. A distance
		// of 0 or less shows the address alone.
		if(orRecord.getDistance()>0){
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

        // The finish time is shown in the zone named after the configured offset; an offset of 3
        // gives "GMT+3".
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+"+ta.getSettings().getTimeZoneOffset()));

		timeText.setText(timeText.getText()+sdf.format(orRecord.getFinishOrderTime()));
		// Any positive rating shows the three rating views, and ratings 1 to 5 each choose their
		// own image. A rating of 0 or less hides all three views.
		if(orRecord.getRating()>0){
			ratingText.setVisibility(ratingText.VISIBLE);
			ratingImage.setVisibility(ratingImage.VISIBLE);
			ratingCountText.setVisibility(ratingCountText.VISIBLE);
			
			if(orRecord.getRating()==1) ratingImage.setImageResource(R.drawable.rating1big);
			if(orRecord.getRating()==2) ratingImage.setImageResource(R.drawable.rating2big);
			if(orRecord.getRating()==3) ratingImage.setImageResource(R.drawable.rating3big);
			if(orRecord.getRating()==4) ratingImage.setImageResource(R.drawable.rating4big);
			if(orRecord.getRating()==5) ratingImage.setImageResource(R.drawable.rating5big);
		
			
			// The plural form of the word is chosen from the count's decimal digits; lastTwoDigit
			// is read only for counts above 10 and stays 0 otherwise. Examples: 21 has
			// lastTwoDigit 21 and lastDigit 1, giving "оценка"; 12 hits the 11–14 rule and gives
			// "оценок"; 3 gives "оценки"; 7 gives "оценок".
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
		}
		else {
			ratingText.setVisibility(ratingText.GONE);
			ratingImage.setVisibility(ratingImage.GONE);
			ratingCountText.setVisibility(ratingCountText.GONE);
			
		}
		
		// The fine line is shown only when the text is non-empty. The same string goes to the
		// confirmation screen on refusal.
		if(orRecord.getFineInfo()==null||"".equals(orRecord.getFineInfo())){
			fineInfoText.setVisibility(View.GONE);
			
		}else{
			fineInfoText.setVisibility(View.VISIBLE);
			fineInfoText.setText(orRecord.getFineInfo());
		}
		
		showOrderCost();

	}

	/**
	 * Hides the cost row when the cost type is UNKNOWN or the amount is zero or negative.
	 * Otherwise the full amount is shown, prefixed with the type's symbol for APPROXIMATE costs.
	 */
	private void showOrderCost() {
		OrderCost cost = order.getOrderCost();
		if( order == null || cost.getCostType().equals(CostType.UNKNOWN) || cost.getCost().compareTo(BigDecimal.ZERO) <= 0){
			orderCostLayout.setVisibility(View.GONE);
			return;
		}

		// The currency comes from the settings only if the order has a tariff. Otherwise the amount
		// is formatted with Currency.UNKNOWN.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		   super.onActivityResult(requestCode, resultCode, data); 

		
		// Only a confirmed refusal cancels through the session. A declined dialog or any other
		// request code leaves the order unchanged.
		if(resultCode==RESULT_OK && requestCode==REQUEST_CONFIRM){
		
			getSession().cancelPredvar();
		}
		
		
	}
	
	// Back and Home keys are swallowed while the order is shown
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
		// The click handlers use this field, so they depend on setupViews having run.
		order=getSession().getClientState().getOrderRecord();
		showOrder(order);
	}

	/**
	 * Night theme: dark green behind the client, comment, cost and destination views, a black data
	 * area, and dark red behind the title and fine info. Day theme: plain green behind those
	 * views, a white data area and black title text.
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
