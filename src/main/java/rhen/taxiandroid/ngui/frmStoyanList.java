/*
 * Shows the session's parking stands as a grid of StoyanBox cells, reloads them from the session
 * every 500 ms, and routes taps and menu choices to other activities. setupViews calls
 * showStoyans, which sizes the grid from the display metrics captured in onCreate, fills a
 * StoyanAdapter and starts the refresh timer. The timer thread only posts work to the grid, so
 * adapter and view updates run on the UI thread. A tap on a stand with index -1 goes to the
 * free-order list through openStoyan, and any other stand opens frmStoyanMenu. The status bar
 * panel is attached in onStart and detached, with its battery receiver, in onStop; the main menu
 * reaches frmMainMenu as JSON.
 */
package rhen.taxiandroid.ngui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.packet.StoyanRecord;
import rhen.taxiandroid.packet.StoyanStatus;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.gps.GpsMeter;
import rhen.taxiandroid.system.MainMenuListWrapper;
import rhen.taxiandroid.system.MainMenuRec;

//Интент вызывается для отображения списка стоянок
public class frmStoyanList extends LoadingActivity {
	
	
	final int spanCount = 2;
	/**
	 * Created in showStoyans and cancelled in onDestroy; its task copies the session's stand list
	 * and status into the adapter.
	 */
	Timer refreshTimer;
	GridView stoyanGrid;
	Context context;
	StoyanAdapter adapter;
	/**
	 * Status taken once in showStoyans; the timer hands fresh status straight to the adapter
	 * instead of updating this field.
	 */
	StoyanStatus stoyanState;
	/**
	 * Filled once in onCreate; the grid height and the adapter's cell width are computed from its
	 * heightPixels and widthPixels.
	 */
	DisplayMetrics metrics;
	LinearLayout parentLayout;
	/**
	 * Built in the first onStart and kept afterwards; later stop/start cycles only detach,
	 * reattach and re-register it.
	 */
	StatusBarView infoPanel;
	/**
	 * Serializes the menu wrapper in onClickBtnMenu.
	 */
	ObjectMapper jsonMapper = new ObjectMapper();	
	
	private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger( getClass() );	
	
