/*
 * Stand-in for FTDI's D2XX library manager (no registry serves it), written from the project's
 * calls and FTDI's public documents, not from FTDI's code. It lists the FTDI devices (vendor
 * 0x0403) that Android's UsbManager reports and opens them as stand-in chips (FT_Device), each
 * wired to its AvrTarget.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;

public class D2xxManager {
    public static final byte FT_BITMODE_RESET = 0x00;
    public static final byte FT_BITMODE_MPSSE = 0x02;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final byte FT_PARITY_EVEN = 2;
    public static final short FT_FLOW_NONE = 0x0000;
    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;

    /** The stand-in's own version number. */
    static final int LIBRARY_VERSION = 0x00010000;

    private final ArrayList<FtDeviceInfoListNode> nodes = new ArrayList<>();
    private final ArrayList<UsbDevice> usbs = new ArrayList<>();

    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static class FtDeviceInfoListNode {
        public int id;
        public int location;
        public String serialNumber;
        public String description;
    }

    public static class DriverParameters {
        public boolean setMaxBufferSize(int size) { return true; }
        public boolean setMaxTransferSize(int size) { return true; }
        public boolean setBufferNumber(int number) { return true; }
        public boolean setReadTimeout(int timeout) { return true; }
    }

    /** Fails where the system has no USB host service. */
    public static D2xxManager getInstance(Context context) throws D2xxException {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            throw new D2xxException("no USB host");
        }
        return new D2xxManager();
    }

    public static int getLibraryVersion() {
        return LIBRARY_VERSION;
    }

    /** Rebuilds the list from the attached FTDI devices; the location is the USB device id. */
    public synchronized int createDeviceInfoList(Context context) {
        nodes.clear();
        usbs.clear();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice usb : manager.getDeviceList().values()) {
            if (usb.getVendorId() == 0x0403) {
                FtDeviceInfoListNode node = new FtDeviceInfoListNode();
                node.id = (usb.getVendorId() << 16) | usb.getProductId();
                node.location = usb.getDeviceId();
                node.serialNumber = usb.getSerialNumber();
                node.description = usb.getProductName();
                nodes.add(node);
                usbs.add(usb);
            }
        }
        return nodes.size();
    }

    public synchronized FtDeviceInfoListNode getDeviceInfoListDetail(int index) {
        return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
    }

    public synchronized FT_Device openByLocation(Context context, int location, DriverParameters params) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).location == location) {
                return open(i);
            }
        }
        return null;
    }

    public synchronized FT_Device openByUsbDevice(Context context, UsbDevice usb, DriverParameters params) {
        for (int i = 0; i < usbs.size(); i++) {
            if (usbs.get(i).getDeviceName().equals(usb.getDeviceName())) {
                return open(i);
            }
        }
        return null;
    }

    private FT_Device open(int index) {
        return new FT_Device(nodes.get(index), usbs.get(index).getDeviceName());
    }
}
