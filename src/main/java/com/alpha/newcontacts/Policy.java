/*
 * Shows a remote privacy policy page in a full-screen WebView with JavaScript enabled, built in
 * code rather than from a layout. Any load error is shown as a short toast carrying the WebView's
 * error description.
 */
package com.alpha.newcontacts;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Policy extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webView, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(Policy.this, description, Toast.LENGTH_SHORT).show();
			}
		});

		webView.loadUrl("http://contacts-service.example/privacyNewContacts.html");
		setContentView(webView);
	}
}
