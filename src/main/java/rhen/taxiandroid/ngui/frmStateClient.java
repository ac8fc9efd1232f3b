/*
 * Shows the driver's current client state from the session and offers the action that fits it.
 * setupViews copies the session state into clientState, and showState sets the message, button
 * labels and button visibility for each state code; the click handlers switch on the same codes.
 * Confirmation screens start with request code 1 for the photo inspection and 2 for the credit,
 * and onActivityResult handles those two codes plus code 3 for a rating. When the starting intent
 * has extras, the screen instead reports an incompatible app, and the main button opens that app's
 * details page in system settings. The Back key is swallowed, so the exit button is the explicit
 * way out.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import rhen.taxiandroid.comm.ProtocolException;
import rhen.taxiandroid.packet.ClientStateChangedRequest;
import rhen.taxiandroid.packet.CreditResponse;
import rhen.taxiandroid.packet.DelayPhotoInspectionResponse;
import rhen.taxiandroid.packet.PacketClientStateAddInfoBaseRequest;
import rhen.taxiandroid.packet.PacketClientStateAddInfoCreditResponse;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

public class frmStateClient extends LoadingActivity{

	/**
	 * Assigned only in setupViews; the click handlers and onActivityResult read it, so they rely
	 * on setupViews having run first.
	 */
	ClientStateChangedRequest clientState;
	/**
	 * Snapshot of the state code taken in setupViews; the switch statements in this class query
	 * clientState directly.
	 */
	int stateCode;
	TextView statusText;
	Button actionButton, photoButton, tariffButton, cancelButton, payCardButton;
	private AppSettings appSettings;
	/**
	 * pkgName and appName keep their empty defaults when the activity starts without extras.
	 */
	private String pkgName = "";
	private String appName = "";
	/**
	 * Set in onCreate and never cleared afterwards; it makes showState and the main button ignore
	 * the session state entirely.
	 */
	private boolean launchedForApp = false;
	/**
	 * Set after openAppSettings starts the settings screen, and cleared once this window regains
	 * focus.
	 */
	private boolean settingsOpened = false;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frmstateclient);
        
        appSettings = ((TaxiApplication) getApplicationContext()).getSettings();
        
        actionButton = (Button) findViewById(R.id.btnStateClient);
        photoButton = (Button) findViewById(R.id.btnPhotoosmotr);
        tariffButton = (Button) findViewById(R.id.btnChangeTariff);
        cancelButton = (Button) findViewById(R.id.btnCansel);
        payCardButton = (Button) findViewById(R.id.btnPayByCard);
        statusText = (TextView) findViewById(R.id.tvStateClient);

        launchedForApp = false;
        // Any extras bundle turns on incompatible-app mode, even one without "pkgname" or
        // "appname".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pkgName = extras.getString("pkgname");
            appName = extras.getString("appname");
        	launchedForApp = true;
        }
      
        // Pay by card is shown only when isPayByCardEnabled is true. Its click handler checks the same
        // flag again.
        if (appSettings.isPayByCardEnabled()) {
        	payCardButton.setVisibility(View.VISIBLE);
        } else {
        	payCardButton.setVisibility(View.GONE);
        }
    }

	
	/**
	 * In incompatible-app mode the main button opens the details page for pkgName; otherwise the
	 * click depends on the current session state code.
	 */
	public void onClickBtnStateClient(View view) {
		
		
		if (launchedForApp) {
			openAppSettings(this, pkgName);
			return;
		}
		
		
		 
        // These codes must match the labels set in showState. States 3, 4 and any unknown
        // code do nothing on click.
        switch (clientState.getState()) {
	        case 1:
	        	getSession().login(true);
	            break;
	        case 2: {
	        	// The server text may contain a literal backslash-n, and replace turns it into a
	        	// real line break, so "a\nb" shows on two lines. "visiblebtn" carries
	        	// isSuccessful, so the confirm button appears only when the server allows the
	        	// action. A confirmed result comes back under code 1.
	        	PacketClientStateAddInfoBaseRequest packetInfo = getSession().requestAddInfoPhotoOsmotr();
	        	
	        	Intent intent = new Intent();
				intent.setClass(this, frmConfirmation.class);
				intent.putExtra("namebutton", "Фотоосмотр");
				intent.putExtra("text", packetInfo.getMessage().replace("\\n", "\n"));
				intent.putExtra("iconid", R.drawable.shoot);
				intent.putExtra("visiblebtn", packetInfo.isSuccessful());
				startActivityForResult(intent, 1);
	
        	break;
	        }
	        case 5: {
	        	// Same confirmation pattern as state 2, but returning under code 2, which makes
	        	// onActivityResult fetch and show the balance.
	        	PacketClientStateAddInfoCreditResponse infoCreditResponse = getSession().requestAddInfoCredit();

	        	Intent intent = new Intent();
	        	intent.setClass(this, frmConfirmation.class);
	        	intent.putExtra("namebutton", "Взять");
	        	intent.putExtra("text", infoCreditResponse.getMessage().replace("\\n", "\n"));
	        	intent.putExtra("iconid", R.drawable.accept);
	        	intent.putExtra("visiblebtn", infoCreditResponse.isSuccessful());
	        	startActivityForResult(intent, 2);
                break;
	        }
	        // States 11 and 15 both close the state; state 151 shares their layout but
	        // acknowledges instead.
	        case 11:
	        	getSession().closeState();
	        	break;
	        case 15:
	        	getSession().closeState();
	        	break;
	        // Started without a result, so nothing here reacts when the news screen closes.
	        case 17: {
				Intent intent = new Intent();
				intent.setClass(this, frmNews.class);
				intent.putExtra("showtype", 6);
				startActivity(intent);
				
	        	break;
	        }
	        case 151:
	        	getSession().acknowledgeState();
				break;
	        default:
	        	break;
        }
	}
	
	/**
	 * In state 2, showState shows this button only with the photo delay note as its text, and a
	 * click asks the session to postpone the inspection. The server message appears only when the
	 * delay is refused. In other states it opens the same photo inspection confirmation as the
	 * main button, under request code 1.
	 */
	public void onClickBtnPhotoosmotr(View view) {
		
        	if(clientState.getState() == 2) {
                try {
                    DelayPhotoInspectionResponse response = getSession().delayPhotoInspection(true);
                    if (!response.isSuccessful()) {
                        getSession().showInfo("Сообщение", response.getMessage());
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    getSession().showError("Ошибка", "Ошибка при отправке сообщения!");
                }
        	} else {
        		
        		Intent intent = new Intent();
        		intent.setClass(this, frmConfirmation.class);
        	
        	
        		PacketClientStateAddInfoBaseRequest packetInfo = getSession().requestAddInfoPhotoOsmotr();
        		
        		intent.putExtra("namebutton", "Фотоосмотр");
				intent.putExtra("text", packetInfo.getMessage().replace("\\n", "\n"));
				intent.putExtra("iconid", R.drawable.shoot);
				intent.putExtra("visiblebtn", packetInfo.isSuccessful());
				
				startActivityForResult(intent, 1);
        	}
		
	}
	
	/**
	 * Opens the news screen with "showtype" 1; payment by card uses 3 and phone confirmation uses
	 * 6.
	 */
	public void onClickBtnChangeTariff(View view) {
	    Intent intent = new Intent();
		intent.setClass(this, frmNews.class);
		intent.putExtra("showtype", 1);
		startActivity(intent);
	}
	
	public void onClickBtnExit(View view) {
		getSession().exit(false);
		Toast.makeText(this, "ВЫХОД", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (settingsOpened) {
				// вернулся в программу после открытия настроек приложения
				settingsOpened = false;
			}
		}
	}
	
    
    /**
     * Incompatible-app mode overrides everything. Otherwise the message is set first, and each
     * case changes only some buttons; any button a case leaves alone keeps its earlier visibility.
     * For example, cancelButton is hidden only in states 11, 15 and 151, and payCardButton stays
     * as onCreate chose it except in states 4 and 17. State 0 finishes the activity.
     */
    private void showState() {
    	if (launchedForApp) {
			statusText.setText("Ошибка при запуске программы. Обнаружено несовместимое приложение '" + appName + "'.");
			actionButton.setText("Настройка");
            actionButton.setVisibility(View.VISIBLE);
    		photoButton.setVisibility(View.INVISIBLE);
    		tariffButton.setVisibility(View.INVISIBLE);
    	} else {		
			statusText.setText(clientState.getMessage());
	        switch (clientState.getState()) {
	        case 0:
	        	finish();
	        	break;
	        case 1:
	        	actionButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.accept), null, null);
		        actionButton.setText("Открыть смену");
		        actionButton.setVisibility(View.VISIBLE);
		        photoButton.setVisibility(View.VISIBLE);
		        tariffButton.setVisibility(View.VISIBLE);
	            break;
	        case 2:
	        	actionButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
		        actionButton.setText("Пройти фотоосмотр");
		        actionButton.setVisibility(View.VISIBLE);
		        // A null or empty note hides the button completely, so no delay can be requested.
		        if (clientState.getPhotoDelayNote() != null && !"".equals(clientState.getPhotoDelayNote())) {
		        	photoButton.setVisibility(View.VISIBLE);
		        	photoButton.setText(clientState.getPhotoDelayNote());
		        } else {
		        	photoButton.setVisibility(View.GONE);
		        }
		        tariffButton.setVisibility(View.VISIBLE);
	        	break;
	        case 3:
	        	actionButton.setVisibility(View.INVISIBLE);
		        photoButton.setVisibility(View.VISIBLE);
		        tariffButton.setVisibility(View.VISIBLE);
	            break;
	        case 4:
		        actionButton.setVisibility(View.INVISIBLE);
		        photoButton.setVisibility(View.INVISIBLE);
		        tariffButton.setVisibility(View.INVISIBLE);
		        payCardButton.setVisibility(View.GONE);
	            break;

	        case 5:
	        	// Here the icon goes in the left slot; states 1 and 2 put it in the top slot of
	        	// the left, top, right, bottom arguments.
	        	actionButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.accept), null, null, null);
		        actionButton.setText("Обещанный платёж");
		        actionButton.setVisibility(View.VISIBLE);
		        photoButton.setVisibility(View.VISIBLE);
		        tariffButton.setVisibility(View.VISIBLE);
	            break;
	        case 11:
	        	actionButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.prev_32x8), null, null, null);
		        actionButton.setText("Закрыть");
		        actionButton.setVisibility(View.VISIBLE);
		        photoButton.setVisibility(View.GONE);
		        tariffButton.setVisibility(View.GONE);
		        cancelButton.setVisibility(View.INVISIBLE);
	            break;
	        // 15 and 151 look identical, but onClickBtnStateClient closes the state for 15 and
	        // only acknowledges it for 151.
	        case 15:
	        case 151:
	        	actionButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.prev_32x8), null, null, null);
		        actionButton.setText("Закрыть");
		        actionButton.setVisibility(View.VISIBLE);
		        photoButton.setVisibility(View.GONE);
		        tariffButton.setVisibility(View.GONE);
		        cancelButton.setVisibility(View.INVISIBLE);
	        	break;
	        case 17:
	        	actionButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.accept), null, null, null);
		        actionButton.setText("Подтвердить номер телефона");
		        actionButton.setVisibility(View.VISIBLE);
		        photoButton.setVisibility(View.GONE);
		        tariffButton.setVisibility(View.GONE);
		        payCardButton.setVisibility(View.GONE);
	            break;
	        default:
	        	break;
	        }
    	}
        
    
    }
	
    public void onClickBtnPayByCard(View view) {
    	if (appSettings.isPayByCardEnabled()) {
	    	Intent intent = new Intent();
			intent.setClass(this, frmNews.class);
			intent.putExtra("showtype", 3);
			startActivity(intent);
    	}
    }


	/**
	 * The three request codes are checked independently; results other than RESULT_OK are ignored
	 * for all of them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   
	   if (resultCode == Activity.RESULT_OK && requestCode == 1) {
		   Intent intent = new Intent();
		   intent.setClass(this, frmPhotoOsmotr.class);
		   startActivity(intent);
		   // This screen finishes after handing over to the photo inspection screen, so it is not
		   // left behind it.
		   finish();

	   } 
	   if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			// The balance message replaces the state message until showState runs again.
			CreditResponse creditResponse = getSession().requestBalance();
			 statusText.setText(creditResponse.getMessage());	
	   } 
	   if (resultCode == Activity.RESULT_OK && requestCode == 3) {

		   // data must be non-null here; a missing "rate" extra sends 0.
		   int rate = data.getIntExtra("rate", 0);

		   // The rating goes to the order held by the current client state, and then the state is
		   // closed.
		   getSession().sendRating(clientState.getOrderRecord().getId(), rate);
		   getSession().closeState();
       }

     }
	  
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
        // Returning true consumes Back so the state screen cannot be dismissed with it.
        case KeyEvent.KEYCODE_BACK: 
            return true; 
        }
        return super.onKeyDown(keyCode, event);
    }
	
	
	  @Override
	    protected void onDestroy() {
			
	        super.onDestroy();
	    }

	/**
	 * Left empty: the state is read from the session in setupViews instead.
	 */
	@Override
	protected void loadData() {

	}

	@Override
	protected void onDataLoaded() {

	}

	/**
	 * Refreshes clientState from the session and redraws, so each call picks up the latest state
	 * code.
	 */
	@Override
	protected void setupViews() {
		clientState = getSession().getClientState();
        stateCode = clientState.getState();
        
	    showState();
	}
    /**
     * From API level 9 (GINGERBREAD) on, the standard details action is used with a "package" URI
     * naming pkgName. On older systems the settings app's InstalledAppDetails activity is
     * addressed directly. The package name goes under the "pkg" extra on API 8 (FROYO) and under
     * the longer key on earlier releases. The flag is set only after startActivity returns.
     */
    private void openAppSettings(Context context, String pkgName) {
		// По факту этот код открывает страничку с информацией о приложении
		// Где отображается размер, версия, сведенья и т.д.
		Intent intent = new Intent();
		int sdk=Build.VERSION.SDK_INT;
    	final String PACKAGE = "package";
    	
		if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
		  intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		  Uri uri = Uri.fromParts(PACKAGE, pkgName, null);
		  intent.setData(uri);
		} else {
			final String APP_PKG_NAME = "pkg";
			final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
			final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
			final String CLASS_NAME = "com.android.settings.ApplicationPkgName";
			
		    final String appPkgName = (sdk == Build.VERSION_CODES.FROYO ? APP_PKG_NAME : CLASS_NAME);
		    intent.setAction(Intent.ACTION_VIEW);
		    intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
		    intent.putExtra(appPkgName, pkgName);
		}

		context.startActivity(intent);
		settingsOpened=true;
	}

	}
