/*
 * Shows a server web page in a WebView, with the "showtype" extra choosing the path under the site
 * root from settings. It keeps its own list of visited URLs for back navigation. loadInitialPage
 * installs a progress dialog and external-link handling, loads the first URL and records it.
 * HistoryWebViewClient appends each URL that reaches shouldOverrideUrlLoading through the accept
 * callback, and the back button and back key pop that list. HTTP authentication is answered with
 * the call sign and session key for only one realm and host.
 */
package rhen.taxiandroid.ngui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

public class frmNews extends BaseActivity implements TextCallback{

	public String url;
	public ProgressDialog progressDialog;

	private WebView webView;
	private AppSettings prefs;
	/**
	 * The first entry is the initial URL and the last is the current page. goBackInHistory needs
	 * at least two entries, which its callers check.
	 */
	private List<String> history = new ArrayList<String>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmnews);
		Bundle extras = getIntent().getExtras();
		// With no extras, or no "showtype", the general news page is used.
		int showtype = 0;
		if(extras!=null) {
			showtype=extras.getInt("showtype", 0);
		}

		prefs = ((TaxiApplication) getApplicationContext()).getSettings();

		// For example, showtype 2 gives the full-news path with the breaking-news id as the idx
		// query. Any value outside 1–6 falls to the news page.
		switch (showtype) {
			case 1:
				url=prefs.getLimetaxiPath()+"/autocabinet/newtp";
				break;
			case 2:
				url=prefs.getLimetaxiPath()+"/autocabinet/fullnews?idx="+prefs.getBreakingNewsId();
				break;
			case 3:
				url=prefs.getLimetaxiPath()+"/autocabinet/payment_welcome";
				break;
			case 4:
				url=prefs.getLimetaxiPath()+"/autocabinet/dynkoefdetails";
				break;
			case 5:
				url=prefs.getLimetaxiPath()+"/autocabinet/features";
				break;
			case 6:
				url=prefs.getLimetaxiPath()+"/autocabinet/register_phone?returnurl=statistic";
				break;
			default:
				url=prefs.getLimetaxiPath()+"/autocabinet/news";
		}

		webView = (WebView) findViewById(R.id.webNews);
		HistoryWebViewClient webViewClient = new HistoryWebViewClient(this);
		webView.setWebViewClient(webViewClient);

		// Caching is off and the cache is cleared, so each load fetches the page from the server
		// again.
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// With multiple windows on, links that target a new window reach onCreateWindow below.
		webView.getSettings().setSupportMultipleWindows(true);

		loadInitialPage();
	}

	public void onClickBtnCansel(View v) {
		finish();
	}

	public void onClickBtnRefresh(View v) {
		// Reloading leaves the history list unchanged.
		webView.reload();
	}

	/**
	 * Uses WebView's own back stack first and drops the last entry so the two lists stay in step.
	 * Otherwise it falls back to the kept list. With only the initial page kept there is nothing
	 * to go back to, whatever WebView's stack holds.
	 */
	public void onClickBtnGoBack(View v) {
		if(webView.canGoBack() && history.size()>1) {
			webView.goBack();
			history.remove(history.size()-1);
		} else if(history.size()>1) {
			goBackInHistory();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed so it does not outlive the activity.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean result = true;

		// Unlike the button, the key never uses WebView's own back stack. It reloads the previous
		// URL from the kept list. With a single entry, the key gets the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (history.size()>1)) {
			goBackInHistory();
		} else {
			result = super.onKeyDown(keyCode, ev);
		}

		return result;
	}

	private boolean loadInitialPage() {

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress can still arrive while the activity closes; no dialog is shown then.
				if(isFinishing() == false) {
					// One dialog is created lazily and reused across progress callbacks, with its
					// text updated to the new percentage.
					if(progressDialog == null) {
						progressDialog = new ProgressDialog(frmNews.this);
					}
					progressDialog.setMessage("Загрузка страницы..." + newProgress + "%");
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.show();
					// At 100% the dialog is dropped and the field cleared, so the next page load
					// creates a fresh one.
					if(newProgress == 100) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
										  boolean isUserGesture, Message resultMsg) {
				// Opens the link under the touch in an external viewer; a window opened by script
				// has none. Returning false means the WebView creates no window.
				String data = view.getHitTestResult().getExtra();
				if(data != null) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
					startActivity(browserIntent);
				}
				return false;
			}
		});

		// These headers go only with this first load; later loads from the client and from
		// goBackInHistory send none.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Authorization", "incorrectValue");

		webView.loadUrl(url, extraHeaders);

		// This is the first history entry, the one the size()>1 checks keep in place.
		history.add(url);

		return true;
	}

	@Override
	public void accept(String url) {
		history.add(url);
	}

	private class HistoryWebViewClient extends WebViewClient{
		TextCallback listener;

		public HistoryWebViewClient(TextCallback listener) {
			this.listener = listener;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Records the URL and then loads it in this same view.
			listener.accept(url);
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
												  HttpAuthHandler handler, String host, String realm) {
			// The host may carry a port, as in "srv:8080", so only the part before the colon
			// ("srv") is compared.
			String[] hostParts = host.split(":");

				// Credentials are given only for this realm and only to the server's own host.
				// Otherwise the request is cancelled.
				if ("Contacts Realm via Digest Authentication"
					.equals(realm)) {
				// `url` here is the activity's initial page URL, so credentials go only to the
				// host the page was first loaded from.
				String serverHost = Uri.parse(url).getHost();
				if (serverHost != null && serverHost.equalsIgnoreCase(hostParts[0])) {
					// The user name is the call sign as a decimal string, and the password is the
					// session key.
					handler.proceed(
							Integer.toString(prefs.getCallSign()),
						prefs.getSessionKey());
					return;
				}
			}
			// Reached for any other realm, a different host, or an initial URL with no host.
			handler.cancel();
		}
	}

	private void goBackInHistory() {
		// Example: [A, B, C] becomes [A, B] and B is loaded without being added again. With one
		// entry, this would read index -1.
		history.remove(history.size()-1);
		webView.loadUrl(history.get(history.size()-1));
	}

}
