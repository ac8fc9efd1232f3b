/*
 * Offers two history views. Message history opens a list screen for a result and, on OK, shows the
 * picked entry through the session before closing. Order history opens the order list screen and
 * closes this one at once.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import rhen.taxiandroid.ngui.fort.R;

public class frmHistory extends VolumeActivity {

	final int mode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmhistory);

	}

	public void onClickBtnHistoryMessage(View view) {
		//최근문자들
		Intent intent = new Intent();
		intent.setClass(this, frmButtonList.class);
		// Key 2 selects which list frmButtonList shows; request code 1 is the one onActivityResult
		// checks.
		intent.putExtra("listkey", 2);
		startActivityForResult(intent, 1);
	}

	public void onClickBtnHistoryOrder(View view) {
		//최근주문들
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), frmFreeOrderList.class);
		// -1 is passed instead of a real index, together with freelist false and a fixed title in
		// stoyanname.
		intent.putExtra("stoyanidx", -1);
		intent.putExtra("stoyanname", "История заказов");
		intent.putExtra("freelist", false);
		startActivity(intent);
		finish();
	}

	public void onClickBtnBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1) {
			String caption = data.getStringExtra("caption");
			String body = data.getStringExtra("body");
			String date = data.getStringExtra("date");
			// Date and caption are joined as the title, e.g. date D and caption C give "D - C",
			// and the body becomes the message text.
			getSession().showInfo(date+" - "+caption,body);
			finish();
		}
	}


}
