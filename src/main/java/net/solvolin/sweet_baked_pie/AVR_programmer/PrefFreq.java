/*
 * A settings entry storing an integer frequency chosen from a fixed table of six choices shown in
 * a dialog list with radio buttons. The table is flat triples of value, label and MCU note, so row
 * i starts at index i*3. onSetInitialValue loads the persisted or default value and finds its row,
 * onBindView shows that row's label as the summary, and a click opens the dialog. Picking a row
 * runs update, which asks the change listener, persists the result and refreshes the summary.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

public class PrefFreq extends Preference {
	static final int DEFAULT = 240_000;
	static final String MCU_GE = "MCU\u2267";
	static final Object[] table = {
		DEFAULT, "240KHz", MCU_GE + "1MHz",
		120_000, "120KHz", MCU_GE + "500KHz",
		60_000, "60KHz", MCU_GE + "250KHz",
		24_000, "24KHz", MCU_GE + "100KHz",
		12_000, "12KHz", MCU_GE + "50KHz",
		6_000, "6KHz", MCU_GE + "25KHz",
	};

	private int valueCurr = DEFAULT;
	private int valuePrev = DEFAULT;
	private TextView textViewSummary = null;
	/**
	 * Row of the current value, or -1 when the value matches no row, in which case the summary is
	 * blank and no radio is checked.
	 */
	private int checkedItem = 0;

	public PrefFreq(Context context) {
		this(context, null);
	}

	public PrefFreq(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PrefFreq(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		debug("PrefFreq");
	}

	// デフォルト値取得
	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		debug("onGetDefaultValue");
		// Reads the XML default, falling back to 240000 when the attribute gives none.
		return typedArray.getInt(index, DEFAULT);
	}

	// 初期値設定
	@Override
	protected void onSetInitialValue(boolean restorePersisted, Object defaultValue) {
		debug("onSetInitialValue");
		if (restorePersisted) {
			// Falls back to valueCurr, which still holds DEFAULT at this point.
			valueCurr = getPersistedInt(valueCurr);	// データがなければデフォルト値
		} else {
			valueCurr = (Integer)defaultValue;
			persistInt(valueCurr);
		}
		valuePrev = valueCurr;
		checkedItem = -1;
		// Linear search over rows; a stored 60000 selects row 2.
		for (int i = 0; i < table.length/3; i++) {
			if ((Integer)table[i*3+0] == valueCurr) {
				checkedItem = i;
				break;
			}
		}
	}

	// ビューバインド
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		textViewSummary = (TextView)view.findViewById(android.R.id.summary);
		if (checkedItem < 0) {
			textViewSummary.setText(null);
		} else {
			textViewSummary.setText((String)table[checkedItem*3+1]);
		}
	}

	// クリック開始
	@Override
	protected void onClick() {
		debug("onClick");
		new MyDialog();
	}

	// リスナー、永続化、表示を更新
	private void update(int pos) {
		// Positions outside the six rows are ignored, leaving the stored value unchanged.
		if (pos >= 0 && pos < table.length/3) {
			int value = (Integer)table[pos*3+0];
			// If a listener rejects the change, the previous value is persisted again and its
			// item stays checked.
			if (!callChangeListener(value)) {
				value = valuePrev;	// abort persisting
			} else {
				checkedItem = pos;
			}
			valueCurr = value;
			persistInt(valueCurr);
			valuePrev = valueCurr;
			// Uses the summary view kept by onBindView, so a bind must have happened before a
			// pick.
			if (checkedItem >= 0) textViewSummary.setText((String)table[checkedItem*3+1]);
			notifyChanged();
		}
	}

	// アダプタ
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater infl = null;

		public MyAdapter() {
			infl = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return table.length/3;
		}

		@Override
		public Object getItem(int pos) {
			return table[pos*3+1];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View convView, ViewGroup parent) {
			// Recycled rows are reused, so every field including the radio state is reset on each
			// call.
			if (convView == null) {
				convView = infl.inflate(R.layout.item_freq, null);
			}
			TextView textViewSPI = (TextView)convView.findViewById(R.id.textViewSPI);
			TextView textViewMCU = (TextView)convView.findViewById(R.id.textViewMCU);
			RadioButton radio = (RadioButton)convView.findViewById(R.id.radioButton);
			textViewSPI.setText((String)table[pos*3 + 1]);
			textViewMCU.setText((String)table[pos*3 + 2]);
			radio.setChecked(pos == checkedItem);
			return convView;
		}
	}

	/**
	 * Constructing it shows the dialog; no reference is kept outside the item listener.
	 */
	private class MyDialog {
		private AlertDialog alertDialog = null;

		@SuppressLint("InflateParams")
		public MyDialog() {
			LayoutInflater infl = LayoutInflater.from(getContext());
			View popup = infl.inflate(R.layout.dialog_freq, null);
			ListView listView = (ListView)popup.findViewById(R.id.listViewFreq);
			MyAdapter adapter = new MyAdapter();
			listView.setAdapter(adapter);
			listView.setClickable(true);
			listView.setOnItemClickListener(itemHdr);
			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			adb.setView(popup);
			// Cancel has no listener, so it only closes the dialog and leaves the value unchanged.
			adb.setNegativeButton(R.string.face_cancel, null);
			alertDialog = adb.create();
			alertDialog.show();
		}

		private AdapterView.OnItemClickListener itemHdr = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				debug("onItemClick pos=" + pos);
				update(pos);
				// The dialog closes right after a pick, whether or not the listener accepted it.
				alertDialog.dismiss();
			}
		};
	}

	private void debug(String str) {
	}
}
