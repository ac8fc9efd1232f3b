/*
 * Shows a small menu over the meter screen with three actions: open the message list, switch
 * meet-order assignment for the car, or go back. The meet-order button is shown only when meet
 * orders are enabled in settings, and its label and icon show the action that switches the current
 * auto flag. Each of the three actions closes the menu.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import rhen.taxiandroid.comm.ProtocolException;
import rhen.taxiandroid.ngui.fort.R;

public class frmGpsMeterMenu extends LoadingActivity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature is requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.frmgpsmetermenu);

		Button btnMeetOrder = (Button)findViewById(R.id.btnMeetOrder);

		if(settings.isMeetOrder()) {
			btnMeetOrder.setVisibility(View.VISIBLE);
			Drawable newIcon;
			if (!settings.isMeetOrderForAuto())
			{
				newIcon = getResources().getDrawable(R.drawable.people_meet);
				btnMeetOrder.setText("Включить назначение встречных заказов");
			}
			else
			{
				newIcon = getResources().getDrawable(R.drawable.people_meet_blocked);
				btnMeetOrder.setText("Выключить назначение встречных заказов");
			}

			btnMeetOrder.setCompoundDrawablesWithIntrinsicBounds(null, newIcon, null, null);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			btnMeetOrder.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onClickBtnMessage(View view) {
		Intent cmdMessage = new Intent();  	
		cmdMessage.setClass(getBaseContext(), frmMessageList.class);
		startActivity(cmdMessage);
		finish();
	}
	
	/**
	 * The session is sent the negated flag first. If that throws ProtocolException, the local
	 * setting keeps its old value and an error is shown. Otherwise the setting flips, and the
	 * toast reads the new value back. The menu closes in both cases.
	 */
	public void onClickBtnMeetOrder(View view) {
		try {
			settings
					.getSession()
					.setMeetOrderForAuto(!settings.isMeetOrderForAuto());

			settings.setMeetOrderForAuto(!settings.isMeetOrderForAuto());

			if (settings.isMeetOrderForAuto())
			{
				Toast.makeText(this,"Прием встречных заказов ВКЛЮЧЕН", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this,"Прием встречных заказов ВЫКЛЮЧЕН", Toast.LENGTH_LONG).show();
			}
		} catch (ProtocolException e) {
			settings.getSession().showError("Ошибка", "Произошла ошибка при отправке данных");			
			e.printStackTrace();
		}
		this.finish();
	}
	
	
	public void onClickBtnBack(View view) {				
		this.finish();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected void onDataLoaded() {
	}

	@Override
	protected void setupViews() {
	}
}
