/*
 * Erases the chip or reads its signature, chosen by the "isErase" extra, on a background AsyncTask
 * while the wait layout shows. TaskChip switches G.driver to MPSSE before the work and, after
 * success, failure or cancel, restores the UART setup if the driver was in UART mode. On failure
 * no result is set, so the caller gets the default RESULT_CANCELED.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

public class ActivityChip extends Activity {

	private TaskChip taskChip = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_wait);

		Intent it  = getIntent();
		boolean isErase = it.getBooleanExtra("isErase", false);
			debug("isErase=" + isErase);

		//===================================================
		taskChip = new TaskChip();
		taskChip.execute(isErase);
			debug("- chip -");
	}

	@Override
	public void onBackPressed() {
		// Back key: cancel task
			debug("onBackPressed");
		if (taskChip != null) {
			// cancel(true) interrupts the background work; onCancelled then runs instead of
			// onPostExecute and closes the activity. Clearing the field makes a second press do
			// nothing.
			taskChip.cancel(true);
			taskChip = null;
		}
	}

	public void onClickAbort(View view) {
		// cancel task
		if (taskChip != null) {
			taskChip.cancel(true);
			taskChip = null;
		}
	}

	//====================================================================
	private class TaskChip extends AsyncTask<Boolean, Void, Boolean> {

		/**
		 * Mode before the switch, kept so both end callbacks know whether to restore UART.
		 */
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
		protected Boolean doInBackground( Boolean ... params) {
			boolean isErase = params[0];

			G.driver.purge();

			if (isErase) {
				if (!Program.openSession())
					return false;
				if (!Program.eraseChip())
					return false;
				Program.closeSession();

				ActivityChip.this.setResult(RESULT_OK);
			}
			else {
				// -1 marks a failed read; any other value goes back to the caller as the
				// "signature" extra.
				int signature = Program.readSignature();
				if (signature == -1)
					return false;

				Intent it = new Intent();
				it.putExtra("signature", signature);
				ActivityChip.this.setResult(RESULT_OK, it);
			}

			return true;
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
