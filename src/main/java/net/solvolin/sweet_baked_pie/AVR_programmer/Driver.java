/*
 * Wraps the FTDI D2XX library so the programmer can find a supported USB adapter, open it, and
 * drive it in one of two modes. The modes are MPSSE, for clocking SPI bytes to the target, and
 * plain UART, for a serial terminal. init must succeed before getDeviceList, scanLocation or open,
 * since they use the library handle it stores. open stores the device that every I/O method then
 * uses, so those methods need a successful open first. Pin states are set by writing three-byte
 * commands whose second and third bytes are a value and a direction mask built from the
 * SK/DO/DI/CS bit constants. The clock divisor is taken from G.cfgProgFreq.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.Locale;

public class Driver {
    //---------- definition for communication with D2XX library ----------
    private D2xxManager d2xx = null;
    /**
     * Null until open succeeds and again after close; write, read, purge, pollAndRead and the mode
     * switches dereference it without a check.
     */
    private FT_Device device = null;

    //---------- internal variable ----------
    private boolean isUART = false;

    //---------- initilize object ----------
    // true=OK, false=NG(can't create object)
    public boolean init(Context context) {
        // When getInstance throws, the handle is left null and false is returned; getDeviceList
        // and open would then throw, so callers must stop on false.
        try {
            d2xx = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException ex) {
            debug(ex.toString());
            d2xx = null;
            return false;
        }
        return true;
   }

    //---------- get library version ----------
    public int getLibVer() {
        return D2xxManager.getLibraryVersion();
    }

    //---------- create device list ----------
    public void getDeviceList(Context context, ArrayList<Node> nodelist) {
        // Cleared first, so the list holds only what this scan finds.
        nodelist.clear();
        int devNum = d2xx.createDeviceInfoList(context);
        debug("devNum=" + devNum);
        for (int i = 0 ; i < devNum ; i++) {
            D2xxManager.FtDeviceInfoListNode ftNode = d2xx.getDeviceInfoListDetail(i);
            if (ftNode != null) {
                // The id packs the vendor in its upper 16 bits and the product in its lower 16;
                // for example, 0x04036014 gives vid 0x0403 and pid 0x6014.
                int vid = ((ftNode.id >> 16)&0xFFFF);
                int pid = ((ftNode.id >>  0)&0xFFFF);
                // Only a node with vendor 0x0403 and one of the three product ids listed is added;
                // any other device is skipped without a message.
                switch (vid) {
                    case 0x0403: // FTDI
                        switch (pid) {
                            case 0x6010:
                            case 0x6011:
                            case 0x6014:
                                Node e = new Node();
                                e.location    = ftNode.location;
                                e.vendor      = vid;
                                e.product     = pid;
                                e.serialNo    = ftNode.serialNumber;
                                e.description = ftNode.description;
                                nodelist.add(e);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //---------- open device ----------
    // true=OK, false=NG
    public boolean open(Context context, UsbDevice usb, int location) {
        boolean success = false;
        // The info list is rebuilt before opening; when no device is listed, nothing is opened,
        // false is returned and the current device reference is left as it was.
        int devNum = d2xx.createDeviceInfoList(context);
        debug("devNum=" + devNum);
        if (devNum != 0) {
            D2xxManager.DriverParameters dp = new D2xxManager.DriverParameters();
            dp.setMaxBufferSize(16*1024);
            dp.setMaxTransferSize(16*1024);
            dp.setBufferNumber(16);
            dp.setReadTimeout(100);
            // A null UsbDevice means open by the location number, such as one found by
            // getDeviceList or scanLocation.
            if (usb == null)
                device = d2xx.openByLocation(context, location, dp);
            else
                device = d2xx.openByUsbDevice(context, usb, dp);
            if (device != null) {
                // The order matters: the handle must be assigned before setHighZ can write through
                // it. The clock divisor is not set here; changeUART2MPSSE or changeHighZ2MPSSE do
                // that.
                device.setLatencyTimer(LATENCY);
                device.setBitMode((byte)0x00, D2xxManager.FT_BITMODE_MPSSE);
                isUART = false;
                setHighZ(); // default state: all pins high impedance
                success = true;
            }
        }
        return success;
    }

    //---------- FT232R internal UART ----------
    public void setupAsUART(String strRate, String strTerm) {
        // The mode is reset first so the chip leaves MPSSE, and isUART then lets callers know
        // which mode is active.
        device.setBitMode((byte)0x00, D2xxManager.FT_BITMODE_RESET);
        isUART = true;
        int rate = 0;
        try {
            rate = Integer.parseInt(strRate);
        }
        catch (Exception e) {
            // A rate string that does not parse falls back to the default rate.
            rate = Integer.parseInt(Driver.DEFAULT_TERM_RATE);
        }
        // Rates outside 185..3000000 also fall back; for example, "100" becomes 9600.
        if ((rate <= 184) || (rate > 3000000))
            rate = Integer.parseInt(Driver.DEFAULT_TERM_RATE);
        device.setBaudRate(rate);
        // Defaults to 8 data bits, no parity and 1 stop bit. Only "N71", "E71" and "O71" change
        // this, so any other string, including null, keeps the defaults.
        byte bit = 8, par = D2xxManager.FT_PARITY_NONE, stop = D2xxManager.FT_STOP_BITS_1;
        if      ("N71"                    .equals(strTerm)) {bit = 7; par = D2xxManager.FT_PARITY_NONE; stop = D2xxManager.FT_STOP_BITS_1;}
        else if ("E71"                    .equals(strTerm)) {bit = 7; par = D2xxManager.FT_PARITY_EVEN; stop = D2xxManager.FT_STOP_BITS_1;}
        else if ("O71"                    .equals(strTerm)) {bit = 7; par = D2xxManager.FT_PARITY_ODD ; stop = D2xxManager.FT_STOP_BITS_1;}
        device.setDataCharacteristics(bit, stop, par);
        device.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte)0x00, (byte)0x00);
    }
    /**
     * Restores MPSSE in the same order open uses: mode, then all pins high impedance, then the
     * clock divisor.
     */
    public void changeUART2MPSSE() {
        device.setBitMode((byte)0x00, D2xxManager.FT_BITMODE_MPSSE);
        isUART = false;
        setHighZ(); // default state
        setDivisor(G.cfgProgFreq);
    }
    /**
     * Reprograms only the divisor; the bit mode and the pin states are not touched.
     */
    public void changeHighZ2MPSSE() {
        setDivisor(G.cfgProgFreq);
    }
    public boolean isUART() {
        return isUART;
    }

    //=====================================================

    //---------- search location ----------
    public boolean scanLocation(Context context, Node node) {
        // Builds a fresh filtered device list and copies the location of the first node matching
        // vendor, product, serial and description into the given node. When none matches, the
        // node's location is left unchanged.
        boolean found = false;
        ArrayList<Node> nodelist = new ArrayList<Node>();
        getDeviceList(context, nodelist);
        for (Node e : nodelist) {
            if (node.isEqualTo(e)) {
                node.location = e.location;
                found = true;
                break;
            }
        }
        return found;
    }

    //---------- close device ----------
    public void close() {
        // Calling this repeatedly is harmless: after the first call the reference is null and
        // nothing more happens.
        if (device != null) {
            if (device.isOpen())
                device.close();
            device = null;
        }
    }

    //---------- check device is opened ----------
    // true=OK, false=NG(device is not opened)
    public boolean isOpened() {
        return (device == null)? false : device.isOpen();
    }

    //---------- get device information ----------
    public Node getDeviceInfo() {
        Node node = null;
        // Returns null when no device is open or the library gives no info. Unlike getDeviceList,
        // no vendor or product filter is applied.
        if ((device != null) && (device.isOpen())) {
            D2xxManager.FtDeviceInfoListNode ftNode = device.getDeviceInfo();
            if (ftNode != null) {
                node = new Node();
                node.location    = ftNode.location;
                node.vendor      = ((ftNode.id >> 16)&0xFFFF);
                node.product     = ((ftNode.id >>  0)&0xFFFF);
                node.serialNo    = ftNode.serialNumber;
                node.description = ftNode.description;
            }
        }
        return node;
    }

    //---------- purge(clear FIFO) ----------
    public void purge() {
        // Clears both the transmit and receive FIFOs. Any exception is ignored, including the one
        // thrown when no device is open.
        try {device.purge((byte)(D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));} catch (Exception e) {;}
    }

    //---------- read from device ----------
    public int pollAndRead(byte[] rBuf) {
        int rcvBc = 0;
        // Does not wait for data: it reads only what is already queued, capped at the buffer
        // length, and returns 0 when nothing is queued.
        int rSize = device.getQueueStatus();
        if (rSize > 0) {
            if (rSize > rBuf.length)
                rSize = rBuf.length;
            rcvBc = device.read(rBuf, rSize);
        }
        return rcvBc;
    }

    //---------- transmit SPI command and receive result ----------
    public boolean xmit(byte[] wrbuf) {
        // The frame is a command byte, then the payload length minus one as low and high bytes,
        // then the payload. For example, 4 bytes go out as 0x31 0x03 0x00 followed by the 4 bytes.
        int i = 0;
        int size = wrbuf.length;
        byte[] xmit = new byte[size + 3];
        xmit[i++] = (byte)0x31;
        xmit[i++] = (byte)((size - 1) >> 0);
        xmit[i++] = (byte)((size - 1) >> 8);
        System.arraycopy(wrbuf, 0, xmit, i, size);
        write(xmit);
        // The reply is read into the caller's array, so the bytes sent are overwritten with the
        // bytes clocked back in; false means fewer bytes arrived than were sent.
        return read(wrbuf);
    }

    //---------- set HiZ (all pins as inputs) ----------
    public void setHighZ() {
        int i = 0;
        byte[] xmit = new byte[3];
        xmit[i++] = (byte)0x80;
        xmit[i++] = 0; // value
        xmit[i++] = 0; // direction
        write(xmit);
    }
    //---------- drive CS low, other pins as inputs ----------
    public void setResetLow() {
        // Only CS is in the direction mask and the value is 0, so CS is driven low while SK, DO
        // and DI stay inputs.
        int i = 0;
        byte[] xmit = new byte[3];
        xmit[i++] = (byte)0x80;
        xmit[i++] = 0;
        xmit[i++] = (byte)CS;
        write(xmit);
    }
    //---------- set in spi session ----------
    // enable == true,  CS driven low together with DO/SK
    // enable == false, CS released, DO/SK driven
    public void setResetInSession(boolean enable) {
        // With enable, CS, DO and SK are all outputs at 0. Without it, CS leaves the mask and is
        // released while DO and SK stay driven low. DI is never made an output here.
        int i = 0;
        byte[] xmit = new byte[3];
        xmit[i++] = (byte)0x80;
        if (enable) {
            xmit[i++] = 0;
            xmit[i++] = (byte)(CS | DO | SK);
        }
        else {
            xmit[i++] = 0;
            xmit[i++] = DO | SK;
        }
        write(xmit);
    }
    
    //---------- setting of frequency divisor ----------
    public void setDivisor(int spiFreq) {
        int i = 0;
        // Out-of-range frequencies fall back to 240000. The lower bound 92 keeps the divisor
        // within two bytes: 6000000/92 - 1 = 65216, while 91 would give 65933.
        if ((spiFreq < 92) || (spiFreq > 6000000))
            spiFreq = (6000000 / 25);
        // For example, 240000 gives 6000000/240000 - 1 = 24, and 1000000 gives 5.
        int divisor = (6000000 / spiFreq) - 1;
        byte[] xmit = new byte[3];
        xmit[i++] = (byte)0x86;
        // The divisor goes out low byte first, then high byte.
        xmit[i++] = (byte)((divisor >> 0)&0xFF);
        xmit[i++] = (byte)((divisor >> 8)&0xFF);
        write(xmit);
    }

    //---------- low level ----------
    private void write(byte[] wrbuf) {
        int xmitCnt = device.write(wrbuf);
        // A short write is only passed to debug, whose body is empty, so callers get no error
        // signal.
        if (xmitCnt != wrbuf.length) {
            debug("write NG bc=" + xmitCnt);
        }
    }
    private boolean read(byte[] rdbuf) {
        boolean success = true;
        int rcvCnt = device.read(rdbuf);
        // Any count other than the full buffer length, including a partial read, is reported as
        // failure.
        if (rcvCnt != rdbuf.length) {
            debug("read NG bc=" + rcvCnt);
            success = false;
        }
        return success;
    }

    //---------- dump ----------
    private void dump(byte[] data, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag).append(':');
        for (int i = 0 ; i < data.length ; i++)
            sb.append(String.format(Locale.US, " %02X", data[i]&0x00FF));
        debug(sb.toString());
    }

    //---------- debug print ----------
    private void debug(String msg) {}

    //=====================================================

    //---------- predefined ----------
    static final String DEFAULT_TERM_CHAR = "N81";
    /**
     * Also used as the parse fallback in setupAsUART and as the default of G.cfgTermRate.
     */
    static final String DEFAULT_TERM_RATE = "9600";
    static final byte LATENCY = 2;
    /**
     * Bit masks for the pins of the low data byte; the 0x80 commands use them as the direction
     * mask.
     */
    static final int SK =        1<<0; // 0x01
    static final int DO =        1<<1; // 0x02
    static final int DI =        1<<2; // 0x04
    static final int CS =        1<<3; // 0x08

    //=====================================================

    //---------- wrapper class of FtDeviceInfoListNode ----------
    public static class Node {
        public int location;
        public int vendor;
        public int product;
        public String serialNo;
        public String description;
        /**
         * Copies all five fields, with the strings copied by reference.
         */
        public void copyFrom(Node src) {
            this.location    = src.location;
            this.vendor      = src.vendor;
            this.product     = src.product;
            this.serialNo    = src.serialNo;
            this.description = src.description;
        }
        public boolean isValid() {
            return ((vendor >= 0) && (product >= 0));
        }
        /**
         * Location is not compared, so the same adapter plugged into another port still matches;
         * scanLocation relies on this to update the location.
         */
        public boolean isEqualTo(Node targ) {
            return ((this.vendor  == targ.vendor) &&
                    (this.product == targ.product) &&
                    (cmp(this.serialNo   , targ.serialNo)) &&
                    (cmp(this.description, targ.description)));
        }
        /**
         * Null and empty strings count as equal, so null versus "" is true. All other pairs go to
         * TextUtils.equals, which is null-safe.
         */
        private boolean cmp(String s1, String s2) {
            int len1 = 0, len2 = 0;
            if (s1 != null)
                len1 = s1.length();
            if (s2 != null)
                len2 = s2.length();
            return ((len1 == 0 && len2 == 0) ? true : TextUtils.equals(s1, s2));
        }
    }
}
