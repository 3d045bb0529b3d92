package com.icesoft.voyent.vras.android.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.icesoft.voyent.vras.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryWebviewActivity  extends AppCompatActivity {
	private String TAG = "Secondary Webview";
	private Logger LOG = LoggerFactory.getLogger(TAG);

	private WebView voyentWebView;
	private Context appContext;
	private ProgressBar spinner;

	/**
	 * Shared by the client callbacks below; set on start and cleared on finish, so each started
	 * load reveals the page once.
	 */
	private boolean pageStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondary_webview);

		String urlKey = getIntent().getStringExtra("urlKey");

		if(voyentWebView==null){
			voyentWebView = findViewById(R.id.secondWebview);
			voyentWebView.setWebViewClient(new VoyentWebViewClient());

			WebSettings settings = voyentWebView.getSettings();
			// Always fetch from the network, never from the cache.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setJavaScriptEnabled(true);

			appContext = getApplicationContext();
			spinner = findViewById(R.id.progressBar1);
		}

		voyentWebView.loadUrl(urlKey);
	}

	class VoyentWebViewClient extends WebViewClient {
		/**
		 * Returning true cancels every navigation the page itself starts, links included, so only
		 * the URL given to loadUrl is ever shown.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//Prevent redirection from loading the page
			return true;
		}

		/*
        The next two methods ensure that we only show the page once it has finished loading
        onPageStarted -> marks that a load has started
        onPageFinished -> If a load started, hide the spinner and show the browser; otherwise reload
         */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			pageStarted = true;
		}

		@Override
		public void onPageFinished(WebView view, String str) {
			//check if there was 1 successful load
			if(pageStarted){
				pageStarted = false;
				// The spinner gives way to the page only after a finish that follows a start.
				spinner.setVisibility(View.INVISIBLE);
				view.setVisibility(View.VISIBLE);
				super.onPageFinished(view,str);
			}
			//if no successful load, reload to bring up the page
			else{
				voyentWebView.reload();
			}
		}



	}


}
