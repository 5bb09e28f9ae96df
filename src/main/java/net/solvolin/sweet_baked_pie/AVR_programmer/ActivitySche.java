/*
 * Shows a bundled schematic image in a zoomable WebView, with the action bar's Up button closing
 * the screen.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ActivitySche extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sche);

		ActionBar	actionBar = getActionBar();

			// getActionBar can return null when the theme has no action bar, and this code assumes
			// one is present.
			actionBar.setSubtitle(R.string.menu_schematic);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

		final	WebView	webView = (WebView)findViewById(R.id.webView);

			webView.setBackgroundColor(MyUty.getColor(this, R.color.back_web));
		final	WebSettings	webSettings = webView.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webSettings.setLoadWithOverviewMode(true);
			// Wide viewport with overview mode opens the image scaled to fit the screen width, and
			// the built-in zoom lets the user enlarge it.
			webSettings.setUseWideViewPort(true);
			webView.loadUrl("file:///android_asset/programmer.png");
	}

//----------------------------------------------------------------------------------------------- action bar option menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean	result;

		switch (item.getItemId()) {
		// The Up arrow just closes this screen instead of navigating to a parent activity.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			{
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

}
