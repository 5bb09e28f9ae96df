/*
 * Main screen of an AVR programmer. It builds five swipeable pages with a tab strip and opens the
 * USB programmer through G.driver. Button presses on the pages start child activities with
 * startActivityForResult, and onActivityResult applies what they return. Shared state lives in
 * static G fields (driver, viewStat, signature, memory and the cfg values): the click handlers
 * read it and the result handler updates it. The chosen programmer's identity is kept in
 * currentNode and written to the "usb" preferences file on pause, but only when it differs from
 * savedNode.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;

public class ActivityMain extends Activity {

	/**
	 * shared preference names.
	 */
	static final String PREF_FILE = "usb";

	/**
	 * request codes.
	 */
	static final int REQ_CODE_CFG = 101;	// config 
	static final int REQ_CODE_SCA = 102;	// scan
	static final int REQ_CODE_ERA = 103;	// erase
	static final int REQ_CODE_SGN = 104;	// sign
	static final int REQ_CODE_HEX = 105;	// choose hex file
	static final int REQ_CODE_EEP = 106;	// choose eep file
	/**
	 * One code covers program, verify and program-with-verify for both flash and eeprom, so its
	 * result handler only releases G.memory and redraws the status view.
	 */
	static final int REQ_CODE_PRG = 107;	// flash, eeprom
	static final int REQ_CODE_FUS = 108;	// fuses / lock bits

	/**
	 * view pages.
	 */
	private Page0 page0 = null;
	/**
	 * The pages stay null when driver init fails in onCreate, so onDestroy checks page4 before
	 * using it.
	 */
	private Page1 page1 = null;
	private Page2 page2 = null;
	private Page3 page3 = null;
	private Page4 page4 = null;

	/**
	 * view widgets.
	 */
	private ViewPager viewPager = null;
	private LinearLayout linearLayoutTabs = null;

	/**
	 * keep from power save.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * two key functions.
	 */
	private long lastBackPressed = 0;

	/**
	 * AdMob.
	 */
	private AdView adView = null;
	private AdRequest adRequest = null;

	/**
	 * events for ViewPager.
	 */
	private ViewPager.SimpleOnPageChangeListener pageHdr = new ViewPager.SimpleOnPageChangeListener() {
		// Keeps the tab highlight in step with swiping. This relies on tab child i matching
		// adapter page i, which follows from the order in which onCreate adds the pages.
		public void onPageSelected(int position) {
			for (int i = 0; i < linearLayoutTabs.getChildCount(); i++) {
				View view = linearLayoutTabs.getChildAt(i);
				view.setActivated(i == position);
			}
		}
	};

	/**
	 * events for tabs.
	 */
	private View.OnClickListener clickTabHdr = new View.OnClickListener() {
		public void onClick(View view) {
			// The tag is the child index that onCreate stored with setTag, so a tab reaches the
			// page at that same position.
			int position = (Integer) view.getTag();
			viewPager.setCurrentItem(position);
		}
	};

	/**
	 * events for page 1.
	 */
	private View.OnClickListener clickHdr0 = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.buttonScanOn:
				Intent itScan = new Intent(getBaseContext(), ActivityScan.class);
				startActivityForResult(itScan, REQ_CODE_SCA);
				break;
			case R.id.buttonReScan:
				// Rescan does nothing until currentNode holds a valid identity, either restored
				// from preferences or chosen as default in the scan activity.
				if (currentNode.isValid()) {
					openByProperty(currentNode);
				}
			}
		}
	};

	/**
	 * events for page 2.
	 */
	private View.OnClickListener clickHdr1 = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.buttonErase:
				Intent itErase = new Intent(getBaseContext(), ActivityChip.class);
				itErase.putExtra("isErase", true);
				startActivityForResult(itErase, REQ_CODE_ERA);
				break;
			case R.id.buttonReset: {
				// Program.reset runs with the driver in MPSSE mode. A driver that was in UART mode
				// is switched back afterwards with the current terminal rate and character
				// settings, so the terminal keeps working.
				boolean wasUART = G.driver.isUART();
				if (wasUART) {
					G.driver.changeUART2MPSSE();
				}
				Program.reset();
				G.viewStat.add(ViewStat.OK, "reset OK");
				if (wasUART) {
					G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
				}
			}
			break;
			case R.id.buttonReadSign:
				Intent itSign = new Intent(getBaseContext(), ActivityChip.class);
				itSign.putExtra("isErase", false);
				startActivityForResult(itSign, REQ_CODE_SGN);
				break;
			}
		}
	};

	/**
	 * events for page 3 (flash).
	 */
	private View.OnClickListener clickHdr2f = new View.OnClickListener() {
		public void onClick(View view) {
			// kind 0 means no transfer (the path button only picks a file). kind 1 programs, or 3
			// when the auto-verify config is on. kind 2 verifies.
			int kind = 0;
			switch (view.getId()) {
			case R.id.buttonPath:
				Intent itFile = new Intent(getBaseContext(), ActivityFile.class);
				itFile.putExtra("titleId", R.string.title_choose_hex);
				startActivityForResult(itFile, REQ_CODE_HEX);
				break;
			case R.id.buttonProgram:
				kind = (G.cfgAutoVeri) ? 3 : 1;
				break;
			case R.id.buttonVerify:
				kind = 2;
				break;
			}
			if (kind > 0) {
				// G.signature is -1 until a signature read succeeds. With no known device the
				// button press is silently ignored.
				Atmel.Device device = Atmel.getDeviceBySignature(G.signature);
				if (device != null) {
					Program.setWaitTimes(device.fw, device.ew);
					// The buffer is sized to the device's flash size and prefilled with 0xff, so
					// addresses the hex file does not cover keep that value. When load reports a
					// count of zero or less, the buffer is dropped and no activity starts.
					G.memory = new byte[device.fs];
					Arrays.fill(G.memory, (byte) 0xff);
					String fullpath = page2.getFullpathHex();
					int bc = IntellecHex.load(getBaseContext(), G.memory, fullpath);
					if (bc <= 0) {
						G.memory = null;
					} else {
						Intent itVeri = new Intent(getBaseContext(), ActivityProg.class);
						itVeri.putExtra("kind", kind);
						itVeri.putExtra("size", bc);
						// ps is passed for flash only. The eeprom handler passes -1 in its place.
						itVeri.putExtra("ps", device.ps);
						startActivityForResult(itVeri, REQ_CODE_PRG);
					}
				}
			}
		}
	};

	/**
	 * events for page 3 (eeprom).
	 */
	private View.OnClickListener clickHdr2e = new View.OnClickListener() {
		public void onClick(View view) {
			int kind = 0;
			switch (view.getId()) {
			case R.id.buttonPath:
				Intent itFile = new Intent(getBaseContext(), ActivityFile.class);
				itFile.putExtra("titleId", R.string.title_choose_eep);
				startActivityForResult(itFile, REQ_CODE_EEP);
				break;
			case R.id.buttonProgram:
				kind = (G.cfgAutoVeri) ? 3 : 1;
				break;
			case R.id.buttonVerify:
				kind = 2;
				break;
			}
			if (kind > 0) {
				Atmel.Device device = Atmel.getDeviceBySignature(G.signature);
				if (device != null) {
					Program.setWaitTimes(device.fw, device.ew);
					// Same flow as the flash handler, but the buffer is sized by the device's
					// eeprom size and the .eep path is used.
					G.memory = new byte[device.es];
					Arrays.fill(G.memory, (byte) 0xff);
					String fullpath = page2.getFullpathEep();
					int bc = IntellecHex.load(getBaseContext(), G.memory, fullpath);
					if (bc <= 0) {
						G.memory = null;
					} else {
						Intent itVeri = new Intent(getBaseContext(), ActivityProg.class);
						itVeri.putExtra("kind", kind);
						itVeri.putExtra("size", bc);
						itVeri.putExtra("ps", -1);
						startActivityForResult(itVeri, REQ_CODE_PRG);
					}
				}
			}
		}
	};

	/**
	 * events for page 4.
	 */
	private View.OnClickListener clickHdr3 = new View.OnClickListener() {
		public void onClick(View view) {
			// kind -1 means no fuse button matched. 0 reads, 1 or 3 programs (3 with auto-verify),
			// and 2 verifies.
			int kind = -1;
			switch (view.getId()) {
			case R.id.buttonRead:
				kind = 0;
				break;
			case R.id.buttonProgram:
				kind = (G.cfgAutoVeri) ? 3 : 1;
				break;
			case R.id.buttonVerify:
				kind = 2;
				break;
			}
			if (kind >= 0) {
				// sync from page3.
				int[] fuse = new int[4];
				int[] diff = new int[4];
				int[] mask = new int[4];
				page3.getFuseValues(fuse, diff, mask);
				Intent it = new Intent(getBaseContext(), ActivityFuse.class);
				it.putExtra("kind", kind);
				it.putExtra("fuse", fuse);
				it.putExtra("diff", diff);
				it.putExtra("mask", mask);
				startActivityForResult(it, REQ_CODE_FUS);
			}
		}
	};

	/**
	 * last saved usb properties.
	 */
	private Driver.Node savedNode = new Driver.Node();

	/**
	 * current usb properties.
	 */
	private Driver.Node currentNode = new Driver.Node();

	/**
	 * on create.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);

		loadConfig();

		// create view pages.
		G.driver = new Driver();
		// If driver init fails, the activity finishes before any page exists, which is why
		// onDestroy tolerates a null page4.
		if (G.driver.init(this) == false) {
			toastR(R.string.msg_usb_init_ng);
			finish();
			return;
		}
		MyAdapter adapter = new MyAdapter();
		page0 = new Page0();
		page1 = new Page1();
		page2 = new Page2();
		page3 = new Page3();
		page4 = new Page4();
		// Each page builds its view around the listener it reports to. The order of addPage sets
		// the positions 0 to 4 used by the tabs.
		View view0 = page0.creaPage(this, clickHdr0);
		View view1 = page1.creaPage(this, clickHdr1);
		View view2 = page2.creaPage(this, clickHdr2f, clickHdr2e);
		View view3 = page3.creaPage(this, clickHdr3);
		View view4 = page4.creaPage(this);
		adapter.addPage(view0, getString(R.string.title0));
		adapter.addPage(view1, getString(R.string.title1));
		adapter.addPage(view2, getString(R.string.title2));
		adapter.addPage(view3, getString(R.string.title3));
		adapter.addPage(view4, getString(R.string.title4));
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(pageHdr);
		linearLayoutTabs = (LinearLayout) findViewById(R.id.linearLayoutTabs);
		// Tab i is tagged with its index for clickTabHdr. Only the first tab starts activated,
		// matching setCurrentItem(0).
		for (int i = 0; i < linearLayoutTabs.getChildCount(); i++) {
			View view = linearLayoutTabs.getChildAt(i);
			view.setTag(i);
			view.setOnClickListener(clickTabHdr);
			view.setActivated(i == 0);
		}
		viewPager.setCurrentItem(0);

		// status view.
		G.viewStat = (ViewStat) findViewById(R.id.viewStat);
		// G.viewStat must be assigned before disableSleep runs, because disableSleep may post a
		// warning through it.
		G.viewStat.onChangedConfig();

		// disable sleep.
		disableSleep(G.cfgDisSleep);

		// two key functions.
		lastBackPressed = 0;

		// initial values.
		G.signature = -1;

		// current usb properties.
		currentNode.vendor = -1;
		// -1 marks currentNode invalid until a saved or scanned identity is copied in.
		currentNode.product = -1;

		// last saved usb properties.
		loadPrefUSB();

		// enable rescan button on page0.
		if (savedNode.isValid()) {
			// Restoring the saved identity makes it current, so savePrefUSB finds no change unless
			// a new default is chosen later.
			currentNode.copyFrom(savedNode);
			page0.setEnabledReScan(true);
		}

		// file name.
		page2.loadPrefHex(this);
		page2.loadPrefEep(this);

		// on usb attach
		Intent intent = getIntent();
		String action = intent.getAction();
		debug("action=" + action);
		// A launch caused by USB attach opens that exact device (location -1). Otherwise the
		// remembered device is reopened only when cfgAutoOpen is set.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			UsbDevice usb = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (usb != null) {
				openByLocation(usb, -1);
			}
		} else if (currentNode.isValid() && G.cfgAutoOpen) {
			openByProperty(currentNode);
		}

		// AdMob.
		adView = (AdView)findViewById(R.id.adView);
		if (adView == null) {
			throw new RuntimeException();
		}
		if (MyUty.hasPermissions(this) == false) {
			throw new RuntimeException();
		}
		if (MyUty.isGenuine(this) == false) {
			throw new RuntimeException();
		}
		try {
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception e) {
		}

		debug("- main -");
	}

	/**
	 * on new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		debug("onNewIntent");
		String action = intent.getAction();
		debug("action=" + action);
		// Handles an attach while the activity is already running. Unlike onCreate, there is no
		// fallback to auto-opening the remembered device.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			UsbDevice usb = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (usb != null) {
				openByLocation(usb, -1);
			}
		}
	}

	/**
	 * notify event for page's widgets.
	 */
	private void notifyEvent() {
		// page0 is left out here because openByLocation updates it directly through setNode.
		page1.notifyEvent();
		page2.notifyEvent();
		page3.notifyEvent();
		page4.notifyEvent();
	}

	/**
	 * open by intent (just usb device) or location (just scanned device).
	 *
	 *  intent  location
	 *   null -> valid
	 *  valid -> -1
	 */
	private void openByLocation(UsbDevice usb, int location) {
		// Closes page4 and any open connection first, so at most one programmer is open at a time.
		// Both failure paths clear page0's node. page4.onOpened runs only after a node was
		// obtained and the other pages were notified.
		page4.onClosed();
		G.driver.close();
		if (G.driver.open(this, usb, location) == false) {
			G.viewStat.add(ViewStat.FAIL, "can not connect to the programmer.");
			page0.setNode(null);
			notifyEvent();
		} else {
			Driver.Node node = G.driver.getDeviceInfo();
			if (node == null) {
				G.viewStat.add(ViewStat.FAIL, "can not connect to the programmer.");
				G.driver.close();
				page0.setNode(null);
				notifyEvent();
			} else {
				G.viewStat.add(ViewStat.OK, "connected.");
				page0.setNode(node);
				notifyEvent();
				page4.onOpened();
			}
		}
	}

	/**
	 * open by usb properties (vid+pid+serial).
	 */
	private void openByProperty(Driver.Node node) {

		// scanLocation looks the node up among attached devices. Only when it succeeds is
		// node.location used to open the device, so nothing happens when the device is absent.
		boolean scanned = G.driver.scanLocation(this, node);
		if (scanned) {
			openByLocation(null, node.location);
		}
	}

	/**
	 *  disable/enabale sleep.
	 */
	@SuppressLint("Wakelock")
	private void disableSleep(boolean disabled) {

		// Takes a partial wake lock while the setting is on. If the power service or lock is
		// unavailable, a warning is shown instead.
		if (disabled) {
			wakeLock = null;
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (mgr != null) {
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "debug");
			}
			if (wakeLock == null) {
				G.viewStat.add(ViewStat.WARN, "disable sleep NG (USB may sleep)");
			} else {
				wakeLock.acquire();
			}
		} else {
			// Releasing clears the field, so further calls with false, such as the one in
			// onDestroy, do nothing.
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	/**
	 * events.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		debug("onResume");
	}
	@Override
	protected void onPause() {
		super.onPause();
		debug("onPause");
		// Saves on every pause. savePrefUSB writes only when the identity changed.
		savePrefUSB();
	}
	@Override
	protected void onDestroy() {
		debug("onDestroy");
		// pages are not created when the usb driver failed to initialize.
		if (page4 != null) {
			page4.onClosed();
		}
		G.driver.close();
		disableSleep(false);
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Math.abs makes the gap positive even if the clock went backwards. Example: a press at t
		// shows the toast, and a second press at t+1500 gives a gap of 1500 < 2000, so the
		// activity exits. A second press at t+2500 only prompts again. With cfgTwiceBac off, Back
		// always exits.
		long now = System.currentTimeMillis();
		long diff = Math.abs(now - lastBackPressed);
		if (G.cfgTwiceBac && (diff >= 2000L)) {
			toastR(R.string.msg_press_again);
			lastBackPressed = now;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * setup menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * menu select.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The FTDI and MCU items share ActivityVer, which tells them apart by the menuItemId
		// extra. Unknown items fall through to super, and handled items return true.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent itConfig = new Intent(this, MyConfig.class);
			startActivityForResult(itConfig, REQ_CODE_CFG);
			break;
		case R.id.menu_schematic:
			Intent itSchematic = new Intent(this, ActivitySche.class);
			startActivity(itSchematic);
			break;
		case R.id.menu_ftdi:
		case R.id.menu_mcu:
			Intent itVer = new Intent(this, ActivityVer.class);
			itVer.putExtra("menuItemId", item.getItemId());
			startActivity(itVer);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * called back from child activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		super.onActivityResult(requestCode, resultCode, it);
		debug("onActivityResult req=" + requestCode + " result=" + resultCode);
		switch (requestCode) {
		case REQ_CODE_CFG:
			// Snapshots the old values before reloading, so only settings that actually changed
			// are applied.
			boolean oldDisSleep = G.cfgDisSleep;
			String oldTermRate = G.cfgTermRate;
			String oldTermChar = G.cfgTermChar;
			int oldStatLine = G.cfgStatLine;

			loadConfig();
			if (G.cfgDisSleep != oldDisSleep) {
				disableSleep(G.cfgDisSleep);
			}
			// TextUtils.equals treats two nulls as equal and one null as different. The new UART
			// setting is pushed only to an open driver that is in UART mode.
			if ((!TextUtils.equals(G.cfgTermRate, oldTermRate)) || (!TextUtils.equals(G.cfgTermChar, oldTermChar))) {
				// apply new terminal setting.
				if (G.driver.isOpened() && G.driver.isUART()) {
					G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
				}
			}
			if (G.cfgStatLine != oldStatLine) {
				G.viewStat.onChangedConfig();
			}
			break;

		case REQ_CODE_SCA:
			if (resultCode == RESULT_OK) {
				// location defaults to 0 when the extra is missing. The device is opened whether
				// or not it was marked as default.
				int location = it.getIntExtra("location", 0);
				boolean asDefault = it.getBooleanExtra("asDefault", false);
				// Marking a device as default makes it the current identity, which enables rescan
				// and gets it persisted on the next pause.
				if (asDefault) {
					Driver.Node node = new Driver.Node();
					node.vendor = it.getIntExtra("vendor", -1);
					node.product = it.getIntExtra("product", -1);
					node.serialNo = it.getStringExtra("serialNo");
					node.description = it.getStringExtra("description");
					if (node.isValid()) {
						currentNode.copyFrom(node);
						page0.setEnabledReScan(true);
					}
				}
				openByLocation(null, location);
			}
			break;

		case REQ_CODE_ERA:
			// The status view is redrawn after each child activity returns, whatever the result.
			G.viewStat.redraw();
			if (resultCode == RESULT_OK) {
				G.viewStat.add(ViewStat.OK, "erase chip OK");
				page3.onErased();
			}
			break;

		case REQ_CODE_SGN:
			G.viewStat.redraw();
			if (resultCode == RESULT_OK) {
				int signature = it.getIntExtra("signature", -1);
				// -1 means no signature came back. An unknown signature resets G.signature to -1,
				// so the flash and eeprom buttons do nothing until a known chip is read.
				if (signature != -1) {
					Atmel.Device device = Atmel.getDeviceBySignature(signature);
					if (device == null) {
						G.signature = -1;
						G.viewStat.add(ViewStat.FAIL, "unknown signature");
						getActionBar().setSubtitle(null);
						page1.setDeviceInfo(null, signature);
						page3.setDeviceInfo(null);
					} else {
						// Warns when a different known chip replaces an earlier one. The first
						// read, or a repeat of the same chip, reports OK.
						if (G.signature != -1 && G.signature != signature) {
							G.viewStat.add(ViewStat.WARN, "signature has been changed.");
						} else {
							G.viewStat.add(ViewStat.OK, "read signature OK");
						}
						G.signature = signature;
						getActionBar().setSubtitle(device.name);
						page1.setDeviceInfo(device, signature);
						page3.setDeviceInfo(device);
					}
					notifyEvent();
				}
			}
			break;

		case REQ_CODE_HEX:
			if (resultCode == RESULT_OK) {
				page2.loadPrefHex(this);	// filename.
			}
			break;

		case REQ_CODE_EEP:
			if (resultCode == RESULT_OK) {
				page2.loadPrefEep(this);	// filename.
			}
			break;

		case REQ_CODE_PRG:
			// Releases the image buffer built by the flash or eeprom handler, whatever the
			// outcome.
			G.memory = null;
			G.viewStat.redraw();
			break;

		case REQ_CODE_FUS:
			G.viewStat.redraw();
			if (resultCode == RESULT_OK) {
				// A read (0) copies the four returned fuse values into page3. A program (1 or 3)
				// tells page3 to fix its current values. A verify (2) changes nothing.
				int kind = it.getIntExtra("kind", -1);
				switch (kind) {
				case 0:
					int[] fuse = it.getIntArrayExtra("fuse");
					if (fuse != null && fuse.length == 4) {
						page3.setFuseValues(fuse);
						notifyEvent();
					}
				break;
				case 1:
				case 3:
					page3.fixFuseValues();
					notifyEvent();
					break;
				}
			}
			break;
		}
	}

	/**
	 * load config.
	 */
	private void loadConfig() {
		// get config.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The second argument of each getter is the default used before the settings screen has
		// stored a value.
		G.cfgAutoOpen = pref.getBoolean("cfgAutoOpen", true);
		G.cfgDisSleep = pref.getBoolean("cfgDisSleep", true);
		G.cfgAutoVeri = pref.getBoolean("cfgAutoVeri", true);
		G.cfgProgFreq = pref.getInt("cfgProgFreq", PrefFreq.DEFAULT);
		G.cfgTermRate = pref.getString("cfgTermRate", Driver.DEFAULT_TERM_RATE);
		G.cfgTermChar = pref.getString("cfgTermChar", Driver.DEFAULT_TERM_CHAR);
		G.cfgTwiceBac = pref.getBoolean("cfgTwiceBac", true);
		G.cfgCustomDF = pref.getBoolean("cfgCustomDF", false);
		// The status line count is stored as a string. Parse failures fall back to
		// ViewStat.LINE_DEF, and negative numbers are clamped to 0.
		G.cfgStatLine = str2int(pref.getString("cfgStatLine", null), ViewStat.LINE_DEF);
		if (G.cfgStatLine < 0) {
			G.cfgStatLine = 0;
		}
	}
	/**
	 * Returns defValue when str is null or not an integer, since parseInt throws
	 * NumberFormatException in both cases. Example: "5" gives 5, while "abc" gives defValue.
	 */
	private int str2int(String str, int defValue) {
		try {
			defValue = Integer.parseInt(str);
		} catch (NumberFormatException e) { }
		return defValue;
	}

	/**
	 * load usb preference.
	 */
	private void loadPrefUSB() {
		// Missing keys give -1 and null, which leave savedNode invalid.
		SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		savedNode.vendor = pref.getInt("vendor", -1);
		savedNode.product = pref.getInt("product", -1);
		savedNode.serialNo = pref.getString("serialNo", null);
		savedNode.description = pref.getString("description", null);
	}

	/**
	 * save usb preference.
	 */
	private void savePrefUSB() {
		// Writes only on change. commit is synchronous, and savedNode is then updated to match so
		// the next pause skips the write.
		if (savedNode.isEqualTo(currentNode) == false) {
			// save.
			SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("vendor", currentNode.vendor);
			editor.putInt("product", currentNode.product);
			editor.putString("serialNo", currentNode.serialNo);
			editor.putString("description", currentNode.description);
			editor.commit();
			// savedNode.
			savedNode.copyFrom(currentNode);
		}
	}

	/**
	 * f: show toast with resource id.
	 */
	private void toastR(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * debug logging.
	 */
	private void debug(String msg) {
	}
}
