/*
 * Writes, verifies or reads up to four fuses on a background AsyncTask, as chosen by the "kind"
 * extra: bit 0 writes, bit 1 verifies, and 0 reads. The "fuse", "diff" and "mask" extras must be
 * four-element arrays, and a mask of 0xFF leaves that index untouched. Progress goes to
 * G.viewStat, and on success the result intent carries "kind" and the fuse array. The driver mode
 * switch and UART restore work as in the chip task.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public class ActivityFuse extends Activity {

	/**
	 * E.g. expected 0xE2 and read 0x62 gives "different <name>:E2-62".
	 */
	static final String FMT_DIF = "different %s:%02X-%02X";

	private TaskFuse taskFuse = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_wait);

		Intent it  = getIntent();
		int kind = it.getIntExtra("kind", -1);
		int [] fuse= it.getIntArrayExtra("fuse");
		int [] diff= it.getIntArrayExtra("diff");
		int [] mask= it.getIntArrayExtra("mask");
			debug("kind=" + kind);
		// 3 means write then verify in one session.
		if (kind < 0 || kind > 3) {
			finish();
			return;
		}
		else if (fuse == null  || diff == null  || mask == null ||
				 fuse.length != 4 || diff.length != 4 || mask.length != 4) {
			finish();
			return;
		}

		//====================================================
		taskFuse = new TaskFuse();
		taskFuse.execute(kind, fuse, diff, mask);
			debug("- fuse -");
	}

	@Override
	public void onBackPressed() {
		// Back key: cancel task
			debug("onBackPressed");
		if (taskFuse != null) {
			taskFuse.cancel(true);
			taskFuse = null;
		}
	}

	public void onClickAbort(View view) {
		// cancel task
		if (taskFuse != null) {
			taskFuse.cancel(true);
			taskFuse = null;
		}
	}

	//====================================================================
	private class TaskFuse extends AsyncTask<Object, Void, Boolean> {

		private boolean wasUART = false;

		@Override
		protected void onPreExecute() {
				debug("onPreExecute");
			wasUART = G.driver.isUART();
			if (wasUART) {
				G.driver.changeUART2MPSSE();
			}
			else {
				G.driver.changeHighZ2MPSSE();
			}
		}

		@Override
		protected Boolean doInBackground( Object ... params) {

			int kind      = (Integer)   params[0];
			int [] fuse   = (int [])    params[1];
			int [] diff   = (int [])    params[2];
			int [] mask   = (int [])    params[3];
			int data = -1;
			int corr = -1;
			boolean result = true;
			int i;

			G.driver.purge();

			if (!Program.openSession())
				return false;

			//=============================================
			// write fuses (kind bit 0)
			//=============================================
			if ((kind & 1) != 0) {
				for (i = 0; i < 4; i++) {
					// diff 0 skips an unchanged fuse; OR-ing the mask forces masked bits to 1,
					// e.g. fuse 0x62 with mask 0x80 writes 0xE2.
					if (mask[i] != 0x0FF && diff[i] != 0) {
						data = fuse[i] | mask[i];	// mask applied
						if (!Program.writeFuse(i, data))
							return false;
						G.viewStat.add(ViewStat.OK, "program " +
								Program.getFuseName(i) + " OK");
					}
				}
			}

			//=============================================
			// verify fuses (kind bit 1)
			//=============================================
			if ((kind & 2) != 0) {
				for (i = 0; i < 4; i++) {
					if (mask[i] != 0x0FF) {
						corr = fuse[i] | mask[i];	// mask applied
						// A negative read means failure and ends the task at once.
						if ((data = Program.readFuse(i)) < 0)
							return false;
						// Masked bits are forced to 1 on both sides so they never cause a
						// mismatch, e.g. read 0x62 with mask 0x80 gives 0xE2, equal to corr 0xE2.
						if ((data | mask[i]) == corr) {
							G.viewStat.add(ViewStat.OK, "verify " +
									Program.getFuseName(i) + " OK");
						}
						else {
							// verify NG color=red
							G.viewStat.add(ViewStat.FAIL,
									String.format(Locale.US, FMT_DIF,
									Program.getFuseName(i), corr, data));
							// Verification continues with the other fuses, but no result intent is
							// set, so the caller gets RESULT_CANCELED.
							result = false;
						}
					}
				}
			}

			//=============================================
			// read fuses
			//=============================================
			if (kind == 0) {
				for (i = 0; i < 4; i++) {
					if (mask[i] != 0x0FF) {
						data = Program.readFuse(i);
						if (data < 0)
							return false;
						// Values are written into the array received as an extra and returned in
						// the result intent; indexes with mask 0xFF keep their input values.
						fuse[i] = data;
					}
				}

				G.viewStat.add(ViewStat.OK, "read fuses OK");
			}

			Program.closeSession();

			//=============================================
			// return current values
			//=============================================
			if (result) {
				Intent it = new Intent();
				it.putExtra("kind", kind);
				it.putExtra("fuse", fuse);
				ActivityFuse.this.setResult(RESULT_OK, it);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
				debug("onPostExecute");
			if (wasUART) {
				G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
			}

			try {
				Thread.sleep( 400 );
			}
			catch (Exception e) {}

			finish();
		}

		@Override
		protected void onCancelled() {
				debug("onCancelled");
			if (wasUART) {
				G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
			}

			finish();
		}
	}

	private void debug(String msg) {
	}
}
