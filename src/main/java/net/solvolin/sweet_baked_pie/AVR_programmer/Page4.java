/*
 * Shows a serial terminal log. Its enable button reveals the log pane and starts a reader thread
 * that sets the driver up as a UART, polls it every 50 ms, converts received bytes to text into a
 * StringBuilder capped at MAX_BUF characters, and signals a Handler. The Handler copies the buffer
 * into the log view and scrolls to the bottom unless the lock toggle is on. The buffer and wasCR
 * are shared by the reader thread and the UI callbacks and are guarded by synchronizing on sb.
 * onClosed stops the thread and drops pending messages; onOpened restarts it if the terminal was
 * enabled.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class Page4 {
	/**
	 * Character cap on the log buffer; the oldest characters are dropped beyond it.
	 */
	static final int MAX_BUF = 2048;

	private LinearLayout linearLayoutPane = null;
	private Button buttonClea = null;
	private Button buttonLock = null;
	private Button buttonEnaL = null;
	private ImageView imageViewLock = null;
	private ScrollView scrollViewNote = null;
	private ScrollView scrollView = null;
	private TextView textViewLog = null;
	/**
	 * Set once by enableHdr and kept across port close, so onOpened can restart the reader.
	 */
	private boolean isTerminal = false;
	private boolean isLocked = false;
	private StringBuilder sb = null;
	/**
	 * Kept across add calls so a CR and LF split over two reads still give one newline.
	 */
	private boolean wasCR = false;
	private MyThread myThread = null;

	@SuppressLint("InflateParams")
	public View creaPage(Context context) {
		LayoutInflater infl = LayoutInflater.from(context);
		View root = infl.inflate(R.layout.layout_page4, null);
		linearLayoutPane = (LinearLayout)root.findViewById(R.id.linearLayoutLogPane);
		buttonClea = (Button)root.findViewById(R.id.buttonClear);
		buttonLock = (Button)root.findViewById(R.id.buttonLock);
		buttonEnaL = (Button)root.findViewById(R.id.buttonEnaLog);
		imageViewLock = (ImageView)root.findViewById(R.id.imageViewLock);
		scrollViewNote = (ScrollView)root.findViewById(R.id.scrollViewLogNote);
		scrollView = (ScrollView)root.findViewById(R.id.scrollViewLog);
		textViewLog = (TextView)root.findViewById(R.id.textViewLog);
		buttonClea.setOnClickListener(clickHdr);
		buttonLock.setOnClickListener(toggleHdr);
		buttonEnaL.setOnClickListener(enableHdr);
		buttonEnaL.setEnabled(false);
		imageViewLock.setVisibility(View.INVISIBLE);
		linearLayoutPane.setVisibility(View.INVISIBLE);
		isTerminal = false;
		isLocked = false;
		sb = new StringBuilder();
		wasCR = false;
		myThread = null;
		return root;
	}

	// イベント処理
	public void notifyEvent() {
		boolean enaLog;

		enaLog = false;
		if (G.driver.isOpened()) {
			enaLog = true;
		}
		buttonEnaL.setEnabled(enaLog);
	}

	// ポートオープン成功で呼ばれる
	public void onOpened() {
		if (isTerminal) {
			start();
		}
	}

	// ポートクローズで呼ばれる
	public void onClosed() {
		if (myThread != null) {
			// Pending update messages are dropped first; the interrupt only cuts the 50 ms sleep
			// short, and the thread returns when G.driver.isOpened() is false.
			handler.removeCallbacksAndMessages(null);
			myThread.interrupt();
			myThread = null;
		}
	}

	// UART入力スレッド開始
	private void start() {
		myThread = new MyThread();
		myThread.setPriority(Thread.MAX_PRIORITY);
		myThread.start();
	}

	// バッファに格納（必要ならば改行コード置換）
	private void add(byte[] buf, int len) {
		// Clamps len so a count larger than the array cannot index past it.
		if (len > buf.length) len = buf.length;
		synchronized (sb) {
			for (int i = 0; i < len; i++) {
				// Printable ASCII is kept, space becomes a no-break space, CR becomes a newline,
				// LF a newline unless it follows CR, and any other byte becomes «XX}; for example
				// 0x0D 0x0A yields one newline and 0x1B yields «1B».
				char c = (char)(buf[i] & 0xFF);
				if (c >= 0x21 && c <= 0x7E) {
					sb.append(c);
				} else if (c == 0x20) {
					sb.append('\u00A0');
				} else if (c == '\r') {
					sb.append('\n');
				} else if (c == '\n') {
					if (!wasCR) {
						sb.append('\n');
					}
				} else {
					sb.append(String.format(Locale.US, "\u00AB%02X\u00BB", (int)c));
				}
				wasCR = (c == '\r');
			}
			// Trims from the front: at 2100 characters the first 52 are deleted, leaving the
			// newest 2048.
			int over = sb.length() - MAX_BUF;
			if (over > 0) {
				sb.delete(0, over);
			}
		}
	}

	// UART入力スレッド
	private class MyThread extends Thread {
		private byte[] buf = new byte[1024];

		@Override
		public void run () {
			// Port setup and purge run once on this thread before polling starts.
			G.driver.setupAsUART(G.cfgTermRate, G.cfgTermChar);
			G.driver.purge();
			while (true) {
				try { Thread.sleep(50); } catch (Exception e) { }
				if (!G.driver.isOpened()) {
					debug("interrupted");
					return;
				}
				if (G.driver.isUART()) {
					int len = G.driver.pollAndRead(buf);
					if (len > 0) {
						add(buf, len);
						// The message code is not read; any message just triggers a refresh.
						handler.sendEmptyMessage(-1);
					}
				}
			}
		}
	}

	// スクロール
	private Runnable runnable = new Runnable() {
		@Override
	    public void run() {
			scrollView.fullScroll(View.FOCUS_DOWN);
		}
	};

	// ハンドラ
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While locked, refreshes are skipped but the buffer keeps filling and appears on the
			// next message after unlocking.
			if (!isLocked) {
				synchronized (sb) {
					textViewLog.setText(sb);
				}
				// Scrolling is posted so it runs after the view has laid out the new text.
				scrollView.post(runnable);
			}
		}
	};

	// 消去ボタン
	private View.OnClickListener clickHdr = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			synchronized (sb) {
				sb.setLength(0);
				wasCR = false;
			}
			textViewLog.setText(null);
		}
	};

	// スクロール抑止
	private View.OnClickListener toggleHdr = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			isLocked = !isLocked;
			imageViewLock.setVisibility(isLocked ? View.VISIBLE : View.INVISIBLE);
		}
	};

	// ターミナル有効化
	private View.OnClickListener enableHdr = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Replaces the note with the log pane and starts reading at once; isTerminal lets
			// later port openings restart the reader.
			scrollViewNote.setVisibility(View.GONE);
			linearLayoutPane.setVisibility(View.VISIBLE);
			start();
			isTerminal = true;
		}
	};

	private void debug(String s) {
	}
}
