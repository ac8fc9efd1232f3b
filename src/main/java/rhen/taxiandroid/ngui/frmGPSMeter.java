/*
 * Runs the on-screen taxi meter for a GPS-measured trip. Two buttons move the session's shared
 * meter between the none, active and pause modes, and a one-second timer redraws cost, distance,
 * time and tariff text from it. updateButtons copies the meter's mode into rideState, so each
 * click handler refreshes that copy first and then branches on it. setupViews binds the meter, may
 * pause it, paints the first frame and starts the timer. Results from the tariff picker, alarm
 * confirmation, rating and stop screens come back through onActivityResult, and a ride ends
 * through checkRatingAndFinish, which either asks for a rating or exits the order.
 */
package rhen.taxiandroid.ngui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import money.text.Currency;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rhen.taxiandroid.format.Formats;
import rhen.taxiandroid.gps.GpsMeter.GpsMode;
import rhen.taxiandroid.gps.GpsMeter.GpsSignal;
import rhen.taxiandroid.meter.GpsTripMeter;
import rhen.taxiandroid.packet.AddressItem;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.packet.Tariff2;
import rhen.taxiandroid.system.Base64Codec;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.system.SoundPlayer;
import rhen.taxiandroid.ngui.fort.R;

public class frmGPSMeter extends LoadingActivity {
	Button leftButton;
	Button rightButton;

	private TextView tariffNameText;
	private TextView tariffMoveText;
	private TextView totalCostText;
	private TextView distanceText;
	private TextView totalTimeText;
	private TextView costFullText;
	private LinearLayout tariffLayout;
	private TextView pauseText;
	private ImageView logoView;
	private int defaultTextColor;
	/**
	 * Last mode read from the meter by updateButtons. The click handlers branch on this copy and
	 * do not change it while they run, so their mode branches exclude each other within one click.
	 */
	private GpsMode rideState;
	/**
	 * Server time when the current pause began, or null when not paused. The timer compares
	 * against it to leave this screen after timeoutSeconds.
	 */
	private Date pauseStart;
	StatusBarView infoPanel;
	private LinearLayout rootLayout;

	/**
	 * Request codes passed to startActivityForResult and matched against requestCode in
	 * onActivityResult.
	 */
	final int requestChooseTariff=1;
	final int requestAlarm = 2;
	final int requestThird=3;
	final int requestRating=4;
	final int requestStop=5;
	/**
	 * Pause length in whole seconds after which the timer calls showScreen for the current client
	 * state; 180 s is three minutes.
	 */
	final int timeoutSeconds=180;

	Timer updateTimer;

	GpsTripMeter meter;
		
	NavigatorAppAdapter navigatorAdapter;
	SoundPlayer soundPlayer;

	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public void onCreate(Bundle savedInstanceState) {

		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();		
		
		super.onCreate(savedInstanceState);
				
		if(settings.isDayTheme()) setTheme(R.style.DayTheme);
		else setTheme(R.style.NightTheme);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmgpsmeter);

		leftButton = (Button)findViewById(R.id.btnLeft);
		rightButton= (Button)findViewById(R.id.btnRight);
		leftButton.setMaxLines(1);
		rightButton.setMaxLines(1);

		tariffLayout = (LinearLayout)findViewById(R.id.llTariff);
		tariffNameText = (TextView)findViewById(R.id.tvTarifName);
		tariffMoveText = (TextView)findViewById(R.id.tvTarifMove);
		totalCostText = (TextView)findViewById(R.id.tvTotalCost);
		// Keeps the theme's own text colour so updateCosts can restore it after the orange or
		// black highlighting.
		defaultTextColor = totalCostText.getTextColors().getDefaultColor();
		distanceText=(TextView)findViewById(R.id.tvDistance);
		totalTimeText=(TextView)findViewById(R.id.tvTotalTime);
		costFullText=(TextView)findViewById(R.id.tvCostFullStr);
		pauseText = (TextView)findViewById(R.id.tvPause);		
		logoView = (ImageView)findViewById(R.id.imgLogo);															
		pauseStart = null;

