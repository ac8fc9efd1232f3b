/*
 * Shows the license agreement page in a WebView and saves the user's accept or reject choice in
 * the shared settings before closing. Only acceptance returns RESULT_OK to the caller.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rhen.taxiandroid.ngui.fort.R;

public class frmLicenseInfo extends BaseActivity {

	WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmlicenseinfo);
		
		webView = (WebView) findViewById( R.id.webView);
		// A plain WebViewClient keeps link navigation inside this WebView rather than passing it
		// to an outside browser.
		webView.setWebViewClient( new WebViewClient() );
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(getString(R.string.license_agreement_url));

		findViewById(R.id.btnReject).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.setLicenseAccepted(false);
				// No result is set here, so a caller that started this screen for a result
				// receives RESULT_CANCELED.
				finish();
			}
		});

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.setLicenseAccepted(true);
				
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

}
