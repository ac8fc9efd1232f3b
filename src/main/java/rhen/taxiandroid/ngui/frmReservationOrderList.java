/*
 * Lists advance orders and lets the driver pick one. The requestOrders override supplies the
 * orders from the session's requestPredvarOrders. A click stores the chosen order in the session
 * and opens frmReservOrderPredlag. A successful return from that screen refreshes the list.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

import rhen.taxiandroid.system.AppSettings;

public class frmReservationOrderList extends OrderListActivity {
    final int defaultMode = 1;

	private AppSettings appSettings;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.stoyanNameText.setText("Предварительные заказы");
     	appSettings = ((TaxiApplication) context.getApplicationContext()).getSettings();
    }

	@Override
	protected void onOrderClick(int position) {
		
		    // The argument is used as a position in adapter. The chosen order goes into the
		    // session before frmReservOrderPredlag starts under request code 1.
		    getSession().setReservedOrder(adapter.getOrder(position));
	       
		    Intent intent = new Intent();
		    intent.setClass(context, frmReservOrderPredlag.class);
		    // The "freeorder" extra is always sent as true from this list.
		    intent.putExtra("freeorder", true);
		    startActivityForResult(intent, 1);
	
	}
	
	@Override
	protected Vector requestOrders() {
		return getSession().requestPredvarOrders();
	}

	  @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		   super.onActivityResult(requestCode, resultCode, data);
		   
		   // Only request code 1, the one used in onOrderClick, with RESULT_OK reloads the list; a
		   // cancelled return leaves it unchanged.
		   if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			   onClickBtnRefresh(null);
		   } 
	     }
	  
	 
}