	boolean initialized = false;
	
	
	public void onEvent(final StoyanRecord event){	
		Toast.makeText( context, "addEventListener !!!!!!!!!!!!", 4000 ).show();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate( final Bundle savedInstanceState ){
		
		super.onCreate( savedInstanceState );
		
		// Android requires window features to be requested before setContentView, so these two
		// calls cannot swap.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.frmstoyanlist );
		       
		// Metrics must be read here, before setupViews, because showStoyans and
		// StoyanAdapter.setStoyans divide these pixel sizes.
		metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics( metrics ); 
		
		context = this;
		parentLayout = findViewById( R.id.parentLayout );
		
		// The flag is set before either news screen starts, so while it stays true, later onCreate
		// calls skip both launches.
		if( !settings.isNewsShown() ){

			settings.setNewsShown( true );
			
			// -1 is the "no breaking news" id here; when both screens start, the features screen
			// (showtype 5) is launched second and so lies on top.
			if( settings.getBreakingNewsId() != -1 ){
				
				Intent iNews = new Intent();
				iNews.setClass( this, frmNews.class );
				iNews.putExtra( "showtype", 2 );
				startActivity( iNews );								
			}
			
			if( settings.isShowFeatures() ){
				
				Intent iNews = new Intent();
				iNews.setClass( this, frmNews.class );
				iNews.putExtra( "showtype", 5 );
				startActivity( iNews );								
			}			
		}		
		
		// Runs on every creation of this screen, not only on the first.
		getSession().registerPushToken();		
	}
	
	@Override
	protected void onStop(){
		
		//Удаляем на всякий случай представление , чтобы не оставалось зарегестрированным приемника изменения зарялда батареи
		parentLayout.removeView( infoPanel );
		// Paired with registerBatteryReceiver in onStart, so each stop/start cycle leaves the
		// receiver registered only while the screen is visible.
		infoPanel.unregisterBatteryReceiver( this );
		
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
        // The null check covers the case where setupViews never ran showStoyans and no timer
        // exists.
        if( refreshTimer != null )
        	refreshTimer.cancel();
	}
	
	
	@Override	
	protected void onStart(){
		
		// Reattaching in addView works only because onStop removed the panel from parentLayout;
		// Android refuses to add a view that already has a parent.
		if( infoPanel == null )
			infoPanel = new StatusBarView( this );
		else
			infoPanel.registerBatteryReceiver( this );
		
		parentLayout.addView( infoPanel );	
		
		super.onStart();		
	}	
	
	
	private void showStoyans(){
		
        // The same column count sets the grid's columns and the adapter's cell width, so the two
        // stay in step.
        int columnCount = settings.getColCount();
		
		//Берем текущее состояние через сессию
		stoyanState = getSession().getStoyanStatus();
		
		//Определяем контрол для чтения из макета
		stoyanGrid = ( GridView )findViewById( R.id.gridView1 );
		// Получить текущие параметры контрола
		ViewGroup.LayoutParams layoutParams = stoyanGrid.getLayoutParams();		
		// Установить требуемую высоту в процентах от экрана
		layoutParams.height = (int) ( metrics.heightPixels * 0.72 );
		// Full screen width; the adapter divides widthPixels by the column count, e.g. 1080 / 2 =
		// 540 px per cell.
		layoutParams.width = metrics.widthPixels;
		// Установить измененные параметры 
		stoyanGrid.setLayoutParams( layoutParams );
		stoyanGrid.setNumColumns( columnCount );
		
		//Адаптер берет лист со стоянками через сессию и нужно уведомлять его нотификаци для обновления состояния списка
		adapter = new StoyanAdapter( context, metrics, columnCount );	
		// State and list are set before setAdapter so the first getView already has data and cell
		// sizes.
		adapter.setStoyanState( stoyanState );
		adapter.setStoyans( getSession().getStoyanList() );

		stoyanGrid.setAdapter( adapter );
		
		stoyanGrid.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			
			public void onItemClick( 
									final AdapterView<?> parent, 
									final View v, 
									final int position, 
									final long id
										){
				
				StoyanRecord stoyan = adapter.getStoyan( position );
				
				// Index -1 skips the stand menu and goes straight to free orders.
				if( stoyan.getIdx() == -1 ){
					
					openStoyan( stoyan );
				
				}else{ //Открыть меню для отмеченных стоянок
				
					Intent iStoyanMenu = new Intent();
					iStoyanMenu.setClass( frmStoyanList.this.context, frmStoyanMenu.class );
					
					iStoyanMenu.putExtra( "stoyanidx", stoyan.getIdx() );
					iStoyanMenu.putExtra( "stoyanname", stoyan.getName() );
					// True only when the driver is checked in and the current stand id equals this
					// stand's index; frmStoyanMenu uses it to offer check-out rather than
					// check-in.
					iStoyanMenu.putExtra( "checked", 
										  getSession().getStoyanStatus().getCheckedOnStoyan() 
										  && 
										  getSession().getStoyanStatus().getCurrentStoyanId() == stoyan.getIdx() 
										);
					iStoyanMenu.putExtra( "checkedfinish", stoyan.isFinishRayon() );
					
					startActivity( iStoyanMenu );
				}
			}
		});			
		
