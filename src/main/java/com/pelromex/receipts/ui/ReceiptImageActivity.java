/*
 * Shows the receipt image whose path arrives in the intent's "image_path" extra, inside a WebView
 * that fills the window, with the window progress bar tracking the load and a short toast when
 * loading fails. Before loading, it looks up the image's cached size and sets the initial zoom so
 * the image width fits the display, falling back to 50 percent when no size is cached.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelromex.receipts.Dimension2D;
import com.pelromex.receipts.provider.Cache;

public class ReceiptImageActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		String imageFileName = getIntent().getExtras().getString("image_path");
		
		final WebView webview = new WebView(this);
		final Activity activity = this;
		setContentView(webview);
        setProgressBarVisibility(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setWebChromeClient(new WebChromeClient() 
        {
        	public void onProgressChanged(WebView view, int progress) 
        	{
        		// Activities and WebViews measure progress with different scales.
        		// The progress meter will automatically disappear when we reach 100%
        		activity.setProgress(progress * 100);
        	}
        });
        
        webview.setWebViewClient(new WebViewClient() 
        {
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
        	{
        		Toast.makeText(activity, "Error loading page " + description, Toast.LENGTH_SHORT).show();
        	}
        });
        
        Dimension2D dim = Cache.getInstance().getImageSize(imageFileName);
        // Zoom percent used when the cache has no size for this file.
        int scale = 50;
        if (dim != null)
        {
        	scale = getScale(dim.width);
        }
        webview.setInitialScale(scale);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.loadUrl("file://"+imageFileName);
	}

	/**
	 * Returns the display width as a whole percentage of the image width, with the fraction cut
	 * off: a 480-pixel display and a 1200-pixel image give 480/1200 = 0.4, so 40.
	 */
	private int getScale(int imageWidth)
	{
	    Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
	    int width = display.getWidth(); 
	    double val = (double) width / imageWidth;
	    val = val * 100d;
	    return (int) val;
	}
}
