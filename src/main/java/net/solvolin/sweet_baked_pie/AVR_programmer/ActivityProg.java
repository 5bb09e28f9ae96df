/*
 * Programs and/or verifies the bytes in G.memory on an attached chip, using one background task
 * and two progress bars. onCreate reads a kind bitmask, a byte count and a page size from the
 * launching intent and checks them. It hides the panel of any pass that was not asked for, then
 * starts TaskEeprom when ps is negative and TaskFlash otherwise. Each task switches the driver
 * mode, writes and/or reads back through Program inside one session, logs to G.viewStat, and then
 * restores UART mode if it was on and closes the activity. Back and the abort button cancel the
 * task, and the loops poll isCancelled between steps.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Locale;

public class ActivityProg extends Activity {

	/**
	 * Verify mismatch message: the address as four hex digits, then the expected and read bytes,
	 * e.g. address 0x12, expected 0xAB, read 0xFF gives "different 0012:AB-FF".
	 */
	static final	String	FMT_DIF = "different %04X:%02X-%02X";

	private	ProgressBar	progressBarProg = null;
	private	ProgressBar	progressBarVeri = null;
	/**
	 * onCreate starts at most one of these two tasks, and each is nulled once cancelled, so a
	 * second abort does nothing.
	 */
	private	TaskFlash	taskFlash  = null;
	private	TaskEeprom	taskEeprom = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_prog);

		final	Intent	it = getIntent();

		// kind: bit0 = 書込み, bit1 = 検証 / ps < 0 なら EEPROM
		int		kind = it.getIntExtra("kind", 0);
		int		size = it.getIntExtra("size", 0);
		int		ps   = it.getIntExtra("ps"  , 0);

		debug("kind=" + kind);
		debug("size=" + size);
		debug("ps="   + ps  );

		// kind must be 1 (program only), 2 (verify only) or 3 (both). Any other value closes the
		// screen without starting a task.
		if (kind < 1 || kind > 3) finish();
		else {
			if (G.memory == null) finish();
			else {
				// Both task loops index G.memory directly up to size, so size must lie in
				// 1..G.memory.length.
				if (size <= 0 || size > G.memory.length) finish();
				else {
					final	LinearLayout	layoutProg = (LinearLayout)findViewById(R.id.linearLayoutProg);
					final	LinearLayout	layoutVeri = (LinearLayout)findViewById(R.id.linearLayoutVeri);

					if ((kind & 0x01) == 0) layoutProg.setVisibility(View.GONE);
					if ((kind & 0x02) == 0) layoutVeri.setVisibility(View.GONE);

					final	PorterDuff.Mode		filter = PorterDuff.Mode.SRC_ATOP;

					progressBarProg  = (ProgressBar)findViewById(R.id.progressBarProg);
					progressBarVeri  = (ProgressBar)findViewById(R.id.progressBarVeri);
					progressBarProg.getProgressDrawable().setColorFilter(0xffaa66cc, filter);
					progressBarVeri.getProgressDrawable().setColorFilter(0xff99cc00, filter);
					// Both bars count bytes, so progress set to an address shows the fraction
					// done.
					progressBarProg.setMax(size);
					progressBarVeri.setMax(size);
					progressBarProg.setProgress(0);
					progressBarVeri.setProgress(0);

					taskFlash  = null;
					taskEeprom = null;

					// A negative page size is the EEPROM signal, and ps is passed only to the
					// flash task.
					if (ps < 0) {
						taskEeprom = new TaskEeprom();
						taskEeprom.execute(kind, size);
					} else {
						taskFlash  = new TaskFlash();
						taskFlash.execute (kind, size, ps);
					}
					debug("- prog -");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		debug("onBackPressed");
		// super is not called, so Back does not close the screen by itself; the cancelled task's
		// onCancelled calls finish.
		if (taskFlash  != null) {taskFlash.cancel (true); taskFlash  = null;}
		if (taskEeprom != null) {taskEeprom.cancel(true); taskEeprom = null;}
	}
	public void onClickAbort(View v) {
		if (taskFlash  != null) {taskFlash.cancel (true); taskFlash  = null;}
		if (taskEeprom != null) {taskEeprom.cancel(true); taskEeprom = null;}
	}

	//=========================================================== AsyncTask
	private class TaskEeprom extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Remembers whether the driver was in UART mode, so that onPostExecute and onCancelled can
		 * restore it with the configured rate and character settings.
		 */
		private	boolean		wasUART = false;

		@Override
		protected void onPreExecute() {
			debug("onPreExecute");
			wasUART = G.driver.isUART();
			if (wasUART) G.driver.changeUART2MPSSE();
			else G.driver.changeHighZ2MPSSE();
		}

		@Override
		protected Boolean doInBackground(Integer... param) {

			final	int		kind = param[0];
			final	int		size = param[1];

			G.driver.purge();

			// A false result still reaches onPostExecute, which closes the screen; the status log
			// shows what happened.
			if (!Program.openSession()) return false;

			if ((kind & 0x01) != 0) {
				for (int address=0; address<size; address++) {
					if (isCancelled()) {
						G.viewStat.add(ViewStat.WARN, "program EEPROM aborted");
						Program.closeSession();
						return false;
					}
					// The mask turns the signed Java byte into 0..255, matching what is written
					// and compared, e.g. a stored -1 becomes 255.
					int	data = G.memory[address] & 0xff;
					if (!Program.writeEeprom(address, data)) return false;
					progressBarProg.setProgress(address);
				}
				progressBarProg.setProgress(size);
				G.viewStat.add(ViewStat.OK, "program EEPROM OK");
			}
			if ((kind & 0x02) != 0) {
				for (int address=0; address<size; address++) {
					if (isCancelled()) {
						G.viewStat.add(ViewStat.WARN, "verify EEPROM aborted");
						Program.closeSession();
						return false;
					}
					int	data = Program.readEeprom(address);
					int	corr = G.memory[address] & 0xff;
					// A negative read result is treated as a failed read and ends the pass.
					if (data < 0) return false;
					if (data != corr) {
						String	str = String.format(Locale.US, FMT_DIF, address, corr, data);
						G.viewStat.add(ViewStat.FAIL, str);
						Program.closeSession();
						return false;
					}
					progressBarVeri.setProgress(address);
				}
				progressBarVeri.setProgress(size);
				G.viewStat.add(ViewStat.OK, "verify EEPROM OK");
			}
			Program.closeSession();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			debug("onPostExecute");
			if (wasUART) G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
			// Pauses 400 ms on the UI thread after restoring the port, before the screen closes.
			try {Thread.sleep(400);} catch(Exception e) {}
			ActivityProg.this.finish();
		}

		@Override
		protected void onCancelled() {
			debug("onCancelled");
			// Unlike onPostExecute, there is no pause here before closing.
			if (wasUART) G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
			ActivityProg.this.finish();
		}
	}

	private class TaskFlash extends AsyncTask<Integer, Void, Boolean> {

		private	boolean		wasUART = false;

		@Override
		protected void onPreExecute() {
			debug("onPreExecute");
			wasUART = G.driver.isUART();
			if (wasUART) G.driver.changeUART2MPSSE();
			else G.driver.changeHighZ2MPSSE();
		}

		@Override
		protected Boolean doInBackground(Integer... param) {

			final	int		kind = param[0];
			final	int		size = param[1];
			final	int		ps   = param[2];

			G.driver.purge();

			if (!Program.openSession()) return false;

			if ((kind & 0x01) != 0) {
				// Programming erases the whole chip first; this is what lets 0xFF pages be skipped
				// below.
				if (!Program.eraseChip()) return false;

				G.viewStat.add(ViewStat.OK, "erase chip OK");

				// One buffer of ps bytes is reused for every page.
				final	byte[]	page = new byte[ps];

				// address steps by whole pages, and arraycopy needs address+ps within G.memory.
				// For example, size 100 with ps 64 copies bytes 64..127 on the second pass.
				for (int address=0; address<size; address+=ps) {
					if (isCancelled()) {
						G.viewStat.add(ViewStat.WARN, "program flash memory aborted");
						Program.closeSession();
						return false;
					}
					System.arraycopy(G.memory, address, page, 0, ps);

					// 全て 0xFF のページは消去済みなので書込みを省く
					if (!isFilledFF(page)) {
						if (!Program.writeFlash(address, page)) return false;
						// Pages that are skipped do not move the bar; it only jumps to size after
						// the loop.
						progressBarProg.setProgress(address);
					}
				}
			progressBarProg.setProgress(size);
				G.viewStat.add(ViewStat.OK, "program flash memory OK");
			}
			if ((kind & 0x02) != 0) {
				// Verify reads every byte one at a time, including pages skipped while writing,
				// which must read back 0xFF after the erase.
				for (int address=0; address<size; address++) {
					if (isCancelled()) {
						G.viewStat.add(ViewStat.WARN, "verify flash memory aborted");
						Program.closeSession();
						return false;
					}
					int	data = Program.readFlash(address);
					int	corr = G.memory[address] & 0xff;
					if (data < 0) return false;
					if (data != corr) {
						String	str = String.format(Locale.US, FMT_DIF, address, corr, data);
						G.viewStat.add(ViewStat.FAIL, str);
						Program.closeSession();
						return false;
					}
					progressBarVeri.setProgress(address);
				}
				progressBarVeri.setProgress(size);
				G.viewStat.add(ViewStat.OK, "verify flash memory OK");
			}
			Program.closeSession();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			debug("onPostExecute");
			if (wasUART) G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
			try {Thread.sleep(400);} catch(Exception e) {}
			ActivityProg.this.finish();
		}

		@Override
		protected void onCancelled() {
			debug("onCancelled");
			if (wasUART) G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
			ActivityProg.this.finish();
		}
	}

	private boolean isFilledFF(byte[] page) {
		// Casts 0xff to byte because Java bytes are signed, and page[i] holds -1 for an erased
		// byte.
		for (int i=0; i<page.length; i++) if (page[i] != (byte)0xff) return false;
		return true;
	}

	//=========================================================== デバグ用
	private void debug(String str) {}
}
