/*
 * Shows one of two info screens, chosen by the menuItemId extra. One lists the supported MCUs,
 * with a checkbox to sort them; the other shows the FTDI library version and a fixed list of chip
 * names. Any other id closes the screen at once.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ActivityVer extends Activity {

	private	TextView			textViewMCU  = null;

	private	CompoundButton.OnCheckedChangeListener	checkHdr  = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Rebuilds the whole MCU text each time the sort box changes. textViewMCU is set only
			// in the MCU layout, hence the null check.
			if (textViewMCU != null) textViewMCU.setText(getSupportedDevices(isChecked));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent	it = getIntent();
		final int		menuItemId = it.getIntExtra("menuItemId", 0);

		switch (menuItemId) {
		case R.id.menu_mcu:
			{
				setContentView(R.layout.layout_mcu);
				textViewMCU = (TextView)findViewById(R.id.textViewSupportedMCU);
	
				textViewMCU.setText(getSupportedDevices(false));

			 	final CheckBox	checkBoxSort = (CheckBox)findViewById(R.id.checkBoxSort);
			 	checkBoxSort.setOnCheckedChangeListener(checkHdr);
				break;
			}
		case R.id.menu_ftdi:
			{
				setContentView(R.layout.layout_ftdi);

				TextView	textViewLib  = (TextView)findViewById(R.id.textViewVerLib);
				TextView	textViewChi  = (TextView)findViewById(R.id.textViewSupportedChip);

				final int	libver = G.driver.getLibVer();

				// Shows the library version as eight hex digits.
				textViewLib.setText(String.format(Locale.US, "%08X", libver));
				textViewChi.setText("FT232H\nFT2232H\nFT4232H\nFT2232C/L\nFT2232D");
				break;
			}
		default:
			finish();
			// Returns here so the closing debug call is skipped for an unknown id.
			return;
		}
		debug("- ver -");
	}

	//=========================================================== デバイス名
	private String getSupportedDevices(boolean sorted) {
		final	ArrayList<String>	array = new ArrayList<String>();
		for (Atmel.Device device: Atmel.devices) {
			int	signA = (device.sign >> 16) & 0xff;
			int	signB = (device.sign >>  8) & 0xff;
			int	signC = (device.sign >>  0) & 0xff;
			String	one = String.format(Locale.US, "%02X-%02X-%02X %s", signA, signB, signC, device.name);
			array.add(one);
		}
		if (sorted) Collections.sort(array);

		StringBuilder buf = new StringBuilder();
		for (String one: array) {
			// Puts a newline between entries but none after the last one.
			if (buf.length() > 0) buf.append('\n');
			buf.append(one);
		}
		return buf.toString();
	}

	//=========================================================== 閉じる
	public void onClickClose(View v) {
		finish();
	}

	//=========================================================== デバグ用
	private void debug(String str) {}
}
