/*
 * Lets the user pick a rating from one to five and returns it to the activity that started this
 * screen. onCreate shows the layout without a title bar and looks up the five buttons. Each click
 * handler sets the result and then closes the screen.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import rhen.taxiandroid.ngui.fort.R;

public class  frmRating extends LoadingActivity{
    Button rateButton1;
    Button rateButton2;
    Button rateButton3;
    Button rateButton4;
    Button rateButton5;

    Context context;

    public  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

       setContentView(R.layout.frmrating);
        // context is this activity itself; the handlers cast it back to Activity in order to call
        // finish.
        context=this;
        rateButton1 =  (Button) findViewById(R.id.button1);
        rateButton2 =  (Button) findViewById(R.id.button2);
        rateButton3 =  (Button) findViewById(R.id.button3);
        rateButton4 =  (Button) findViewById(R.id.button4);
        rateButton5 =  (Button) findViewById(R.id.button5);

    }

    /**
     * Returns RESULT_OK with the int extra "rate" set to 1. The four handlers below differ only in
     * that value, from 2 to 5.
     */
    public  void  onClickBtn1(View v){
        Intent in = new Intent();
        in.putExtra("rate",1);
        setResult(RESULT_OK, in);
        ((Activity)context).finish();
    }
    public  void  onClickBtn2(View v){
        Intent in = new Intent();
        in.putExtra("rate",2);
        setResult(RESULT_OK, in);
        ((Activity)context).finish();
    }
    public  void  onClickBtn3(View v){
        Intent in = new Intent();
        in.putExtra("rate",3);
        setResult(RESULT_OK, in);
        ((Activity)context).finish();
    }
    public  void  onClickBtn4(View v){
        Intent in = new Intent();
        in.putExtra("rate",4);
        setResult(RESULT_OK, in);
        ((Activity)context).finish();
    }
    public  void  onClickBtn5(View v){
        Intent in = new Intent();
        in.putExtra("rate",5);
        setResult(RESULT_OK, in);
        ((Activity)context).finish();
    }
    /**
     * Back returns RESULT_CANCELED with an empty intent, so the result carries no "rate" extra.
     */
    public  void  onClickBtnBack(View v){
        Intent in = new Intent();
        setResult(RESULT_CANCELED, in);
        finish();

    }

	/**
	 * This screen loads no data, so all three LoadingActivity hooks stay empty.
	 */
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
