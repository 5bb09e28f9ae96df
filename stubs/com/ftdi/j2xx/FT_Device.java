/*
 * Stand-in for an FTDI MPSSE chip (FT232H / FT2232H / FT4232H) of FTDI's D2XX library, written
 * from the project's calls and FTDI's public MPSSE documents, not from FTDI's code. In MPSSE mode
 * it decodes 0x80 (low byte value, direction), 0x86 (clock divisor) and 0x31 (clock bytes out and
 * in, MSB first) and queues the bytes its AvrTarget shifts back; any other command is answered
 * 0xFA and the command, as the chip does. In reset (UART) mode it delivers what the target sends,
 * when the rate and format match the target's. Reads never wait: a short answer is a short read,
 * as the real read times out.
 */
package com.ftdi.j2xx;

import java.util.ArrayDeque;

public class FT_Device {
    static final int SK = 0x01, DO = 0x02, CS = 0x08;
    static final int BASE_CLOCK = 6000000;

    private final D2xxManager.FtDeviceInfoListNode info;
    private final String deviceName;
    private final ArrayDeque<Byte> rx = new ArrayDeque<>();
    private boolean open = true;
    private boolean mpsse = false;
    private int value, direction, divisor;
    private int baudRate = 9600;
    private byte dataBits = 8, stopBits = D2xxManager.FT_STOP_BITS_1, parity = D2xxManager.FT_PARITY_NONE;

    FT_Device(D2xxManager.FtDeviceInfoListNode info, String deviceName) {
        this.info = info;
        this.deviceName = deviceName;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        setPins(0, 0);
        rx.clear();
        open = false;
    }

    public D2xxManager.FtDeviceInfoListNode getDeviceInfo() {
        return info;
    }

    public boolean setLatencyTimer(byte latency) {
        return true;
    }

    /** Any mode change leaves every pin an input, so RESET is released. */
    public synchronized boolean setBitMode(byte mask, byte mode) {
        mpsse = (mode == D2xxManager.FT_BITMODE_MPSSE);
        setPins(0, 0);
        rx.clear();
        return true;
    }

    public synchronized boolean setBaudRate(int rate) {
        baudRate = rate;
        return true;
    }

    public synchronized boolean setDataCharacteristics(byte bits, byte stop, byte par) {
        dataBits = bits;
        stopBits = stop;
        parity = par;
        return true;
    }

    public boolean setFlowControl(short flow, byte xon, byte xoff) {
        return true;
    }

    public synchronized boolean purge(byte flags) {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) {
            rx.clear();
        }
        return true;
    }

    public synchronized int getQueueStatus() {
        receiveUart();
        return rx.size();
    }

    public int read(byte[] data) {
        return read(data, data.length);
    }

    public synchronized int read(byte[] data, int length) {
        receiveUart();
        int n = 0;
        while (n < length && !rx.isEmpty()) {
            data[n++] = rx.poll();
        }
        return n;
    }

    public synchronized int write(byte[] data) {
        if (!open) {
            return -1;
        }
        for (int i = 0; mpsse && i < data.length; ) {
            int op = data[i++] & 0xFF;
            switch (op) {
            case 0x80:
                setPins(data[i++] & 0xFF, data[i++] & 0xFF);
                break;
            case 0x86:
                divisor = (data[i++] & 0xFF) | ((data[i++] & 0xFF) << 8);
                break;
            case 0x31:
                int count = ((data[i++] & 0xFF) | ((data[i++] & 0xFF) << 8)) + 1;
                for (int k = 0; k < count; k++) {
                    rx.add((byte) clock(data[i++] & 0xFF));
                }
                break;
            default:
                rx.add((byte) 0xFA);
                rx.add((byte) op);
                break;
            }
        }
        return data.length;
    }

    /** RESET (CS) is low only while CS is an output at 0. */
    private void setPins(int newValue, int newDirection) {
        value = newValue;
        direction = newDirection;
        AvrTarget target = AvrTarget.on(deviceName);
        if (target != null) {
            target.setReset((direction & CS) != 0 && (value & CS) == 0);
        }
    }

    /** MISO reads 0xFF when no target is wired or SCK and MOSI are not driven. */
    private int clock(int b) {
        AvrTarget target = AvrTarget.on(deviceName);
        if (target == null || (direction & (SK | DO)) != (SK | DO)) {
            return 0xFF;
        }
        return target.clock(b, BASE_CLOCK / (divisor + 1));
    }

    private void receiveUart() {
        AvrTarget target = AvrTarget.on(deviceName);
        if (!mpsse && target != null) {
            for (byte b : target.transmitted()) {
                if (target.heardAt(baudRate, dataBits, stopBits, parity)) {
                    rx.add(b);
                }
            }
        }
    }
}
