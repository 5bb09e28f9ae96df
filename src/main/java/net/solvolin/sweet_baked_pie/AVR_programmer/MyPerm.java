/*
 * Hosts the runtime permission settings screen, which on API 23 and later lets the user request
 * storage read access, open the system app details page, and on API 23 only, restart the app.
 * onCreate builds the preferences from XML and attaches two listeners. onResume then copies the
 * live permission state into the switch each time the screen returns. Turning the switch starts
 * the system permission dialog. The dialog's result is only logged, so the visible state is
 * corrected by the next onResume rather than by the result callback.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;

//API23以上はパーミッションの設定を行う
@TargetApi(23) public class MyPerm extends PreferenceActivity {
	static final String CATE_STORAGE	= "cateStorage";
	static final String KEY_STATSTOR	= "cfgStatStor";			// SwitchPref 現在のパーミッション状態
	static final String KEY_SHOWINFO	= "cfgShowInfo";			// Pref       アプリケーションの設定情報を表示
	static final String KEY_RESTAAPP	= "cfgRestaApp";			// Pref       アプリの再起動
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
	 * recognise this screen's own request.
	 */
	static final int REQ_CODE			= 801;
	/**
	 * Holds a single permission; every check in the class reads index 0 only.
	 */
	static final String[] PERMISSIONS	= { Manifest.permission.READ_EXTERNAL_STORAGE };	// ダイアログで許可を求めるパーミッション
	private Preference prefStatStor	= null;
	private Preference prefShowInfo	= null;
	private Preference prefRestaApp	= null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runtime permissions start at API 23, so older devices close the screen at once. The
		// preference fields then stay null, which is why onResume checks prefStatStor for null.
		if (Build.VERSION.SDK_INT < 23) {
			// 23未満は即終了
			finish();
		} else {
			// リソースIDからTOPアクティビティを作成
			addPreferencesFromResource(R.xml.pref_perm);

			// アプリケーションバーを色々設定
			ActionBar actionBar = getActionBar();
			// サブタイトルを設定できる。
			actionBar.setSubtitle(R.string.menu_permission);
			// setHomeButtonEnabledで['<']ボタンを表示できる、
			// setDisplayHomeAsUpEnabledで['<']の表示・非表示を制御。
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			prefStatStor = findPreference(KEY_STATSTOR);
			prefShowInfo = findPreference(KEY_SHOWINFO);
			prefRestaApp = findPreference(KEY_RESTAAPP);

			// Changes to the switch are routed to changeHdr, which starts a permission request
			// instead of acting as a plain on/off setting.
			prefStatStor.setOnPreferenceChangeListener(changeHdr);		// 独自手法でSwitchPreferenceを変更制御
			prefShowInfo.setOnPreferenceClickListener (clickHdr);		// 押下ボタンが処理する
			// Nougat以降では再起動項目を削除する
			if (Build.VERSION.SDK_INT >= 24) {
				PreferenceCategory cateStorage =
					(PreferenceCategory)findPreference(CATE_STORAGE);
				cateStorage.removePreference(prefRestaApp);
				prefRestaApp = null;
			} else {
				prefRestaApp.setOnPreferenceClickListener(clickHdr);	// 押下ボタンが処理する
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// パーミッション情報を画面表示へ反映させる
		debug("onResume");
		if (prefStatStor != null
				&& prefStatStor instanceof SwitchPreference) {
			SwitchPreference sp = (SwitchPreference)prefStatStor;
			boolean isGranted = hasPermission(PERMISSIONS[0]);
			// True when the system wants an explanation shown first, typically after the user has
			// denied once. In that state the switch is disabled rather than firing the dialog
			// again.
			boolean shouldShow = shouldShowRequest(PERMISSIONS[0]);
			// 許可状態をスイッチに反映し、再起動ボタンの活性／非活性とする
			sp.setChecked(isGranted);
			// 説明を表示すべき状態ではスイッチを変更させない
			sp.setEnabled(!shouldShow);
			if (prefRestaApp != null) {
				// Restarting is offered only once the permission is granted; before that it stays
				// disabled.
				prefRestaApp.setEnabled(isGranted);
			}
		}
	}

	// 指定した権限名のものが付与されているか調べる（Marshmallow以降で有効）
	private boolean hasPermission(String permname) {
		// Starts as true, so below API 23, where permissions are granted at install, the method
		// reports granted.
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= 23) {
			// Marshmallowのパーミッションチェック
			int sp = checkSelfPermission(permname);
			debug("sp=" + sp);
			if (sp != PackageManager.PERMISSION_GRANTED) {
				ret = false;
			}
		}
		return ret;
	}

	// 権限要求の説明を表示すべきか調べる
	private boolean shouldShowRequest(String permname) {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= 23) {
			ret = shouldShowRequestPermissionRationale(permname);
		}
		return ret;
	}

	// 権限（単体）を許可してもらうためのダイアログを起動する
	private void requestPermissions() {
		// Shows the system dialog for PERMISSIONS; the answer arrives in
		// onRequestPermissionsResult tagged with REQ_CODE.
		requestPermissions(PERMISSIONS , REQ_CODE);
	}

	// アプリ情報画面を開く
	private void openAppInfo() {
		Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri    uri = Uri.fromParts("package", getPackageName(), null);
		it.setData(uri);
		startActivity(it);
	}

	// アプリの再起動
	private void restartApp() {
		Intent it = new Intent(this, ActivityMain.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(this,
							1, it, 0);
		AlarmManager alm = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Schedules the main activity 100 ms ahead in wall-clock time, then ends the process, so
		// the main screen comes back in a new process.
		alm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
		System.exit(0);
	}

	// パーミッション要求の結果を受け取る
	@Override public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		debug("onRequestPermissionsResult requestCode="+ requestCode);
		// Empty arrays are returned when the request is interrupted before the user answers, and
		// indexing [0] would then fail.
		if (permissions.length == 0 || grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			case REQ_CODE:
				// 同時に一つの権限しか要求していないので[0]だけを検査する
				if (TextUtils.equals(permissions[0], PERMISSIONS[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						debug("granted");
					} else {
						debug("denied");
					}
				}
				break;
		}
	}

	// 付随するツールバーの処理
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int     id  = item.getItemId();
		switch (id) {
			// The up arrow simply closes this screen, returning to whatever started it.
			case android.R.id.home:  //[<]ボタン
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	// Preferenceが変化した際に呼び出される
	// SwitchPreferenceの変更時はパーミッション要求へ進める
	private OnPreferenceChangeListener changeHdr =
			new OnPreferenceChangeListener() {
		@Override public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			boolean ret = false;
			String key = preference.getKey();
			// Returning true lets the switch keep the new value for now; onResume later overwrites
			// it with the actual permission state.
			if (KEY_STATSTOR.equals(key)) {
				requestPermissions();		// パーミッション要求へ進める
				ret = true;
			}
			return ret;
		}
	};

	// Preference押下時に実行されるコールバックリスナ（状態変化皆無）
	private OnPreferenceClickListener clickHdr =
			new OnPreferenceClickListener() {
		@Override public boolean onPreferenceClick(Preference preference) {
			boolean ret = true;
			String key = preference.getKey();
			// Unknown keys return false so the framework's default click handling still runs.
			if (KEY_SHOWINFO.equals(key)) {
				openAppInfo();
			} else if (KEY_RESTAAPP.equals(key)) {
				restartApp();
			} else {
				ret = false;
			}
			return ret;
		}
	};

	private void debug(String text) {
	}
}
