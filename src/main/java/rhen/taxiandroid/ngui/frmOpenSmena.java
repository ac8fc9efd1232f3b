/*
 * Shows the text from the launching intent's "message" extra and offers to open the shift through
 * the session or simply close.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import rhen.taxiandroid.ngui.fort.R;

public class frmOpenSmena extends VolumeActivity{
	
    String messageText;

  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.frmopensmena);

        // Extras must be present, since an intent without any makes b null here.
        Bundle b = getIntent().getExtras();
        messageText = b.getString("message");
        
		TextView messageView = (TextView) findViewById(R.id.textView1);
		messageView.setText(messageText);
       
    }

  //Кнопка открытия смены
    public void onClickBtnOpenSmena(View view) {
    	// Without a session the button does nothing and the screen stays open.
    	if(getSession()!=null){
  		  getSession().login(true);
 		  finish();	}//end if(getSession()!=null)
    }
    
    public void onClickBtnClose(View view) {
		finish();
     }

}
