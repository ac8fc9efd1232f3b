/*
 * A generic confirmation dialog configured entirely by extras: button caption, message text,
 * drawable id, button visibility and optional fine text. The "extobject" Serializable is kept as
 * it is and returned in the OK result, so the caller can tell what was confirmed. Cancelling
 * returns RESULT_CANCELED with no extras.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;

import rhen.taxiandroid.ngui.fort.R;

public class frmConfirmation extends BaseActivity {

	private Serializable extObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle extras = getIntent().getExtras();
		String nameButton = extras.getString("namebutton");
		String textContent = extras.getString("text");
		int idImage = extras.getInt("iconid");
		boolean visibleButton = extras.getBoolean("visiblebtn");
		String fineText = extras.getString("fineinfo");

		extObject = extras.getSerializable("extobject");

		// Only an exact caption match selects the alarm layout. Both layouts must provide
		// tvConfirm and btnConfirm, while tvFineInfo may be missing.
		if (nameButton.equals("ТРЕВОГА")) {
			setContentView(R.layout.frmconfirmationalarm);
		} else {
			setContentView(R.layout.frmconfirmation);
		}

		// A visible button with empty text confirms at once with RESULT_OK. The rest of onCreate
		// still runs on the finishing activity.
		if (visibleButton && textContent.length() == 0) {
			onClickBtnConfirm(null);
		}
		((TextView) findViewById(R.id.tvConfirm)).setText(textContent);

		Button btn = (Button) findViewById(R.id.btnConfirm);
		btn.setText(nameButton);
		btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
				.getDrawable(idImage), null, null);

		if (!visibleButton) { // видимость кнопки
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			btn.setVisibility(View.INVISIBLE);
		}

		TextView fineInfo= (TextView) findViewById(R.id.tvFineInfo);

		// Null when the chosen layout has no fine-text view.
		if (fineInfo != null) {
			if (fineText == null || "".equals(fineText)) {
				fineInfo.setVisibility(View.GONE);
			} else {
				fineInfo.setVisibility(View.VISIBLE);
				fineInfo.setText(fineText);
				int color = getResources().getColor(R.color.Red); 

				// Red in the day theme, dark red otherwise.
				fineInfo.setBackgroundColor(settings.isDayTheme() ? color : getResources().getColor(R.color.Red_dark));
			}
		}		

	}

	public void onClickBtnConfirm(View v) {
		Intent intent = new Intent();
    	intent.putExtra("extobject", extObject);
        setResult(RESULT_OK, intent);
        finish();        
	}

	public void onClickBtnCansel(View v) {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
