/*
 * A scrolling status log. add stamps each message with the local time and keeps the newest 100
 * entries. redraw rebuilds the whole text with each message in its own color, then scrolls to the
 * bottom. add may be called from any thread, with the list guarded by its own lock, but only calls
 * on the main looper thread redraw at once; messages from other threads appear on the next redraw.
 * onChangedConfig sets the view height from G.cfgStatLine.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.content.Context;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ViewStat extends ScrollView {
	static final int LINE_DEF = 4;
	/**
	 * ARGB message colors passed to add: FAIL red, OK green, WARN orange.
	 */
	static final int FAIL = 0xFFFF4444;
	static final int OK   = 0xFF99CC00;
	static final int WARN = 0xFFFFBB33;

	private ScrollView scrollView = null;
	private TextView textView = null;
	private ArrayList<Item> arrayList = null;
	public ViewStat(Context context) { this(context, null); }
	public ViewStat(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public ViewStat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textView = new TextView(context);
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(14.0f);
		scrollView = this;
		scrollView.setFillViewport(true);
		scrollView.setVerticalFadingEdgeEnabled(true);
		scrollView.addView(textView);
		arrayList = new ArrayList<Item>();
	}
	private class Item {
		public int color;
		public String ts;
		public String msg;
		public Item(int c, String t, String m) {
			color = c;
			ts = t;
			msg = m;
		}
	}
	public void add(int color, String msg) {
		Locale locale = Locale.US;
		Calendar calendar = Calendar.getInstance();
		int hh = calendar.get(Calendar.HOUR_OF_DAY);
		int mm = calendar.get(Calendar.MINUTE);
		int ss = calendar.get(Calendar.SECOND);
		// The hour is space padded and minutes and seconds zero padded, so 9:05:03 appears as "
		// 9:05:03".
		String ts = String.format(locale, "%2d:%02d:%02d", hh, mm, ss);
		synchronized (arrayList) {
			arrayList.add(new Item(color, ts, msg));
			// Dropping the oldest entry once the list passes 100 keeps the log and the rebuilt
			// text bounded.
			if (arrayList.size() > 100)
				arrayList.remove(0);
		}
		// The TextView may only be changed on the main thread, so calls from other threads only
		// store the item.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			redraw();
		}
	}
	public void add(int color, String msg, int signature) {
		// Appends the low three bytes of signature to msg as hex pairs, e.g. 0x00123456 becomes
		// 12-34-56.
		int byte2 = (signature >> 16) & 0xFF;
		int byte1 = (signature >>  8) & 0xFF;
		int byte0 = (signature >>  0) & 0xFF;
		Locale locale = Locale.US;
		String sign = String.format(locale, "%02X-%02X-%02X", byte2, byte1, byte0);
		add(color, msg + sign);
	}
	public void redraw() {
		synchronized (arrayList) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			for (int i = 0; i < arrayList.size(); i++) {
				if (i != 0) ssb.append('\n');
				Item it = arrayList.get(i);
				ssb.append(it.ts);
				ssb.append(' ');
				SpannableString ss = new SpannableString(it.msg);
				ss.setSpan(new ForegroundColorSpan(it.color), 0, ss.length(), 0);
				ssb.append(ss);
			}
	 		textView.setText(ssb);
	 		// The scroll is posted so it runs after the new text is laid out; run directly,
	 		// fullScroll would use the old height.
	 		scrollView.post(runnable);
		}
	}
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			scrollView.fullScroll(View.FOCUS_DOWN);
		}
	};
	public void onChangedConfig() {
		float density = getResources().getDisplayMetrics().density;
		if (density < 0.75f) density = 0.75f;
		ViewGroup.LayoutParams vglp = getLayoutParams();
		// Leaves room for cfgStatLine lines plus one at 16 dp each, with density floored at 0.75,
		// e.g. 4 lines at density 2 give 160 px; the view must already have layout params.
		vglp.height = (int)((G.cfgStatLine + 1) * 16 * density);
		requestLayout();
		scrollView.post(runnable);
	}
}
