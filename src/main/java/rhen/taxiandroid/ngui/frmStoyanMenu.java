/*
 * Offers actions for one parking stand picked in frmStoyanList: free orders, crew list, check-in
 * or check-out, finish district and photo inspection. onCreate reads the stand index, name and
 * both check flags from the extras, then sets the labels and icons of the two toggle buttons from
 * them. The click handlers branch on the same flags. Check-out, and check-in while already checked
 * in on another stand, first pass through frmConfirmation and complete in onActivityResult; the
 * other actions run at once and close this screen.
 */
package rhen.taxiandroid.ngui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import rhen.taxiandroid.ngui.fort.R;

public class frmStoyanMenu extends VolumeActivity {

	
	int stoyanIndex;
	String stoyanName; 
	
	/**
	 * True only when the driver is checked in on this very stand, as computed by the caller.
	 */
	boolean checked;
	boolean checkedFinish;
	
	Context context;
	
	/**
	 * Request codes that tell the two confirmation results apart in onActivityResult.
	 */
	final int requestUncheck = 1;
	final int requestCheck = 2; 
	
	
	private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger( getClass() );
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate( final Bundle savedInstanceState ){
	
		super.onCreate( savedInstanceState );

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView( R.layout.frmstoyanmenu );
		
		context = this;
		
    	Bundle bundle = getIntent().getExtras();
		
		// Bundle.getInt returns 0 when the key is missing, so a launch without the extra targets
		// stand 0.
		stoyanIndex = bundle.getInt( "stoyanidx" );
		stoyanName = bundle.getString( "stoyanname" );
		
		checked = bundle.getBoolean( "checked" );
		checkedFinish = bundle.getBoolean( "checkedfinish" );		
		
		TextView tvStoyanName = ( TextView )findViewById( R.id.tvStoyanName );
		tvStoyanName.setText( stoyanName );
		
		Button btnCheck = ( Button )findViewById( R.id.btnCheck );
		
		if( checked == false ){
			
			btnCheck.setText( "Отметить на стоянке" );
			
			btnCheck.setCompoundDrawablesWithIntrinsicBounds(
					   null,
					   getResources().getDrawable( R.drawable.accept ),
					   null,
					   null);			
		}
		else{
			
			btnCheck.setText( "Снять со стоянки" );
			
			btnCheck.setCompoundDrawablesWithIntrinsicBounds(
				   null,
				   getResources().getDrawable( R.drawable.closeblue_32x8 ),
				   null,
					   null);				
		}
		
		Button btnCheckFinish = ( Button )findViewById( R.id.btnCheckFinish );
		
		// A maximum finish-district count of 0 disables the button, though its label and icon are
		// still set below.
		if( getSession().getSettings().getMaxFinishDistrictCount() == 0 ){
		
			btnCheckFinish.setEnabled( false );

		}else{
			
			btnCheckFinish.setEnabled( true );
			
		}		

		if( checkedFinish == false ){
			
			btnCheckFinish.setText( "Район окончания" );
			
			btnCheckFinish.setCompoundDrawablesWithIntrinsicBounds(
					   null,
					   getResources().getDrawable( R.drawable.accept ),
					   null,
					   null);			
		}
		else{

			btnCheckFinish.setText( "Убрать район окончания" );
			
			btnCheckFinish.setCompoundDrawablesWithIntrinsicBounds(
				   null,
				   getResources().getDrawable( R.drawable.closeblue_32x8 ),
				   null,
					   null);				
		}		
		
	}//ENDDEF
	
	
    public void onClickBtnFreeOrder( final View v ){
    	
		logger.debug( "getSession().getPrefs().getShowFreeOrder_strict()= " + getSession().getSettings().isShowFreeOrderStrict() );		
		
		// The same gate as frmStoyanList.openStoyan: strict mode needs GPS on and a stand check-in
		// before free orders open.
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

		Intent orderListInt = new Intent();
		orderListInt.setClass( context, frmFreeOrderList.class );
		orderListInt.putExtra( "stoyanidx", stoyanIndex );
		orderListInt.putExtra( "stoyanname", stoyanName );
		orderListInt.putExtra( "freelist", true );
		
		startActivity( orderListInt );			
				
		// Closing this menu means leaving the order list returns to the stand grid.
		finish();	
    }	
	
    public void onClickBtnEkips( final View v ){

		getSession().showEkipList( stoyanIndex, stoyanName );
		
		finish();
    }	
	
    public void onClickBtnCheck( final View v ){
    	
    	if( checked == false ){
    		
    		// Checked in elsewhere, so moving to this stand needs confirmation; the move happens
    		// in onActivityResult with requestCheck.
    		if( getSession().getStoyanStatus().getCheckedOnStoyan() == true ){
    	
		   		 Intent i = new Intent();
		   		 
		   		 i.setClass( context, frmConfirmation.class );
		   		 i.putExtra( "namebutton", "Отметить на другой стоянке" );
		   		 i.putExtra( "text", "ВЫ УВЕРЕНЫ ?" );
		   		 i.putExtra( "iconid", R.drawable.accept );
		   		 i.putExtra( "visiblebtn", true );
		   		 
		   		 startActivityForResult( i, requestCheck );    			
    			
    		}else{
    		
    			// Not checked in anywhere, so the check-in happens at once without confirmation.
    			getSession().checkInOnStoyan( stoyanIndex );
    			finish();
    		}
    		
    	}else{
    		
		   		 // Already checked in here; check-out waits for confirmation under requestUncheck.
		   		 Intent i = new Intent();
		   		 
		   		 i.setClass( context, frmConfirmation.class );
		   		 i.putExtra( "namebutton", "Снять с отметки?" );
		   		 i.putExtra( "text", "ВЫ УВЕРЕНЫ ?" );
		   		 i.putExtra( "iconid", R.drawable.closeblue_32x8 );
		   		 i.putExtra( "visiblebtn", true );
		   		 
		   		 startActivityForResult( i, requestUncheck );    		
    	}
    }



    /**
     * The finish district is set or cleared at once, with no confirmation step.
     */
    public void onClickBtnCheckFinish( final View v ){
    	
    	if( checkedFinish == false ){
    		
    			getSession().checkFinishStoyan( stoyanIndex );
    			finish();
    		
    	}else{
    		
    			getSession().uncheckFinishStoyan( stoyanIndex );
    			
    			finish();
    	}
    }	
    
    
    public void onClickBtnBack( final View v ){
    	
    	finish();
    }
    
    public void onClickBtnPhoto( final View v ){
    	
    	Intent i = new Intent();
    	i.setClass( context, frmPhotoOsmotr.class );
    	startActivity( i );
    	
    	finish();
    }    
    
    
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		
		super.onActivityResult( requestCode, resultCode, data );
		
        // The request codes differ, so at most one branch runs; a cancelled confirmation leaves
        // this screen open.
        if( resultCode == RESULT_OK
                && 
			requestCode == requestUncheck ){
        	
			getSession().checkOutOfStoyan();
			
			finish();
		}	

        if( resultCode == RESULT_OK
                && 
			requestCode == requestCheck ){
        	
        	getSession().checkInOnStoyan( stoyanIndex );
        	
			finish();
		}			
	}//ENDDEF    
}//ENDDEF
