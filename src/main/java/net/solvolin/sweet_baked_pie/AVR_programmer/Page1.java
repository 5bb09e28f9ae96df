/*
 * Builds and updates the device page, which shows the target chip's name, signature and memory
 * sizes and offers erase, reset and read-signature buttons. creaPage inflates the layout and
 * starts every button disabled. notifyEvent re-derives the button states from the shared G.driver
 * connection and G.signature. setDeviceInfo fills the text fields from a looked-up device entry,
 * or marks the chip as unknown.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class Page1 {
	private TextView	textViewDevN	= null;
	private TextView	textViewSign	= null;
	private TextView	textViewFlas	= null;
	private TextView	textViewEepr	= null;
	private TextView	textViewSram	= null;
	private Button		buttonErase		= null;
	private Button		buttonReset		= null;
	private Button		buttonReadS		= null;

	@SuppressLint("InflateParams")
	public View creaPage(Context context,
			View.OnClickListener clickHdr) {
		LayoutInflater inflater  =
			LayoutInflater.from(context);
		View           rootView1 =
			inflater.inflate(R.layout.layout_page1, null);	// 親レイアウトはnull指定
		textViewDevN = (TextView)rootView1.findViewById(R.id.textViewDevName);
		textViewSign = (TextView)rootView1.findViewById(R.id.textViewSignature);
		textViewFlas = (TextView)rootView1.findViewById(R.id.textViewFlashSize);
		textViewEepr = (TextView)rootView1.findViewById(R.id.textViewEepromSize);
		textViewSram = (TextView)rootView1.findViewById(R.id.textViewSramSize);
		buttonErase  = (Button)  rootView1.findViewById(R.id.buttonErase);
		buttonReset  = (Button)  rootView1.findViewById(R.id.buttonReset);
		buttonReadS  = (Button)  rootView1.findViewById(R.id.buttonReadSign);

		buttonErase.setOnClickListener(clickHdr);
		buttonReset.setOnClickListener(clickHdr);
		buttonReadS.setOnClickListener(clickHdr);
		// All three buttons stay disabled until notifyEvent sees an open connection.
		buttonErase.setEnabled(false);
		buttonReset.setEnabled(false);
		buttonReadS.setEnabled(false);

		return rootView1;
	}

	public void notifyEvent() {
		boolean enaErase = false;
		boolean enaReset = false;
		boolean enaReadS = false;
		if (G.driver.isOpened()) {
			// A signature of -1 means none has been read yet; erase needs a valid one, while reset
			// and reading the signature need only an open connection.
			if (G.signature != -1) {
				enaErase = true;
			}
			enaReset = true;
			enaReadS = true;
		}
		buttonErase.setEnabled(enaErase);
		buttonReset.setEnabled(enaReset);
		buttonReadS.setEnabled(enaReadS);
	}

	public void setDeviceInfo(Atmel.Device dev, int signature) {
		// Splits the 24-bit signature into three bytes; 0x123456 becomes "12-34-56". A value of -1
		// prints as "FF-FF-FF".
		int high = (signature >> 16) & 0xff;
		int mid  = (signature >>  8) & 0xff;
		int low  = (signature >>  0) & 0xff;
		String str = String.format(Locale.US, "%02X-%02X-%02X", high, mid, low);
		textViewSign.setText(str);
		// No matching device entry: the raw signature stays visible, the name reads unknown and
		// the sizes are cleared.
		if (dev == null) {
			textViewDevN.setText(R.string.label_unknown);
			textViewFlas.setText(null);
			textViewEepr.setText(null);
			textViewSram.setText(null);
		} else {
			textViewDevN.setText(dev.name);
			textViewFlas.setText(String.valueOf(dev.fs));
			textViewEepr.setText(String.valueOf(dev.es));
			textViewSram.setText(String.valueOf(dev.ss));
		}
	}
}
