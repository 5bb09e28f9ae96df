/*
 * Holds the view references for the first page, which shows a USB node's vendor, product, serial
 * number and description and has scan and rescan buttons. creaPage must be called first: it
 * inflates the layout, stores the widgets and wires both buttons to the caller's listener. setNode
 * and setEnabledReScan then update those stored widgets.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class Page0	{
	private TextView	textViewVend	= null;
	private TextView	textViewProd	= null;
	private TextView	textViewSeri	= null;
	private TextView	textViewDesc	= null;
	private Button		buttonScanOn	= null;
	private Button		buttonReScan	= null;

	@SuppressLint("InflateParams")
	public View creaPage(Context context, View.OnClickListener clickHdr) {
		LayoutInflater inflater  =
			LayoutInflater.from(context);
		View           rootView0 =
			inflater.inflate(R.layout.layout_page0, null);

		textViewVend = (TextView)rootView0.findViewById(R.id.textViewVendor);
		textViewProd = (TextView)rootView0.findViewById(R.id.textViewProduct);
		textViewSeri = (TextView)rootView0.findViewById(R.id.textViewSerialNo);
		textViewDesc = (TextView)rootView0.findViewById(R.id.textViewDescript);
		buttonScanOn = (Button)  rootView0.findViewById(R.id.buttonScanOn);
		buttonReScan = (Button)  rootView0.findViewById(R.id.buttonReScan);

		buttonScanOn.setOnClickListener(clickHdr);
		buttonReScan.setOnClickListener(clickHdr);
		// Rescan starts disabled; the owner turns it on later through setEnabledReScan.
		buttonReScan.setEnabled(false);		// 作成時は無効とする

		return rootView0;
	}


	// [再走査]ボタンを有効にするか無効にするか
	public void setEnabledReScan(boolean enaled) {
		buttonReScan.setEnabled(enaled);
	}

	public void setNode(Driver.Node node) {
		// A null node blanks all four fields, clearing the display when no device is selected.
		if (node == null) {
			textViewVend.setText(null);
			textViewProd.setText(null);
			textViewSeri.setText(null);
			textViewDesc.setText(null);
		} else {
			// IDs are shown as four-digit upper-case hex, so a vendor value of 0x1A appears as
			// "001A".
			textViewVend.setText(String.format(Locale.US, "%04X", node.vendor));
			textViewProd.setText(String.format(Locale.US, "%04X", node.product));
			textViewSeri.setText(node.serialNo);
			textViewDesc.setText(node.description);
		}
	}
}
