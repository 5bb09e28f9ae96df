/*
 * Lists the devices that G.driver reports and returns the one the user taps to the calling
 * activity. onCreate fills arrayList through getDeviceList, and MyAdapter draws each Driver.Node
 * with its vendor and product ids as four hex digits. A tap puts the node's location, ids, serial
 * number, description and the checkbox state into a RESULT_OK intent. Cancel, or a null G.driver,
 * closes the screen without setting a result.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityScan extends Activity {

	private	ArrayList<Driver.Node>	arrayList    = null;
	private	MyAdapter				adapter      = null;
	private	CheckBox				checkBoxDefault = null;

	/**
	 * pos indexes arrayList directly, because the adapter maps positions one to one onto that
	 * list.
	 */
	private	AdapterView.OnItemClickListener		itemHdr = new AdapterView.OnItemClickListener() {	// click
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Driver.Node node      = arrayList.get(pos);
			boolean		  asDefault = checkBoxDefault.isChecked();

			final	Intent	it = new Intent();
			it.putExtra("location"   , node.location   );
			it.putExtra("vendor"     , node.vendor     );
			it.putExtra("product"    , node.product    );
			it.putExtra("serialNo"   , node.serialNo   );
			it.putExtra("description", node.description);
			// asDefault carries the checkbox state, so the caller can decide whether to store this
			// device as the default.
			it.putExtra("asDefault"  , asDefault       );
			setResult(RESULT_OK, it);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_scan);

		if (G.driver == null) finish();
		else {
			arrayList = new ArrayList<Driver.Node>();
			G.driver.getDeviceList(this, arrayList);

			checkBoxDefault    = (CheckBox)findViewById(R.id.checkBoxDefault);
			// With no devices there is nothing to mark as default, and the list shows
			// textViewEmpty instead.
			if (arrayList.isEmpty()) checkBoxDefault.setEnabled(false);

			adapter = new MyAdapter();

			ListView	listView      = (ListView)findViewById(R.id.listViewNode);
			TextView	textViewEmpty = (TextView)findViewById(R.id.textViewEmpty);

			listView.setEmptyView(textViewEmpty);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(itemHdr);

			debug("- scan -");
		}
	}

	//=========================================================== キャンセルボタン
	public void onClickCancel(View v) {
		finish();
	}

	//=========================================================== アダプタ
	private class MyAdapter extends BaseAdapter {

		private	LayoutInflater	infl		 = null;

		public MyAdapter() {
			super();
			// Holds one inflater for all rows, built from the activity's base context.
			infl = LayoutInflater.from(getBaseContext());
		}
		//------------------------------------------------------------------------------ 位置
		@Override public int getCount() {
			return arrayList.size();
		}
		@Override public Object getItem(int position) {
			return arrayList.get(position);
		}
		@Override public long getItemId(int position) {
			// Row id is just the position, which matches how itemHdr looks up the node.
			return position;
		}
		//----------------------------------------------------------------------------- ビュー
		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View		view;
			// Reuses a recycled row when the list offers one, and inflates a new row only
			// otherwise.
			if (convertView == null) {
				// A null parent means the root's layout params are ignored, which the lint
				// suppression above acknowledges.
				view = infl.inflate(R.layout.item_node, null);
			} else {
				view = convertView;
			}

			TextView	tvV = (TextView)view.findViewById(R.id.textViewVendor);
			TextView	tvP = (TextView)view.findViewById(R.id.textViewProduct);
			TextView	tvS = (TextView)view.findViewById(R.id.textViewSerialNo);
			TextView	tvD = (TextView)view.findViewById(R.id.textViewDescript);

			Driver.Node		node = arrayList.get(position);

			tvV.setText(String.format(Locale.US, "%04X", node.vendor  ));
			tvP.setText(String.format(Locale.US, "%04X", node.product ));
			tvS.setText(node.serialNo);
			tvD.setText(node.description);

			return view;
		}
	}

	//=========================================================== デバグ用
	private void debug(String str) {}
}
