/*
 * Lets the user browse directories and pick either a .hex or an .eep file, the mode being chosen
 * by the "titleId" extra. The picked full path is stored in a per-mode SharedPreferences file
 * under "currentFile", and the activity returns RESULT_OK without extras, so callers read the
 * choice from the preference. showFiles rebuilds the shared arrayFile from currentDir, and every
 * caller must then call notifyDataSetChanged, because the adapter reads the same list. The list is
 * first filled in onResume, which also refreshes it after returning from the permission screen.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ActivityFile extends Activity {

	static final String PREF_HEX = "hex";
	static final String PREF_EEP = "eep";
	static final String ENTRY_FILE = "currentFile";
	/**
	 * String.matches needs the whole name to match, so "blink.HEX" matches but "blink.hex.bak"
	 * does not.
	 */
	static final String FILT_HEX = ".*\\.[Hh][Ee][Xx]";
	static final String FILT_EEP = ".*\\.[Ee][Ee][Pp]";

	/**
	 * String resource id that is both the shown title and the mode selector.
	 */
	private int titleId =  0;
	private String prefname = null;
	/**
	 * Files matching filterEna are selectable, files matching filterDis are listed greyed and
	 * unclickable, and all other files are hidden.
	 */
	private String filterEna = null;
	private String filterDis = null;

	private TextView textViewDir = null;
	private LinearLayout linearLayoutHome = null;
	private TextView textViewNote = null;

	private Collator collator = null;
	private ComparatorFile comparatorFile = null;
	private ArrayList<Item> arrayFile = null;
	private MyAdapterFile adapterFile = null;
	private ListView listViewFile = null;

	private DateFormat dfDate = null;
	private DateFormat dfTime = null;

	/**
	 * Full paths are built as currentDir + filename, so this must already end with a separator.
	 */
	private String currentDir = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_file);

		Intent it  = getIntent();
		titleId = it.getIntExtra("titleId", 0);
		switch (titleId) {
		case R.string.title_choose_hex:
			prefname = PREF_HEX;
			filterEna = FILT_HEX;
			filterDis = FILT_EEP;
			break;
		case R.string.title_choose_eep:
			prefname = PREF_EEP;
			filterEna = FILT_EEP;
			filterDis = FILT_HEX;
			break;
		// An unknown titleId closes at once; the return keeps the rest of onCreate from running
		// with a null prefname.
		default:
			finish();
			return;
		}

		//================================
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText(titleId);

		//================================
		textViewDir = (TextView) findViewById(R.id.textViewDir);

		linearLayoutHome = (LinearLayout) findViewById(R.id.linearLayoutHome);
		textViewNote = (TextView) findViewById(R.id.textViewNote);

		//================================
		if (Build.VERSION.SDK_INT < 23) {
			// no "Runtime" permissions
			ImageButton ibPerm = (ImageButton) findViewById(R.id.imageButtonPerm);
			ibPerm.setVisibility(View.GONE);
		}

		//================================
		collator = Collator.getInstance();
		comparatorFile = new ComparatorFile();
		arrayFile = new ArrayList<Item>();
		adapterFile = new MyAdapterFile(this, arrayFile);
		listViewFile = (ListView) findViewById(R.id.listViewFile);
		listViewFile.setAdapter(adapterFile);
		listViewFile.setOnItemClickListener(fileHdr);

		// G.cfgCustomDF picks the short date format; otherwise the medium one is used. Times are
		// always 24-hour HH:mm.
		if (G.cfgCustomDF)
			dfDate = android.text.format.DateFormat.getDateFormat(this);
		else
			dfDate = android.text.format.DateFormat.getMediumDateFormat(this);

		dfTime = new SimpleDateFormat("HH:mm", Locale.US);

		//================================
		loadPrefFile();
		if (savedCurrentFile == null || savedCurrentFile.length() == 0)
			currentDir = MyFile.getDefaultDir();
		else
			currentDir = MyFile.getCurrentPath(savedCurrentFile);

			debug("- file -");
	}

	private void showFiles() {

		// The list is cleared in place, never replaced, because the adapter holds this same
		// reference.
		arrayFile.clear();
		Item item;

		// top text
		textViewDir.setText(currentDir);

		// An invalid or unreadable directory shows the home note and hides the list, which stays
		// empty.
		if (!MyFile.isValidDir(currentDir)) {
			// Note for not accessible
			linearLayoutHome.setVisibility(View.VISIBLE);
			textViewNote.setText(R.string.label_na_dir);
			listViewFile.setVisibility(View.INVISIBLE);
		}
		else if (!MyFile.isReadableDir(currentDir)) {
			// Note for not readable
			linearLayoutHome.setVisibility(View.VISIBLE);
			textViewNote.setText(R.string.label_nr_dir);
			listViewFile.setVisibility(View.INVISIBLE);
		}
		else {
			// files list
			linearLayoutHome.setVisibility(View.GONE);
			listViewFile.setVisibility(View.VISIBLE);

			// The up entry has a null filename and is left out at the root.
			if (!MyFile.isRootDir(currentDir)) {
				item = new Item(true, R.drawable.ic_type_up, null, null, null);
				arrayFile.add(item);
			}

			File fileDir = new File(currentDir);

			File[] files = fileDir.listFiles();
			// listFiles returns null on an I/O error; the list then holds at most the up entry.
			if (files == null)
				return;

			boolean enabled;
			int icon;
			long utc;
			Date last;
			String name, date, time;

			for (File f : files) {
				name = f.getName();
				if (name == null || name.length() == 0)
					continue;

				if (f.isDirectory()) {
					enabled = true;
					icon = R.drawable.ic_type_dir;
					date = time = null;
				}
				else {
					if (name.matches(filterEna)) {
						enabled = true;
					}
					else if (name.matches(filterDis)) {
						enabled = false;
					}
					else {
						continue;
					}

					icon = R.drawable.ic_type_file;
					date = time = null;
					// If the timestamp cannot be formatted, date and time stay null and the row
					// shows them blank.
					try {
						utc = f.lastModified();
						last = new Date(utc);
						date = dfDate.format(last);
						time = dfTime.format(last);
					} catch (Exception e) {
					}
				}

				item = new Item(enabled, icon, name, date, time);
				arrayFile.add(item);
			}

			// Sorting puts up first, then directories, then files, each group by collator order.
			Collections.sort(arrayFile, comparatorFile);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

			debug("onResume");
		showFiles();
		adapterFile.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();

			debug("onPause");
	}

	public void onClickPerm(View view) {
		Intent itPerm = new Intent(this, MyPerm.class);
		startActivity(itPerm);
	}

	public void onClickHome(View view) {

		currentDir = MyFile.getDefaultDir();
		showFiles();
		adapterFile.notifyDataSetChanged();
	}

	public void onClickUp(View view) {

		currentDir = MyFile.getParent(currentDir);
		showFiles();
		adapterFile.notifyDataSetChanged();
	}

	public void onClickClose(View view) {
		finish();
	}

	private String savedCurrentFile = null;

	private void loadPrefFile() {

		SharedPreferences pref = getSharedPreferences(prefname, MODE_PRIVATE);
		savedCurrentFile = pref.getString(ENTRY_FILE, null);
	}

	private void savePrefFile(String fullpath) {

		// TextUtils.equals handles null, so the first save always writes; later saves write only
		// when the path changes, and commit writes synchronously before finish.
		if (!TextUtils.equals(fullpath, savedCurrentFile)) {
			// changed
			SharedPreferences pref = getSharedPreferences(prefname, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(ENTRY_FILE, fullpath);
			editor.commit();

			savedCurrentFile = fullpath;
		}
	}

	private void debug(String msg) {
	}

	private AdapterView.OnItemClickListener fileHdr = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				debug("onItemClick pos=" + pos);
			// Guards against a stale position after the list has been rebuilt.
			if (pos < 0 || pos >= arrayFile.size())
				return;

			Item item = arrayFile.get(pos);
			// The icon id doubles as the entry type.
			switch (item.icon) {
			case R.drawable.ic_type_dir:
				currentDir = MyFile.getSubDir(currentDir, item.filename);
				showFiles();
				adapterFile.notifyDataSetChanged();
				listViewFile.setSelection(0);
				break;

			case R.drawable.ic_type_file:
				String fullpath = currentDir + item.filename;
				savePrefFile(fullpath);
				// The choice travels through the preference, not the result intent.
				setResult(RESULT_OK);
				finish();
				break;

			case R.drawable.ic_type_up:
				currentDir = MyFile.getParent(currentDir);
				showFiles();
				adapterFile.notifyDataSetChanged();
				listViewFile.setSelection(0);
				break;
			}
		}
	};

	/**
	 * One list row; filename is null for the up entry, and date and time are null for directories.
	 */
	private class Item {

		public boolean enabled;
		public int icon;
		public String filename, date, time;

		public Item(boolean enabled, int icon, String filename, String date, String time) {
			this.enabled = enabled;
			this.icon = icon;
			this.filename = filename;
			this.date = date;
			this.time = time;
		}
    }

    private class MyAdapterFile extends BaseAdapter {

		private LayoutInflater infl = null;
		private ArrayList<Item> arrayList = null;

		public MyAdapterFile(Context context, ArrayList<Item> arrayList) {
			infl = LayoutInflater.from(context);
			this.arrayList = arrayList;
		}

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; every field is set below, so nothing from a previous row
            // carries over.
            if (convertView == null) {
            	convertView = infl.inflate(R.layout.item_file, null);
            }

            Item item = arrayList.get(position);

            ImageView iv =  (ImageView) convertView.findViewById(R.id.imageViewList);
            iv.setImageResource( item.icon );

            TextView tvL =  (TextView) convertView.findViewById(R.id.textViewList);
            tvL.setText( item.filename );
            // White for selectable entries, dark grey for the other file type; dates use light
            // grey.
            tvL.setTextColor( item.enabled ? 0xFFFFFFFF : 0xFF444444 );

            TextView tvD =  (TextView) convertView.findViewById(R.id.textViewDate);
            TextView tvT =  (TextView) convertView.findViewById(R.id.textViewTime);
            tvD.setText( item.date );
            tvT.setText( item.time );
            tvD.setTextColor( item.enabled ? 0xFFCCCCCC : 0xFF444444 );
            tvT.setTextColor( item.enabled ? 0xFFCCCCCC : 0xFF444444 );

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
        	// ListView delivers no clicks for disabled rows, so a file of the other type cannot be
        	// picked.
        	return arrayList.get(position).enabled;
        }
    }

	/**
	 * Orders up before everything and directories before files; e.g. directory "b" sorts before
	 * file "a.hex", and two files compare by collator.
	 */
	private class ComparatorFile implements Comparator<Item> {
		@Override
		public int compare(Item lhs, Item rhs) {

			int result = -1;

			if (lhs.icon == rhs.icon) {
				result = collator.compare(lhs.filename, rhs.filename);
			}
			else if (lhs.icon == R.drawable.ic_type_up) {
				result = -1;
			}
			else if (rhs.icon == R.drawable.ic_type_up) {
				result = 1;
			}
			else if (lhs.icon == R.drawable.ic_type_dir) {
				result = -1;
			}
			else if (rhs.icon == R.drawable.ic_type_dir) {
				result = 1;
			}
			else {
				result = 0;
			}

			return result;
		}
	}
}
