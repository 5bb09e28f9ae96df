/*
 * Static helpers that pick between the newer and older platform calls by SDK level, plus two
 * package checks. getColor and getDrawable use the Context-based API on newer devices and the
 * Resources call otherwise. hasPermissions reports whether the manifest requests both INTERNET and
 * ACCESS_NETWORK_STATE. isGenuine compares the installed package's signing certificates against
 * fixed hash values.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

// バージョンをまたいで使えるメソッド群
public class MyUty {
	@TargetApi(23)
	public  static int getColor(Context context, int id) {
		// Context.getColor exists from API 23; older versions fall back to Resources.getColor.
		if (Build.VERSION.SDK_INT >= 23) {
			return context.getColor(id);
		} else {
			return context.getResources().getColor(id);
		}
	}

	@TargetApi(21)
	public static Drawable getDrawable(View view, int id) {
		// Context.getDrawable exists from API 21; older versions use Resources.getDrawable on the
		// view's resources.
		if (Build.VERSION.SDK_INT>= 21) {
			return view.getContext().getDrawable(id);
		} else {
			return view.getResources().getDrawable(id);
		}
	}

	// permissionsの有無を調べる（許可されているかどうかは別の話）
	public static boolean hasPermissions(Context context) {
		boolean ret = false;
		PackageManager pm = context.getPackageManager();
		String pn = context.getPackageName();
		try {
			// GET_PERMISSIONS fills requestedPermissions with what the manifest asks for, whether
			// or not the user has granted it.
			PackageInfo pi = pm.getPackageInfo(pn, PackageManager.GET_PERMISSIONS);
			String[] perms = pi.requestedPermissions;
			if (perms == null) {
				return ret;
			}
			// INTERNETとACCESS_NETWORK_STATEの両方が要求されているか調べる
			boolean permInternet = false;
			boolean permNetWorkState = false;
			for (String per : perms) {
				if (Manifest.permission.INTERNET.equals(per)){
					permInternet = true;
				}
				if (Manifest.permission.ACCESS_NETWORK_STATE.equals(per)){
					permNetWorkState = true;
				}
			}
			// Both permissions must appear; either one alone, or a null list, gives false.
			if (permInternet && permNetWorkState) {
				ret = true;
			}
		} catch (Exception e) {
			ret = true;
		}
		return ret;
	}

	// インストールパッケージの正当性を調べる
	// 署名のハッシュ値をハードコードしているので変わっていれば修正すること
	public static boolean isGenuine(Context context) {
		boolean ret = true;
		String	pn	= context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(pn,
				PackageManager.GET_SIGNATURES);
			// いずれかの署名が正規のものであれば成功
			for (Signature si : pi.signatures) {
				int hc = si.hashCode();
				// Compares each Signature's hashCode with two fixed values; the comment above says
				// these must be updated when the signing certificate changes.
				if (    hc == -48087598 || hc == 573508261) {
					return ret;
				}
			}
			return false;	// 正規のサインでないので失敗
		} catch (PackageManager.NameNotFoundException e) {
			ret = false;	// 何かあるならエラーとする
		} catch (Exception e) {
		}
		return ret;
	}
}