		rootLayout = (LinearLayout)findViewById(R.id.parentLayout);
	    soundPlayer = TaxiApplication.getInstance().getSoundPlayer();
	}

	/**
	 * The alarm message is sent only if the confirmation screen returns RESULT_OK under
	 * requestAlarm.
	 */
	public void onClickBtnAlarm(View view) {
		Intent intent = new Intent();        	        	        	
    	intent.setClass(getBaseContext(), frmConfirmation.class);    	            	
    	intent.putExtra("namebutton", "ТРЕВОГА");
		intent.putExtra("text", "ВЫ УВЕРЕНЫ ?");
		intent.putExtra("iconid", R.drawable.alarm_32x8);
		intent.putExtra("visiblebtn",true);		
		this.startActivityForResult(intent, requestAlarm);		
    }
	
	public void onClickBtnMenu(View view) {
		Intent intent = new Intent();  	
		intent.setClass(getBaseContext(), frmGpsMeterMenu.class);
		startActivity(intent);
	}
		
	/**
	 * The pause label and the tariff block swap visibility. INVISIBLE rather than GONE keeps the
	 * layout from shifting.
	 */
	private void setPauseVisible(boolean visible)
	{
		if(visible)
		{
			pauseText.setVisibility(LinearLayout.VISIBLE);
			tariffLayout.setVisibility(LinearLayout.INVISIBLE);

		}else
		{
			pauseText.setVisibility(LinearLayout.INVISIBLE);
			tariffLayout.setVisibility(LinearLayout.VISIBLE);
		}		
	}
	
	/**
	 * Left button. In none mode it resets, then either ends the ride (sub-state 9) or returns to
	 * the order screen (sub-state 6 or 7). In active mode, or with client state 0, it shows the
	 * route. In pause mode it finishes the trip and announces the fare.
	 */
	public void onClickBtnLeft(View view) {
		// Refreshes rideState from the meter so the branches below act on its current mode, not on
		// the mode from the last redraw.
		updateButtons();
		if (rideState == GpsMode.none) {//стоп поездки && сброс
			onReset();
			if(getSession().getClientState().getSubState()==9){

				finishRide();
				// With no rating screen the stop flag is cleared here; when a rating is asked,
				// onActivityResult clears it after the rating arrives.
				if(!settings.isAskRating())
				{
					if(settings.isNotRestartTaxometer())
					{
						settings.setPrefBoolean(getResources().getString(R.string.is_stop_taxometer),false);

					}
				}
				return;
			}else if(getSession().getClientState().getSubState()==7 || getSession().getClientState().getSubState()==6 ){
			   log.info("CatchError 24 OldState = "+getSession().getClientState().getState()+",OldSubState = "+getSession().getClientState().getSubState());
			   getSession().showScreen(getSession().getClientState().getState(),getSession().getClientState().getSubState());
			   return;
			}
		}
		// Also reached from the none branch when the sub-state is none of 6, 7 or 9. With state 0
		// the route is shown even though no trip is running.
		if (rideState == GpsMode.active || getSession().getClientState().getState()==0) {//показать маршрут
			Intent viewroute = new Intent();        	        	        	
	    	viewroute.setClass(getBaseContext(), frmChooseAddress.class);    	            	
	    	viewroute.putExtra("adrlist", AddressItem.encodeList(getSession().getClientState().getOrderRecord().getAddressList(),Base64Codec.getInstance()));		
			startActivity(viewroute);						
		}		
		if (rideState == GpsMode.pause) {//завершение поездки
			onReset();

			setPauseVisible(false);

			// Green background and black text mark a finished fare. Starting a new trip clears the
			// background again.
			totalCostText.setBackgroundColor(getResources().getColor(R.color.Green));
			totalCostText.setTextColor(getResources().getColor(R.color.Black));			
			
			// pauseStart is cleared so the pause timeout in the timer cannot fire after the trip
			// is finished.
			meter.finishTrip(ServerClock.now());
			pauseStart = null;
			BigDecimal cost = meter.getCost();
			BigDecimal fullcost = meter.getFullCost();			
			soundPlayer.announceCostAsync(cost, fullcost, meter.getCurrencyCode());
			updateCosts();
			
			// Setting this flag makes updateRightEnabled disable the resume button, so a stopped
			// fare cannot be continued while restarting is forbidden.
			if(settings.isNotRestartTaxometer())
            {
            	//если нажата кнопка стоп, то признак ставим
            	settings.setPrefBoolean(getResources().getString(R.string.is_stop_taxometer), true);
				updateButtons();
            }
		}
		updateButtons();
	} 
	
	/**
	 * Right button: start from none, pause from active, resume from pause. Only one of these
	 * branches runs per click, because rideState is refreshed only by the updateButtons calls at
	 * the start and end.
	 */
	public void onClickBtnRight(View view) {
		updateButtons();
		if (rideState == GpsMode.none) {//старт поездки
			if (!checkCanStart())
			{
				return;
			}

			// Starting is refused with a dialog while the GPS provider is disabled, since the
			// meter measures distance from GPS.
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean  isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (!isGPSEnabled)
	        {
				new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle("Включите GPS")
	            .setMessage("На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
	            .setPositiveButton(android.R.string.ok, null)
	            .show();

		        return;
	        }

			// Tariff id -1 means none is chosen. With exactly one tariff it is used at once; with
			// several the picker's result arrives under requestChooseTariff. An empty list starts
			// nothing.
			if ((meter.getActiveTariff().id == -1))
			{
				List<Tariff> tariffs = settings.getTariffs();
				if (tariffs.size() != 0)
				{
					if (tariffs.size() == 1)
					{
						Tariff tariff = tariffs.get(0);
						meter.setTariff(tariff);
						resetRide();
						meter.startTrip(ServerClock.now());
					}
					else
					{
						Intent pickTariff = new Intent();
						pickTariff.setClass(this, frmButtonList.class);
						pickTariff.putExtra("listkey", 1);
						startActivityForResult(pickTariff, requestChooseTariff);
					}
				}
			}
			else
			{
				resetRide();
				meter.startTrip(ServerClock.now());				
			}
			// Clears the finished-fare background on every start attempt that gets past the GPS
			// check, even when the tariff picker is still open or no tariff exists.
			totalCostText.setBackgroundColor(0);
		}		
		// Pausing stamps pauseStart with server time, and the timer counts the timeout from this
		// stamp.
		if (rideState == GpsMode.active) {//начало паузы
			setPauseVisible(true);
			meter.pauseTrip();
			pauseStart = ServerClock.now();
		}				   	
		// Resuming calls startTrip again with the current time and stops the pause timeout.
		if (rideState == GpsMode.pause) {//окончание паузы
			setPauseVisible(false);
			meter.startTrip(ServerClock.now());
			pauseStart = null;
		}		
			
		updateButtons();
	}

	/**
	 * Refreshes the in-place status first. It blocks the start only when the crew is not at the
	 * address and a tariff is already chosen; with tariff id -1 the start goes on to tariff
	 * selection.
	 */
	private boolean checkCanStart() {

		getSession().getTaxometerInstance().updateEkipInPlace();
		boolean good=true;
		if(!getSession().getTaxometerInstance().isEkipInPlace())
		{
			if(meter.getActiveTariff().id!=-1)
			{
				getSession().showInfo("Внимание!!!", "Вы находитесь не по адресу!");
				good = false;
			}

		}

		return good;
	}

	/**
	 * TimerTask runs on the Timer's own thread. Views may only be touched on the UI thread, so the
	 * work is posted through totalTimeText. The first run is immediate and later runs follow at
	 * 1000 ms fixed delay.
	 */
	private void startTimer()
	{
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {		        	
        	@Override
        	public void run() {
        		totalTimeText.post(new Runnable() {
        			@Override
        			public void run() {        				
        				updateCosts();
        				if (pauseStart != null)
    					{
    						// Works in whole seconds. Example: a pause started at 10:00:00 gives a
    						// difference of 181 at 10:03:01, which is above 180, so the screen is
    						// switched. pauseStart is nulled first so this happens only once.
    						if ((ServerClock.now().getTime() / 1000) - (pauseStart.getTime() / 1000) > timeoutSeconds)
    						{
    							pauseStart = null;
    							log.info("CatchError 25 OldState = "+getSession().getClientState().getState()+",OldSubState = "+getSession().getClientState().getSubState());
    							getSession().showScreen(getSession().getClientState().getState(),getSession().getClientState().getSubState());
    						}
    					}
        			}
        		});        		
        	}
        }, 0, 1000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == requestAlarm) {
			this.getSession().sendMessage(true, -2,"ТРЕВОГА! ПРОШУ ПОМОЩИ!!!");
		}
		
		if (resultCode == RESULT_OK && requestCode == requestChooseTariff) {
			// idx is matched against each tariff's index field, not its list position. If nothing
			// matches (including the default -1), no trip starts. The loop does not stop at the
			// first match, so every matching tariff is applied in turn and the last one stays
			// active.
			int idx = data.getIntExtra("idx", -1);

			for (Tariff tariff : settings.getTariffs())
			{		
				if (tariff.index != idx)
				{
					continue;
				}
				
				meter.setTariff(tariff);
				resetRide();
				meter.startTrip(ServerClock.now());
				updateButtons();
			}
		}		
		// After a rating, the rating is sent for the meter's order number, the stop flag is
		// cleared when restarting is forbidden, and the order is exited.
		if (resultCode == RESULT_OK && requestCode == requestRating) {
			int rate = data.getIntExtra("rate", 0);
			this.getSession().sendRating(meter.getOrderNumber(), rate);
			if(settings.isNotRestartTaxometer())
            {
				settings.setPrefBoolean(getResources().getString(R.string.is_stop_taxometer), false);
            }

			getSession().exitOrder();
		}
		if (resultCode == RESULT_OK && requestCode == requestStop) {
			checkRatingAndFinish();
		}
	}
	
	/**
	 * Forwards to onReset; it is called right before each startTrip that follows a tariff choice
	 * or a restart.
	 */
	private void resetRide()
	{				
		onReset();
	}
	
	private void onReset() {
	}
	
	private void showTariffInfo(Formats formats, Tariff2 tariff) {
		OrderRecord order = this.getSession().getClientState().getOrderRecord();
		// Payment type 0 is used when the session has no order record.
		int paymentType = 0;
		if (order != null) {
			paymentType = order.getPaymentType();
		}		
		
		// Without a display text from the tariff, a three-line default is built. waitPrice is
		// divided by 60 to two places HALF_UP for the per-minute line; for example 150 gives 2.50.
		String newText = tariff.displayText;
		if (newText == null || newText.equals("")) {
			newText = MessageFormat.format("{0}/км\n{1}/мин\nОплата: {2}", 
					formats.money.formatFull(tariff.distancePrice), 
					formats.money.formatFull(tariff.waitPrice.divide(new BigDecimal(60), 2, RoundingMode.HALF_UP)),					
					formats.paymentTypeFormat.format(Integer.valueOf(paymentType)));
		}
		
		// Substitute the tariff placeholders in the display text
		newText = newText.replace("%dv%", formats.decimalFormat.format(tariff.distancePrice)).
				replace("%wait%", formats.decimalFormat.format(tariff.waitPrice.divide(new BigDecimal(60), 2, RoundingMode.HALF_UP))).
				replace("%waith%", formats.decimalFormat.format(tariff.waitPrice)).
				replace("%pos%", formats.decimalFormat.format(tariff.boardingPrice)).
				replace("%min%", formats.decimalFormat.format(tariff.minPrice)).
				replace("%free%", formats.decimalFormat.format(Integer.valueOf(tariff.minTimeSec))).
				replace("%paytype%", formats.paymentTypeFormat.format(Integer.valueOf(paymentType))).replace("\r", "");
		

		// The placeholders are replaced whether the text came from the tariff or from the default.
		// Carriage returns are removed so that CRLF texts do not show stray characters.
		tariffMoveText.setText(newText);
		tariffNameText.setText(tariff.title);
	}
	
	
	/**
	 * Called once per second by the timer and once from setupViews. A new Formats is built on each
	 * call from the meter's currency code, with UNKNOWN when that code is null.
	 */
	private void updateCosts() {

		Currency currency = Currency.UNKNOWN;
		if (meter.getCurrencyCode() != null)
			currency = Currency.parse(meter.getCurrencyCode());

		Formats formats = new Formats(currency);
				
		Tariff2 tariff = meter.getActiveTariff();
		showTariffInfo(formats, tariff);
		
		// Colour priority: a bad GPS signal (orange) wins over sub-state 9 (black), which wins
		// over the theme default.
		if(this.meter.getGpsSignal() == GpsSignal.BadSignal)
		{
			totalCostText.setTextColor(getResources().getColor(R.color.Orange));
		}
		else if (this.getSession().getClientState().getSubState() == 9)
		{
			totalCostText.setTextColor(getResources().getColor(R.color.Black));
		}
		else
		{
			totalCostText.setTextColor(defaultTextColor);
		}
				
		BigDecimal cost = meter.getCost();

		OrderRecord order = this.getSession().getClientState().getOrderRecord();
		// A credit line appears only for an existing order whose maximum credit amount or credit
		// percent is non-zero.
		boolean hasCredit = order != null && order.getMaxCredit().compareTo(BigDecimal.ZERO) != 0;
		boolean hasCreditPercent = order != null && order.getMaxCreditPercent().compareTo(BigDecimal.ZERO) != 0;
		
		if (order != null && (hasCredit || hasCreditPercent))
		{		

			// In sub-state 9 the small line shows the meter cost as the full cost, and the large
			// figure switches to getFullCost.
			if (this.getSession().getClientState().getSubState() == 9)
			{
				costFullText.setText(MessageFormat.format("Полная стоимость: {0}.", formats.money.formatFull(cost)));
				cost = meter.getFullCost();
			}
			else
			{
				String preFormat = "";				
	
				// Payment type 1 uses the contract wording, and every other type uses the bonus
				// wording. MessageFormat's percent style multiplies by 100, so the percent is
				// divided by 100 first; for example 12.5 becomes 0.13 and shows as 13%.
				if (order.getPaymentType() == 1)
				{
					if (hasCredit)
						preFormat = "Оплата по договору до {0}";
					
					if (hasCreditPercent)
						if(hasCredit)
							preFormat += " или {1,number,percent}";
						else preFormat = "Скидка {1,number,percent}";
				}
				else
				{
					if (hasCredit)
						preFormat = "Оплата бонусами до {0}";
					
					if (hasCreditPercent)
						if(hasCredit)
							preFormat += " или {1,number,percent}";
						else preFormat = "Оплата бонусами до {1,number,percent}";
				}
	
				String crText = MessageFormat.format(preFormat, 
						formats.money.formatFull(order.getMaxCredit()), 
						order.getMaxCreditPercent().divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
				
				costFullText.setText(crText);
			}
			
			costFullText.setVisibility(View.VISIBLE);
			
		}
		else
		{
			costFullText.setVisibility(View.GONE);
		}
		
		// The pattern 0.# keeps at most one decimal, so 12.34 shows as 12.3.
		distanceText.setText(MessageFormat.format("Расстояние: {0,number,0.#} км.", 
				meter.getTripTracker().getTotalDistance()));
		totalTimeText.setText(MessageFormat.format("Время в пути: {0}", 
				formats.timeFormat.format(Long.valueOf(meter.getTripTracker().getTotalDuration()))));
		totalCostText.setText(formats.money.formatAbbreviated(cost));
		infoPanel.updateView();

		// The flag is cleared before the toast and beep, so each tariff change is announced only
		// once.
		if (meter.isTariffChanged()) {
			meter.setTariffChanged(false);
			Toast.makeText(this, tariff.title, Toast.LENGTH_LONG).show();
			soundPlayer.playBeep();
		}

	}
	
	/**
	 * Reads the meter's mode into rideState and relabels both buttons. In none mode the left label
	 * depends on the sub-state (6 or 7, 8, 9) or on state 0, and otherwise keeps its previous
	 * text. The right button is shown at 22 sp, or 18 sp for the longer resume label.
	 */
	private void updateButtons() {

		rideState = meter.getMode();
		
		if (rideState == GpsMode.none) {
			rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			if(this.getSession().getClientState().getSubState()==7 || this.getSession().getClientState().getSubState()==6)
			{
					leftButton.setText("К заказу");
					leftButton.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.prev_24x8), null, null, null);
			}else if(this.getSession().getClientState().getSubState()==8)
			{
				leftButton.setText("Маршрут");
				leftButton.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.route_small), null, null, null);
			}else if(this.getSession().getClientState().getSubState()==9)
			{
				leftButton.setText("Назад");
				leftButton.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.prev_24x8), null, null, null);
				updateRightEnabled();
			}else if(this.getSession().getClientState().getState()==0)
			{
				leftButton.setText("Маршрут");
				leftButton.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.route_small), null, null, null);
			}
		    rightButton.setText("Старт");
			rightButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.play_24x8), null, null, null);
		}

		if (rideState == GpsMode.active) {
			rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			leftButton.setText("Маршрут");
		    leftButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.route_small), null, null, null);
			
	        rightButton.setText("Пауза");
	        rightButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.pause_24x8), null, null, null);
			rightButton.setEnabled(true);
		}

		if (rideState == GpsMode.pause) {
			rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			leftButton.setText("Стоп");
			leftButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.stop_24x8), null, null, null);
			rightButton.setMaxLines(1);
			rightButton.setText("Продолжить");
			rightButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.resume_24x8), null, null, null);
			updateRightEnabled();
		}
	}
	
	/**
	 * Disables the right button only when the stop flag and the no-restart setting are both true;
	 * otherwise it is enabled.
	 */
	private void updateRightEnabled()
	{
		// Resuming is blocked once the taxometer has been stopped
		if(settings.getPrefBoolean(getResources().getString(R.string.is_stop_taxometer))&&settings.isNotRestartTaxometer())
        {
			rightButton.setEnabled(false);
        }else
        {
			rightButton.setEnabled(true);
        }
	}
    
	/**
	 * Reads the logo from the "logo" folder of the data directory under the given id, and
	 * setupViews passes the meter's order id. The streams are closed by try-with-resources.
	 */
	public Bitmap loadLogo(String guid)
	{
		String logoFileName =  settings.getDataDir() + "logo/"+ guid;
		Bitmap bitmap = null; 

		try (FileInputStream fis = new FileInputStream(logoFileName);
			BufferedInputStream bis = new BufferedInputStream(fis))
		{
			bitmap=BitmapFactory.decodeStream(bis);
		}catch(Throwable t)
		{			
			// Any failure, such as a missing file, is logged and gives null. setImageBitmap(null)
			// then leaves the logo view empty.
			log.error("getRemoteImage: " + logoFileName, t);
			bitmap = null;
		}

		return bitmap;
	}
	
	/**
	 * The timer exists only once setupViews has run, hence the null check before cancelling it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(updateTimer!=null)
		updateTimer.cancel();
	}
	
	/**
	 * Back, Home and Search are consumed here, so these keys do not leave the meter screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH)
	        return true;

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void loadData() {

	}

	/**
	 * The navigator adapter is created only after the loading phase has finished.
	 */
	@Override
	protected void onDataLoaded() {
		this.navigatorAdapter = NavigatorAppAdapter.create(this, getSession());
	}

	/**
	 * Binds the session's meter. A trip found active while the stop flag and the no-restart
	 * setting are set is paused before rideState is read, so the screen opens in pause mode.
	 */
	@Override
	protected void setupViews() {
		this.meter = this.getSession().getTaxometerInstance();
		if(settings.getPrefBoolean(getResources().getString(R.string.is_stop_taxometer)))
		{
			if((meter.getMode() == GpsMode.active) && settings.isNotRestartTaxometer()) //если таксометр находится в активном режиме
			{
				meter.pauseTrip();
			}
		}
		rideState = meter.getMode();
		
		if (rideState == GpsMode.active) {
			resetRide();
		}		
		
		// The logo file is looked up by the meter's order id.
		logoView.setImageBitmap(this.loadLogo(meter.getOrderId()));
		
		if (rideState == GpsMode.pause) {
			setPauseVisible(true);		
		}

		updateCosts();
		updateButtons();
		
		// Starts the timer after the first frame is painted. Each call creates a new Timer, and
		// onDestroy cancels only the one held in updateTimer.
		startTimer();

	}

	/**
	 * The status bar view is created once. On later starts only its battery receiver is registered
	 * again, because onStop removes the view and unregisters the receiver.
	 */
	@Override
	public void onStart() {
		if (infoPanel == null)
		{
			infoPanel = new StatusBarView(this);
		}
		else
		{
			infoPanel.registerBatteryReceiver(this);
		}

		rootLayout.addView(infoPanel);

		super.onStart();
	}

	@Override
	public void onStop() {
		rootLayout.removeView(infoPanel);
		infoPanel.unregisterBatteryReceiver(this);

		super.onStop();
	}
		
	@Override
	protected void onResume() {		
		super.onResume();

		soundPlayer.enabled = false;
	}
			
	/**
	 * Clears the meter's trip-ended mark. A rating is asked when rating is enabled and either the
	 * order number is positive or the stop flag is set; otherwise the order is exited at once.
	 */
	private void checkRatingAndFinish() {

		this.meter.setTripEnded(false);

		// && binds tighter than ||. Example: with rating on, order number 0 and the stop flag set,
		// the second pair is true, so the rating screen opens.
		if (settings.isAskRating() && this.meter.getOrderNumber() > 0 || settings.isAskRating() && settings.getPrefBoolean(getResources().getString(R.string.is_stop_taxometer)))
		{
			Intent rate = new Intent();
			rate.setClass(this, frmRating.class);
			startActivityForResult(rate, requestRating);
		}
		else
		{
			this.getSession().exitOrder();
		}
	}

	/**
	 * Runs the rating-or-finish step.
	 */
	public void finishRide() {
		checkRatingAndFinish();
	}
}
