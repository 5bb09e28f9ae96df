/*
 * Builds the programming page, with identical flash and EEPROM panels, each holding a path, a
 * program and a verify button. The file path is kept only as the text of the path button, and
 * getFullpathHex and getFullpathEep read it back from there. Program and verify are enabled only
 * when that path is non-empty, G.driver is open and G.signature is not -1. notifyEvent re-applies
 * this rule for both panels, and loadPrefHex and loadPrefEep apply it after restoring each path
 * from its own SharedPreferences file.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Page2 {
	private Button		buttonFlaPath	= null;
	private Button		buttonFlaProg	= null;
	private Button		buttonFlaVeri	= null;
	private Button		buttonEepPath	= null;
	private Button		buttonEepProg	= null;
	private Button		buttonEepVeri	= null;

	@SuppressLint("InflateParams")
	public View creaPage(Context context,
			View.OnClickListener clickFlaHdr,
			View.OnClickListener clickEepHdr) {
		LayoutInflater inflater  =
			LayoutInflater.from(context);
		View           rootView2 =
			inflater.inflate(R.layout.layout_page2, null);	// 親レイアウトはnull指定
		//----- include を刺す ------------------------
		View   incFla = rootView2.findViewById(R.id.includeFlash);
		View   incEep = rootView2.findViewById(R.id.includeEeprom);
		TextView tvFla = (TextView)incFla.findViewById(R.id.textViewZoneName);
		TextView tvEep = (TextView)incEep.findViewById(R.id.textViewZoneName);
		tvFla.setText(R.string.label_frash);
		tvEep.setText(R.string.label_eeprom);

		buttonFlaPath = (Button)incFla.findViewById(R.id.buttonPath);
		buttonFlaProg = (Button)incFla.findViewById(R.id.buttonProgram);
		buttonFlaVeri = (Button)incFla.findViewById(R.id.buttonVerify);
		buttonEepPath = (Button)incEep.findViewById(R.id.buttonPath);
		buttonEepProg = (Button)incEep.findViewById(R.id.buttonProgram);
		buttonEepVeri = (Button)incEep.findViewById(R.id.buttonVerify);

		// Flash and EEPROM buttons go to separate listeners, so each listener can tell its panel
		// apart without checking which include the button belongs to.
		buttonFlaPath.setOnClickListener(clickFlaHdr);
		buttonFlaProg.setOnClickListener(clickFlaHdr);
		buttonFlaVeri.setOnClickListener(clickFlaHdr);
		buttonEepPath.setOnClickListener(clickEepHdr);
		buttonEepProg.setOnClickListener(clickEepHdr);
		buttonEepVeri.setOnClickListener(clickEepHdr);
		buttonFlaProg.setEnabled(false);
		buttonFlaVeri.setEnabled(false);
		buttonEepProg.setEnabled(false);
		buttonEepVeri.setEnabled(false);

		return rootView2;
	}

	public void notifyEvent() {
		boolean enaFla = false;
		boolean enaEep = false;
		// Same rule as calcEnabled, applied here to the paths already shown on the buttons.
		if (G.driver.isOpened() &&
			G.signature != -1) {
			String hex = getFullpathHex();
			String eep = getFullpathEep();
			// The path buttons never hold null text here, because TextView stores setText(null) as
			// an empty string; the length test is what disables the buttons.
			if (hex != null && hex.length() > 0)
				enaFla = true;
			if (eep != null && eep.length() > 0)
				enaEep = true;
		}
		buttonFlaProg.setEnabled(enaFla);
		buttonFlaVeri.setEnabled(enaFla);
		buttonEepProg.setEnabled(enaEep);
		buttonEepVeri.setEnabled(enaEep);
	}

	public String getFullpathHex() {
		return buttonFlaPath.getText().toString();
	}

	public String getFullpathEep() {
		return buttonEepPath.getText().toString();
	}

	// HEXファイルの情報を読み込み，Viewに反映させる
	public void loadPrefHex(Context context) {
		SharedPreferences pref =
			context.getSharedPreferences("hex", Context.MODE_PRIVATE);
		// Reads "currentFile" from the file named "hex" (or "eep" below). A missing entry gives
		// null, which leaves the button blank and program/verify disabled.
		String fullpath = pref.getString("currentFile", null);
		buttonFlaPath.setText(fullpath);
		boolean enable = calcEnabled(fullpath);
		buttonFlaProg.setEnabled(enable);
		buttonFlaVeri.setEnabled(enable);
	}
	// EEPファイルの情報を読み込み，Viewに反映させる
	public void loadPrefEep(Context context) {
		SharedPreferences pref =
			context.getSharedPreferences("eep", Context.MODE_PRIVATE);
		String fullpath = pref.getString("currentFile", null);
		buttonEepPath.setText(fullpath);
		boolean enable = calcEnabled(fullpath);
		buttonEepProg.setEnabled(enable);
		buttonEepVeri.setEnabled(enable);
	}
	// Page2の[PROGRAM][VERIFY]ボタンを有効にするかの判断
	private boolean calcEnabled(String path) {
		boolean ena = false;
		// Example: a stored path with the driver open but G.signature still -1 gives false, so the
		// file is shown but cannot be programmed yet.
		if (path != null
			&& path.length() != 0
			&& G.driver.isOpened()		// USBが接続状態である
			&& G.signature != -1) {	// SIGNATUREが正しく取得されている
			ena = true;
		}
		return ena;
	}
}
