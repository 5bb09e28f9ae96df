/*
 * Builds a page of four rows of eight check boxes, one box per bit of four bytes (the fuse L, H, X
 * and lock-bit rows), plus Program, Verify and Read buttons, and converts between those boxes and
 * byte values. setDeviceInfo labels the boxes from a per-device name array, setFuseValues writes
 * read bytes into them, and getFuseValues packs them back into bytes with difference and
 * unassigned masks. The shared flags isRead and isDifferent, kept by those methods and by the
 * check listener, decide which buttons notifyEvent and the listener enable. creaPage must run
 * first, since it creates every array and button the other methods use.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Page3 {
	/**
	 * Maps a bit index to the box's view id inside one included row, so index i is always bit i of
	 * that row's byte.
	 */
	static final int[] table = {R.id.viewCheckBit0, R.id.viewCheckBit1, R.id.viewCheckBit2, R.id.viewCheckBit3,R.id.viewCheckBit4, R.id.viewCheckBit5, R.id.viewCheckBit6, R.id.viewCheckBit7};
	private ViewCheck[] checkBoxFuseL = null;
	private ViewCheck[] checkBoxFuseH = null;
	private ViewCheck[] checkBoxFuseX = null;
	private ViewCheck[] checkBoxLockB = null;
	private Button buttonProg = null;
	private Button buttonVeri = null;
	private Button buttonRead = null;
	/**
	 * Set true only by setFuseValues; cleared by setDeviceInfo and onErased, so Program and Verify
	 * need a fresh read after a device change or erase.
	 */
	private boolean isRead = false;
	/**
	 * Recomputed over all 32 boxes by checkHdr; true when any box reports isDifferent().
	 */
	private boolean isDifferent = false;

	@SuppressLint("InflateParams")
	public View creaPage(Context context, View.OnClickListener clickHdr) {
		LayoutInflater infl = LayoutInflater.from(context);
		// All three buttons share the caller's clickHdr, so the caller must tell them apart by the
		// clicked view.
		View root = infl.inflate(R.layout.layout_page3, null);
		View incFuseL = root.findViewById(R.id.includeFuseL);
		View incFuseH = root.findViewById(R.id.includeFuseH);
		View incFuseX = root.findViewById(R.id.includeFuseX);
		View incLockB = root.findViewById(R.id.includeLockB);
		checkBoxFuseL = new ViewCheck[8];
		checkBoxFuseH = new ViewCheck[8];
		checkBoxFuseX = new ViewCheck[8];
		checkBoxLockB = new ViewCheck[8];
		setInclude(incFuseL, R.string.label_fuse_L, checkBoxFuseL);
		setInclude(incFuseH, R.string.label_fuse_H, checkBoxFuseH);
		setInclude(incFuseX, R.string.label_fuse_X, checkBoxFuseX);
		setInclude(incLockB, R.string.label_lock_bit, checkBoxLockB);
		buttonProg = (Button)root.findViewById(R.id.buttonProgram);
		buttonVeri = (Button)root.findViewById(R.id.buttonVerify);
		buttonRead = (Button)root.findViewById(R.id.buttonRead);
		buttonProg.setOnClickListener(clickHdr);
		buttonVeri.setOnClickListener(clickHdr);
		buttonRead.setOnClickListener(clickHdr);
		// Buttons start disabled; notifyEvent turns them on once its conditions hold.
		buttonProg.setEnabled(false);
		buttonVeri.setEnabled(false);
		buttonRead.setEnabled(false);
		return root;
	}

	// チェックボックス初期設定
	private void setInclude(View include, int titleId, ViewCheck[] viewChecks) {
		TextView textViewTitle = (TextView)include.findViewById(R.id.textViewTitle);
		textViewTitle.setText(titleId);
		for (int i = 0; i < 8; i++) {
			viewChecks[i] = (ViewCheck) include.findViewById(table[i]);
			// checkHdr is already set here because field initialisers run during construction,
			// before creaPage can be called; every toggle then re-evaluates isDifferent.
			viewChecks[i].setOnCheckedChangeListener(checkHdr);
		}
	}

	// イベント処理
	public void notifyEvent() {
		boolean enaProg, enaVeri;
		boolean enaRead;

		enaProg = enaVeri = enaRead = false;
		// Read is enabled whenever G.driver.isOpened() is true and G.signature is not -1; after a
		// read, exactly one of Program (some box differs) or Verify (none differs) is enabled.
		if (G.driver.isOpened() && G.signature != -1) {
			if (isRead) {
				if (isDifferent) {
					enaProg = true;
				} else {
					enaVeri = true;
				}
			}
			enaRead = true;
		}
		buttonProg.setEnabled(enaProg);
		buttonVeri.setEnabled(enaVeri);
		buttonRead.setEnabled(enaRead);
	}

	// デバイス情報設定
	public void setDeviceInfo(Atmel.Device device) {
		if (device != null) {
			// Names are laid out 8 per byte: 0-7 low, 8-15 high, 16-23 extended, 24-31 lock, so
			// the array needs at least 32 entries. On null the labels are cleared as for no device.
			String[] fuse = Atmel.getFuseByName(device.name);
			if (fuse == null) {
				setDeviceInfo(null);
				return;
			}
			for (int i = 0; i < 8; i++) {
				checkBoxFuseL[i].setText(fuse[i + 0]);
				checkBoxFuseH[i].setText(fuse[i + 8]);
				checkBoxFuseX[i].setText(fuse[i + 16]);
				checkBoxLockB[i].setText(fuse[i + 24]);
				// Boxes stay disabled until setFuseValues enables the assigned ones.
				checkBoxFuseL[i].setEnabled(false);
				checkBoxFuseH[i].setEnabled(false);
				checkBoxFuseX[i].setEnabled(false);
				checkBoxLockB[i].setEnabled(false);
			}
			isDifferent = false;
		} else {
			for (int i = 0; i < 8; i++) {
				checkBoxFuseL[i].setText(null);
				checkBoxFuseH[i].setText(null);
				checkBoxFuseX[i].setText(null);
				checkBoxLockB[i].setText(null);
				checkBoxFuseL[i].setEnabled(false);
				checkBoxFuseH[i].setEnabled(false);
				checkBoxFuseX[i].setEnabled(false);
				checkBoxLockB[i].setEnabled(false);
			}
		}
		// Cleared in both branches, so Program and Verify stay off until values are read for the
		// new device.
		isRead = false;
	}

	// Fuse値設定
	public void setFuseValues(int[] fuses) {
		// fuses needs at least four entries, in the order L, H, X, lock.
		int fuseL = fuses[0];
		int fuseH = fuses[1];
		int fuseX = fuses[2];
		int lockB = fuses[3];

		// Bit 0 is tested then each byte shifts right, so box i gets bit i; for fuseL = 0x62 the
		// boxes for bits 1, 5 and 6 are checked.
		for (int i = 0; i < 8; i++) {
			// Only boxes reporting isAssigned() become editable; the rest stay disabled.
			checkBoxFuseL[i].setEnabled(checkBoxFuseL[i].isAssigned());
			checkBoxFuseH[i].setEnabled(checkBoxFuseH[i].isAssigned());
			checkBoxFuseX[i].setEnabled(checkBoxFuseX[i].isAssigned());
			checkBoxLockB[i].setEnabled(checkBoxLockB[i].isAssigned());
			checkBoxFuseL[i].setChecked((fuseL & 1) != 0);
			checkBoxFuseH[i].setChecked((fuseH & 1) != 0);
			checkBoxFuseX[i].setChecked((fuseX & 1) != 0);
			checkBoxLockB[i].setChecked((lockB & 1) != 0);
			fuseL >>= 1;
			fuseH >>= 1;
			fuseX >>= 1;
			lockB >>= 1;
		}
		isRead = true;
		isDifferent = false;
	}

	// Fuse値取得
	public void getFuseValues(int[] fuses, int[] diff, int[] mask) {
		int fuseL, fuseH, fuseX, lockB;
		int dfuL, dfuH, dfuX, dlcB;
		int mfuL, mfuH, mfuX, mlcB;

		fuseL = fuseH = fuseX = lockB = 0;
		dfuL  = dfuH = dfuX = dlcB = 0;
		mfuL  = mfuH = mfuX = mlcB = 0;
		// Each pass shifts right and then sets 0x80, so after eight passes box i ends at bit i; if
		// only box 0 is checked, 0x80 is shifted seven times to 0x01.
		for (int i = 0; i < 8; i++) {
			fuseL >>= 1;
			fuseH >>= 1;
			fuseX >>= 1;
			lockB >>= 1;
			if (checkBoxFuseL[i].isChecked()) fuseL |= 0x80;
			if (checkBoxFuseH[i].isChecked()) fuseH |= 0x80;
			if (checkBoxFuseX[i].isChecked()) fuseX |= 0x80;
			if (checkBoxLockB[i].isChecked()) lockB |= 0x80;
			dfuL >>= 1;
			dfuH >>= 1;
			dfuX >>= 1;
			dlcB >>= 1;
			if (checkBoxFuseL[i].isDifferent()) dfuL |= 0x80;
			if (checkBoxFuseH[i].isDifferent()) dfuH |= 0x80;
			if (checkBoxFuseX[i].isDifferent()) dfuX |= 0x80;
			if (checkBoxLockB[i].isDifferent()) dlcB |= 0x80;
			mfuL >>= 1;
			mfuH >>= 1;
			mfuX >>= 1;
			mlcB >>= 1;
			// The mask is inverted: a set bit marks a box that is not assigned.
			if (!checkBoxFuseL[i].isAssigned()) mfuL |= 0x80;
			if (!checkBoxFuseH[i].isAssigned()) mfuH |= 0x80;
			if (!checkBoxFuseX[i].isAssigned()) mfuX |= 0x80;
			if (!checkBoxLockB[i].isAssigned()) mlcB |= 0x80;
		}
		fuses[0] = fuseL;
		fuses[1] = fuseH;
		fuses[2] = fuseX;
		fuses[3] = lockB;
		// diff and mask are optional and skipped on null, but fuses must not be null and needs
		// four entries.
		if (diff != null) {
			diff[0] = dfuL;
			diff[1] = dfuH;
			diff[2] = dfuX;
			diff[3] = dlcB;
		}
		if (mask != null) {
			mask[0] = mfuL;
			mask[1] = mfuH;
			mask[2] = mfuX;
			mask[3] = mlcB;
		}
	}

	// Fuse値補正
	public void fixFuseValues() {
		// Round-trips the boxes through bytes: assigned boxes are re-enabled, isRead becomes true
		// and isDifferent false.
		int[] fuses = new int[4];
		getFuseValues(fuses, null, null);
		setFuseValues(fuses);
	}

	// デバイス消去で呼ばれる
	public void onErased() {
		// After an erase, every box is locked and only Read stays available until values are read
		// again.
		for (int i = 0; i < 8; i++) {
			checkBoxFuseL[i].setEnabled(false);
			checkBoxFuseH[i].setEnabled(false);
			checkBoxFuseX[i].setEnabled(false);
			checkBoxLockB[i].setEnabled(false);
		}
		isDifferent = false;
		isRead = false;
		buttonProg.setEnabled(false);
		buttonVeri.setEnabled(false);
		buttonRead.setEnabled(true);
	}

	// イベントハンドラ
	private ViewCheck.OnCheckedChangeListener checkHdr = new ViewCheck.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(View v, boolean checked) {
			// Rescans every box instead of tracking one change, so the flag is correct whichever
			// box toggled.
			isDifferent = false;
			for (int i = 0; i < 8; i++) {
				if (checkBoxFuseL[i].isDifferent()) isDifferent = true;
				if (checkBoxFuseH[i].isDifferent()) isDifferent = true;
				if (checkBoxFuseX[i].isDifferent()) isDifferent = true;
				if (checkBoxLockB[i].isDifferent()) isDifferent = true;
			}
			// Without an open port, a signature and a prior read the buttons are left as they are;
			// notifyEvent covers the other cases.
			if (G.driver.isOpened() && G.signature != -1 && isRead) {
				buttonProg.setEnabled(isDifferent);
				buttonVeri.setEnabled(!isDifferent);
			}
		}
	};
}
