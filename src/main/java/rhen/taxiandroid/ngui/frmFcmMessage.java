/*
 * Shows a pushed message either as plain title and body text or inside a WebView, chosen by the
 * "payloadtype" extra. A missing, empty or "0" type shows the text panel. Any other type hides the
 * text panel and shows the web view: type 2 loads the payload as a URL, and type 1 loads it as
 * base64-encoded HTML.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rhen.taxiandroid.ngui.fort.R;

public class frmFcmMessage extends BaseActivity {


    WebView webView;
    LinearLayout contentLayout;
    TextView titleView;
    TextView bodyView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.frmfcmmessage);
        contentLayout = (LinearLayout) findViewById(R.id.llText);
        titleView = (TextView) findViewById(R.id.tvTitle);
        bodyView = (TextView) findViewById(R.id.tvBody);
        webView = (WebView) findViewById(R.id.webView);
        // Enabled before any content is loaded, so scripts in the loaded page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String title = extras.getString("title");
            String body = extras.getString("body");
            String payload = extras.getString("payload");
            String payloadType = extras.getString("payloadtype");
            // тип 0 (или пустой) - обычный текст
            if (payloadType == null || "".equals(payloadType) ||
                    String.valueOf(0).equals(payloadType) ) {
                contentLayout.setVisibility(LinearLayout.VISIBLE);
                webView.setVisibility(WebView.GONE);
                titleView.setText(title);
                bodyView.setText(body);
            } else {
                contentLayout.setVisibility(LinearLayout.GONE);
                webView.setVisibility(WebView.VISIBLE);

                // тип 2 - ссылка
                if (Integer.parseInt(payloadType) == 2) {
                    webView.loadUrl(payload);
                }
                // тип 1 - HTML в base64
                if (Integer.parseInt(payloadType) == 1) {
                    // With the "base64" encoding the payload must already be base64 text; the page
                    // charset comes from the mime type.
                    webView.loadData(payload, "text/html; charset=utf-8", "base64");
                }



            }
        }
    }

    public void onClickBtnCansel(View v) {
        finish();
    }






}
