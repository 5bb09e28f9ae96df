/*
 * Runs programming sessions against a target chip by packing four-byte commands and passing them
 * to G.driver.xmit, then reading the reply from the same array once xmit returns true. Each public
 * method wraps a private underscore helper. On failure it reports through G.viewStat and releases
 * the lines with _disable; on success it leaves the session open. Callers start with openSession
 * (enable, read the signature, compare it with G.signature), then erase, write or read memory and
 * fuses, and finish with closeSession. Write helpers sleep for the static wait times after each
 * accepted command.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

public class Program {
	/**
	 * Delays in milliseconds held after a chip erase, a fuse write, a flash page write and an
	 * EEPROM byte write; only the flash and EEPROM delays can be changed, through setWaitTimes.
	 */
	static private int waitEra = 4 * 10;	// 4 * 10ms
	static private int waitFus = 4 * 5; 	// 4 * 5ms
	static private int waitFla = 1 * 5; 	// 1 * 5ms
	static private int waitEep = 1 * 5; 	// 1 * 5ms
	/**
	 * Reset is held for WAIT_RST_L before release or before enabling; WAIT_RST_H is the pause
	 * after each setResetInSession(false) pulse during enable retries.
	 */
	static final int WAIT_RST_L = 20;		// ms
	static final int WAIT_RST_H = 1; 		// ms

	/**
	 * Values are milliseconds and apply to every later flash page write and EEPROM byte write.
	 */
	public static void setWaitTimes(int wait_flash, int wait_eeprom) {
		waitFla = wait_flash;
		waitEep = wait_eeprom;
	}

	// for message
	public static String getFuseName(int which) {
		String name;
		// Indexes 0 to 3 match the which argument of writeFuse and readFuse; any other index gives
		// an empty name, leaving a blank in the failure message.
		switch (which) {
			case 0: name = "low fuse"; break;
			case 1: name = "high fuse"; break;
			case 2: name = "extended fuse"; break;
			case 3: name = "lock bits"; break;
			default: name = ""; break;
		}
		return name;
	}

	/**
	 * Drives reset low for WAIT_RST_L, then releases the lines to high impedance; no session is
	 * opened.
	 */
	public static void reset() {
		G.driver.setResetLow();
		sleep(WAIT_RST_L);
		G.driver.setHighZ();
	}
	
	public static int readSignature() {
		// input: n/a
		// output: 3byte signature / -1(error)
		int sgn;
		// The session is opened only long enough to read the signature, so success and both error
		// paths all end in _disable.
		if (!_enable()) {
			G.viewStat.add(ViewStat.FAIL, "enable ISP NG");
			_disable();
			return -1;
		} else {
			if ((sgn = _readSignature()) == -1) {
				G.viewStat.add(ViewStat.FAIL, "read signature NG");
				_disable();
				return -1;
			} else {
				_disable();
				return sgn;
			}
		}
	}

	public static boolean openSession() {
		// input: n/a
		// output: true / false(error)
		int sgn;
		if (!_enable()) {
			G.viewStat.add(ViewStat.FAIL, "enable ISP NG");
			_disable();
			return false;
		}
		if ((sgn = _readSignature()) == -1) {
			G.viewStat.add(ViewStat.FAIL, "read signature NG");
			_disable();
			return false;
		} else {
			// A chip whose signature differs from G.signature is refused; the message shows it as
			// three hex bytes, e.g. 0x123456 as 12-34-56.
			if (sgn != G.signature) {
				G.viewStat.add(ViewStat.FAIL, "unexpected signature ", sgn);
				_disable();
				return false;
			} else {
				// The session stays open here, so the caller must end it with closeSession.
				return true;
			}
		}
	}

	public static void closeSession() {
		// input: n/a
		// output: n/a
		_disable();
	}

	/**
	 * Needs an open session; a failure also closes it, so the caller must call openSession again
	 * before retrying.
	 */
	public static boolean eraseChip() {
		// input: n/a
		// output: true / false(error)
		if (!_eraseChip()) {
			G.viewStat.add(ViewStat.FAIL, "erase chip NG");
			_disable();
			return false;
		} else
			return true;
	}

	/**
	 * data holds one page beginning at the byte address address; as with eraseChip, a failure
	 * closes the session.
	 */
	public static boolean writeFlash(int address, byte[] data) {
		// input: flash-top-address, 1 page byte array
		// output: true / false(error)
		if (!_writeFlash(address, data)) {
			G.viewStat.add(ViewStat.FAIL, "program flash memory NG");
			_disable();
			return false;
		} else
			return true;
	}

	/**
	 * The byte comes back as 0 to 255, so -1 can signal failure without clashing with any data
	 * value.
	 */
	public static int readFlash(int address) {
		// input: address
		// output: byte / -1(error)
		int dat;
		if ((dat = _readFlash(address)) < 0) {
			G.viewStat.add(ViewStat.FAIL, "read flash memory NG");
			_disable();
			return -1;
		} else {
			return dat;
		}
	}

	public static boolean writeEeprom(int address, int data) {
		// input: address, byte
		// output: true / false(error)
		if (!_writeEeprom(address, data)) {
			G.viewStat.add(ViewStat.FAIL, "program EEPROM NG");
			_disable();
			return false;
		} else
			return true;
	}

	public static int readEeprom(int address) {
		// input: address
		// output: byte / -1(error)
		int dat;
		if ((dat = _readEeprom(address)) < 0) {
			G.viewStat.add(ViewStat.FAIL, "read EEPROM NG");
			_disable();
			return -1;
		} else {
			return dat;
		}
	}

	public static boolean writeFuse(int which, int value) {
		// input: 
		//		0: low fuse
		//		1: high fuse
		//		2: extended fuse
		//		3: lock bits
		// output: true / false(error)
		if (!_writeFuse(which, value)) {
			G.viewStat.add(ViewStat.FAIL, "program " + getFuseName(which) + " NG");
			_disable();
			return false;
		} else
			return true;
	}
	
	public static int readFuse(int which) {
		// input: same as writeFuse
		// output: byte / -1(error)
		int dat;
		if ((dat = _readFuse(which)) < 0) {
			G.viewStat.add(ViewStat.FAIL, "read " + getFuseName(which) + " NG");
			_disable();
			return -1;
		} else {
			return dat;
		}
	}

	private static boolean xmit(byte[] cmd) {
		return G.driver.xmit(cmd);
	}

	/**
	 * Holds reset for WAIT_RST_L, then makes up to three attempts, each a short reset pulse
	 * followed by the enable command; the target counts as in sync only when its reply echoes 0x53
	 * in the third byte, otherwise the next pulse retries.
	 */
	private static boolean _enable() {
		G.driver.setResetInSession(true);
		sleep(WAIT_RST_L);
		for (int i = 0; i < 3; i++) {
			G.driver.setResetInSession(false);
			sleep(WAIT_RST_H);
			G.driver.setResetInSession(true);
			byte[] cmd = new byte[4];
			cmd[0] = (byte)(0xAC); cmd[1] = (byte)0x53;
			if ( xmit(cmd) && cmd[2] == (byte)0x53 ) return true;
		}
		return false;
	}
	
	private static void _disable() {
		G.driver.setHighZ();
	}
	
	private static int _readSignature() {

		int sgn = 0;
		// Reads index 0 first and shifts each reply byte in, so replies AA, BB, CC give 0xAABBCC;
		// a failed transfer returns -1 at once and drops bytes already read.
		for (int i = 0; i < 3; i++) {
			byte[] cmd = new byte[4];
			cmd[0] = (byte)0x30; cmd[2] = (byte)i;
			if ( !xmit(cmd) ) { sgn = -1; break; }
			sgn = (sgn << 8) | (cmd[3] & 0xFF);
		}
		return sgn;
	}

	private static boolean _eraseChip() {

		boolean r = false;
		byte[] cmd = new byte[4];
		cmd[0] = (byte)0xAC; cmd[1] = (byte)0x80;
		if ( xmit(cmd) ) {
			sleep(waitEra);
			r = true;
		}
		return r;
	}

	/**
	 * Each which value selects its own first two command bytes; the result is the fourth reply
	 * byte masked to 0 to 255, and an unknown which or a failed transfer gives -1.
	 */
	private static int _readFuse(int which) {

		int val = -1;
		byte[] cmd;
		switch (which) {
		case 0:
			cmd = new byte[4];
			cmd[0] = (byte)0x50;
			break;
		case 1:
			cmd = new byte[4];
			cmd[0] = (byte)0x58; cmd[1] = (byte)0x08;
			break;
		case 2:
			cmd = new byte[4];
			cmd[0] = (byte)0x50; cmd[1] = (byte)0x08;
			break;
		case 3:
			cmd = new byte[4];
			cmd[0] = (byte)0x58;
			break;
		default:
			return val;
		}
		if ( xmit(cmd) ) {
			val = cmd[3] & 0xFF;
		}
		return val;
	}
	
	/**
	 * The new value goes in the fourth byte; an unknown which returns false before anything is
	 * sent, and success waits waitFus for the write to finish.
	 */
	private static boolean _writeFuse(int which, int value) {

		boolean r = false;
		byte[] cmd;
		switch (which) {
		case 0:
			cmd = new byte[4];
			cmd[0] = (byte)0xAC; cmd[1] = (byte)0xA0; cmd[3] = (byte)value;
			break;
		case 1:
			cmd = new byte[4];
			cmd[0] = (byte)0xAC; cmd[1] = (byte)0xA8; cmd[3] = (byte)value;
			break;
		case 2:
			cmd = new byte[4];
			cmd[0] = (byte)0xAC; cmd[1] = (byte)0xA4; cmd[3] = (byte)value;
			break;
		case 3:
			cmd = new byte[4];
			cmd[0] = (byte)0xAC; cmd[1] = (byte)0xE0; cmd[3] = (byte)value;
			break;
		default:
			return r;
		}
		if ( xmit(cmd) ) {
			sleep(waitFus);
			r = true;
		}
		return r;
	}
	
	/**
	 * Loads the page into the target one byte at a time, then commits it with a single page write
	 * command.
	 */
	private static boolean _writeFlash(int top, byte[] data) {

		boolean r;
		byte[] cmd = new byte[4];
		for (int i = 0; i < data.length; i++) {
			// Flash is addressed in 16-bit words: the low bit picks the low or high byte, and the
			// word address addr >> 1 is split over two bytes, e.g. addr 0x0203 is the high byte of
			// word 0x0101, sent as 0x01, 0x01.
			int addr = top + i;
			cmd[0] = (addr & 1) == 0 ? (byte)0x40 : (byte)0x48;		// load low / load high byte
			cmd[1] = (byte)((addr >> 9) & 0xFF);
			cmd[2] = (byte)((addr >> 1) & 0xFF);
			cmd[3] = data[i];
			// A failed load returns before the page write is sent, so the page is left unwritten.
			if ( !xmit(cmd) ) return false;
		}

		// The commit reuses the word address of top, which places the loaded bytes in the page
		// containing top.
		cmd[0] = (byte)0x4C;									// write program memory page
		cmd[1] = (byte)((top >> 9) & 0xFF);
		cmd[2] = (byte)((top >> 1) & 0xFF);
		cmd[3] = (byte)0;
		if ( !xmit(cmd) ) { r = false; }
		else {
			sleep(waitFla);
			r = true;
		}
		return r;
	}

	/**
	 * Uses the same byte-to-word address split as _writeFlash; the byte comes back in the fourth
	 * reply byte.
	 */
	private static int _readFlash(int addr) {

		byte[] cmd = new byte[4];
		cmd[0] = (addr & 1) == 0 ? (byte)0x20 : (byte)0x28;		// read low / read high byte
		cmd[1] = (byte)((addr >> 9) & 0xFF);
		cmd[2] = (byte)((addr >> 1) & 0xFF);
		cmd[3] = (byte)0;
		return !xmit(cmd) ? -1 : (cmd[3] & 0xFF);
	}

	/**
	 * EEPROM is byte addressed, so addr is split directly into high and low bytes, e.g. 0x01A3 is
	 * sent as 0x01, 0xA3; success waits waitEep.
	 */
	private static boolean _writeEeprom(int addr, int val) {

		boolean r = false;
		byte[] cmd = new byte[4];
		cmd[0] = (byte)0xC0; cmd[1] = (byte)((addr >> 8) & 0xFF); cmd[2] = (byte)((addr >> 0) & 0xFF);
		cmd[3] = (byte)val;
		if ( xmit(cmd) ) {
			sleep(waitEep);
			r = true;
		}
		return r;
	}

	private static int _readEeprom(int addr) {

		byte[] cmd = new byte[4];
		cmd[0] = (byte)0xA0; cmd[1] = (byte)((addr >> 8) & 0xFF); cmd[2] = (byte)((addr >> 0) & 0xFF);
		cmd[3] = (byte)0;
		return !xmit(cmd) ? -1 : (cmd[3] & 0xFF);
	}

	/**
	 * Interruptions and other exceptions from Thread.sleep are ignored, so a wait can end early.
	 */
	private static void sleep(int ms) {
		try { Thread.sleep(ms); } catch(Exception e) {}
	}
}