		// Delay 0 and period 500 ms: the first refresh runs at once, then twice a second on the
		// Timer's own background thread.
		refreshTimer = new Timer( );		
		refreshTimer.schedule( new TimerTask() {
      
			@Override
			public void run(){
		
				// post moves the work onto the UI thread, where notifyDataSetChanged and view
				// updates must run.
				stoyanGrid.post( new Runnable(){
          
					@Override					
					public void run(){
            							
						// The list and status are fetched anew on each tick, so the grid follows
						// the session even when it replaces these objects.
						adapter.setStoyanState( getSession().getStoyanStatus() );
						adapter.setStoyans( getSession().getStoyanList() );
						
						adapter.notifyDataSetChanged();
								
						infoPanel.updateView();
					}
				});
			}
			
		}, 0, 500 );
	}

	
	/**
	 * With the strict free-order setting on, both GPS and a stand check-in are required; e.g. GPS
	 * on but not checked in shows the dialog and returns without opening the list.
	 */
	public void openStoyan( StoyanRecord stoyan ){
		
		
		logger.debug( "getSession().getPrefs().getShowFreeOrder_strict()= " + getSession().getSettings().isShowFreeOrderStrict() );		
		
		if( getSession().getSettings().isShowFreeOrderStrict() ){
		
			LocationManager manager = ( LocationManager )getSystemService( Context.LOCATION_SERVICE );
			
			logger.debug( "manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) );
			logger.debug( "getSession().getStoyanStatus().isCheckedOnStoyan()= " + getSession().getStoyanStatus().getCheckedOnStoyan() );
			
			if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) 
					||
				!getSession().getStoyanStatus().getCheckedOnStoyan()
					){
			
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setMessage( "Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS" )
						.setCancelable( true )
						.setNegativeButton( "Закрыть", null );
				
				final AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
				return;
								
			}//ENDOF IF GPS DISABLED OR NOT CHECKED ON STOYAN
		
		}//ENDOF SHOULD CHECK ON STOYAN CHECK
		
		// The stand index, name and freelist flag go to frmFreeOrderList as extras.
		Intent orderListInt = new Intent();
		orderListInt.setClass( context, frmFreeOrderList.class );
		orderListInt.putExtra( "stoyanidx", stoyan.getIdx() );
		orderListInt.putExtra( "stoyanname", stoyan.getName() );
		orderListInt.putExtra( "freelist", true );
		
		startActivity( orderListInt );		
	}	
	
	
	/**
	 * Opens the custom menu activity and returns false, which tells Android not to show its own
	 * options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu( final Menu menu ){
		
        onClickBtnMenu( null );
		
        return false;
	}	
	
	
	/**
	 * view is unused, which lets onCreateOptionsMenu pass null.
	 */
	public void onClickBtnMenu( final View view ){
		
	    Intent iMenu = new Intent();    
				    
	    iMenu.setClass( this, frmMainMenu.class );
		
	    MainMenuListWrapper menuWrapper = buildMenuList();
	    
	    try{
		    // If serialization throws, the catch below swallows it and no menu activity starts.
		    String menuListJson = jsonMapper.writeValueAsString( menuWrapper );
		    		
		    iMenu.putExtra( "menulist", menuListJson );
		    
			startActivity( iMenu );
	    
	    }catch( Exception e ){
	    }	    				
	}
	
	
	/**
	 * Entries are added in display order; the numeric first argument is the item id and does not
	 * follow that order (7 precedes 6 and 12).
	 */
	private MainMenuListWrapper buildMenuList(){

		MainMenuListWrapper result = new MainMenuListWrapper();

		result.getMenuList().add( new MainMenuRec( 1, "Сообщение диспетчеру", R.drawable.message_32x8, true ) );
		result.getMenuList().add( new MainMenuRec( 2, "Предварит. заказы", R.drawable.peoples_32x8, true ) );
		
		// The taxometer item appears only when tariffs exist, and its last argument is true only
		// while the GpsMeter mode is none.
		if( getSession().getSettings().getTariffs() != null 
				&& 
				getSession().getSettings().getTariffs().size() > 0 ){
		
			result.getMenuList().add( new MainMenuRec( 3, "Таксометр", R.drawable.dollar, getSession().getTaxometerInstance().getMode() == GpsMeter.GpsMode.none ) );
		}
					
		result.getMenuList().add( new MainMenuRec( 4, "Карта", R.drawable.map, true ) );
		result.getMenuList().add( new MainMenuRec( 7, "Выход", R.drawable.close_32x8, true ) );
		
		// The photo-inspection item is added only when the client state's value is above 0.
		if( getSession().getClientState().getStatePhotoOsmotr() > 0 ){
			
			result.getMenuList().add( new MainMenuRec( 6, "Фотоосмотр", R.drawable.shoot, true ) );
		}
		
		result.getMenuList().add( new MainMenuRec( 12, "Тревога", R.drawable.alarm_32x8, true ) );
		
		if( settings.isPayByCardEnabled() ){					
			result.getMenuList().add( new MainMenuRec( 5, "Пополнить баланс", R.drawable.cards3, true ) );
		}				
		
		result.getMenuList().add( new MainMenuRec( 8, "Личный кабинет", R.drawable.news, true ) );	
		// The icon reflects the current free-order sound setting, which onClickBtnChangeSounds
		// toggles.
		result.getMenuList().add( new MainMenuRec( 9, "Св.заказы", settings.isSoundFreeOrder() ? R.drawable.volume_on : R.drawable.volume_off, true ) );
		result.getMenuList().add( new MainMenuRec( 11, "История", R.drawable.history_32x8, true ) );
		
		// "day" and "night" pick their icons; any other theme value gets the auto icon.
		if( settings.getThemeMode().equals( "day" ) )
			result.getMenuList().add( new MainMenuRec( 10, "Режим", R.drawable.theme_day, true ) );
		else if( settings.getThemeMode().equals( "night" ) )
			result.getMenuList().add( new MainMenuRec( 10, "Режим", R.drawable.theme_night, true ) );
		else
			result.getMenuList().add( new MainMenuRec( 10, "Режим", R.drawable.theme_auto, true ) );	

		// Shown only with meet orders enabled; the label and icon both flip on the
		// meet-order-for-auto flag.
		if( settings.isMeetOrder() == true )
		result.getMenuList().add( 
								  new MainMenuRec( 13,
											       session.getSettings().isMeetOrderForAuto() ? "Выключить назначение встречных заказов" : "Включить назначение встречных заказов",
											       settings.isMeetOrderForAuto() ? R.drawable.people_meet_blocked :  R.drawable.people_meet,
												   true )
								);
		
		result.getMenuList().add( 
								  new MainMenuRec( 14,
											       session.getSettings().isPredvarOrderForAuto() ? "Выключить назначение предварительных заказов" : "Включить назначение предварительных заказов",
											       session.getSettings().isPredvarOrderForAuto() ? R.drawable.close_32x8 : R.drawable.accept,
												   true )
								);	

		// The region item appears only when more than one region is configured.
		if( settings.getRegions().size() > 1 ){
			
			String currentRegionName = session.getSettings().getCurrentRegion().getName();
			
			result.getMenuList().add(
					new MainMenuRec( 15, "Регион: " + currentRegionName, R.drawable.district, true )
			);	
		}					

		return result; 
	}	
	
	
	//Вызывается с меню
	public void onClickBtnAlarm( View view ){
		
		// Request code 1 is the value onActivityResult checks before sending the alarm.
		Intent i = new Intent();
		
    	i.setClass( context, frmConfirmation.class );
    	i.putExtra( "namebutton", "ТРЕВОГА" );
    	i.putExtra( "text", "ВЫ УВЕРЕНЫ ?" );
    	i.putExtra( "iconid", R.drawable.alarm_32x8 );
    	i.putExtra( "visiblebtn", true );
    	
		startActivityForResult( i, 1 );		
	}	

	
	//Ответ
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){

		super.onActivityResult( requestCode, resultCode, data );
		
        // Only a confirmed result for request 1 sends the alarm; the boolean result of sendMessage
        // is not used.
        if( resultCode == RESULT_OK
                && 
			requestCode == 1 ){
        	
        	if( getSession().sendMessage( true, -2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!" ) ){
        	}
		}	
	}	
	
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ){
		
		// Consuming the back key keeps this screen open, so it is left only through the menu or
		// other actions.
		switch( keyCode ){

			case KeyEvent.KEYCODE_BACK:
				//Отключаем обработку стандартной кнопки назад
				return true;
		}
    	
    	return super.onKeyDown( keyCode, event );
    }
	
    
	//============ Adapter for stoyan list =================
	public class StoyanAdapter extends BaseAdapter{
				
	    private int itemHeight;	    
	    private int itemWidth;	    
	    
	    private Context context;
	    private DisplayMetrics metrics;
	    private int columns;
        /**
         * Row count from settings; it divides the grid height to give each cell's height.
         */
        private int cellDivisor;		
			
	    private List<StoyanRecord> stoyans;
	    private StoyanStatus stoyanState;
	    
	    @Override
		public Object getItem(int position) {
			return getStoyan( position );
		}		
		
		public StoyanAdapter( Context c, DisplayMetrics metr, int columnCount ){
			
			context = c;
			metrics = metr;
			columns = columnCount;

			cellDivisor = settings.getRowCount(); 
		}		
		
		public void setStoyans( List<StoyanRecord> s ){
			
			stoyans = s;
			
			// Integer division truncates: 1080 px over 3 columns gives 360 px, and 1000 px over 3
			// gives 333 px.
			itemWidth = frmStoyanList.this.metrics.widthPixels / columns;
			// This reads the grid height assigned in showStoyans, so that assignment must
			// come before the first setStoyans call. Example: screen 1920 px, grid 1382 px, 4 rows
			// gives 1382 / 4 - 1 = 344 px, and 4 × 344 = 1376 fits in 1382.
			itemHeight = stoyanGrid.getLayoutParams().height / cellDivisor - 1;    	
		}		

		@Override
		public int getCount(){
			
			// stoyans must be set before the grid calls getCount; showStoyans calls setStoyans
			// before setAdapter.
			return stoyans.size();
		}

		@Override
		public long getItemId( int position ){
			
			// Every item reports id 0; the click listener works from position, not id.
			return 0;
		}		
		
	    @Override
	    public View getView( int position, View convertView, final ViewGroup parent ){

	        // Size is set only on newly inflated cells, so recycled views keep the dimensions they
	        // were inflated with.
	        if(convertView==null){
	        	
	          convertView = getLayoutInflater().inflate( R.layout.stoyangrid, parent, false );

	          convertView.setLayoutParams(new AbsListView.LayoutParams( itemWidth, itemHeight ));
	        }
	      
	      StoyanBox l = ( StoyanBox )convertView.findViewById( R.id.stoyanbox );

          // Each cell is rebound on every getView, so a timer refresh redraws recycled cells with
          // the current record and status.
          l.setStoyan( 
        		  	   stoyans.get( position ),
        		  	   stoyanState,
        		  	   settings
        		     );	      
	      
	      l.refresh();

	      // Cells are grayed when the session state is not 3 and the gray-stands setting is on.
	      if( getSession().getState() != 3
	    		  && 
	    		  settings.isGrayStoyans() ){
	    	  
	    	  l.setBackgroundColor( getResources().getColor( R.color.Gray ) );
	      }	      
	      
	      return convertView;
	    }
	    
	    public StoyanRecord getStoyan( int position ){
	    	
	    	return stoyans.get( position );
	    }	
	    
		public void setStoyanState( StoyanStatus stoyanState ){
			
			this.stoyanState = stoyanState;
		}	    
	}
	
	@Override
	protected void loadData(){
	}


	@Override
	protected void onDataLoaded(){
	}


	/**
	 * Builds the grid and refreshes the status panel, which onStart creates.
	 */
	@Override
	protected void setupViews(){
		
		showStoyans();
		
		infoPanel.updateView();
	}
	
	
	/**
	 * Only the setting flips; the menu icon shows the new value the next time buildMenuList runs.
	 */
	public void onClickBtnChangeSounds( View v ){

		boolean bNewState = !settings.isSoundFreeOrder(); 
		
		settings.setSoundFreeOrder( bNewState );
	}
	
	
	@Override
	protected void onResume(){
		
		super.onResume();
		
		// Turns the shared sound player back on each time this screen resumes.
		TaxiApplication.getInstance().getSoundPlayer().enabled = true;
	}	
}
