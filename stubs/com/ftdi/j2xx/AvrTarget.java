/*
 * Stand-in for the AVR microcontroller on a stand-in programmer's pins (SK=SCK, DO=MOSI, DI=MISO,
 * CS=RESET): not a real chip, written from Atmel's public serial-programming instruction set. It
 * answers only while RESET is held low and programming is enabled (0xAC 0x53, echoed in the third
 * byte), from its own memory: signature, chip erase, flash page load / write / read, EEPROM, fuses
 * and lock bits. It follows an SPI clock of at most a quarter of its own clock. Its UART sends
 * what a run or test hands to send(). One target per programmer, found by the USB device name:
 * an ATmega328P unless a run or test wires another, or none.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

public class AvrTarget {
    private static final HashMap<String, AvrTarget> wired = new HashMap<>();

    public final int signature;
    public final byte[] flash;
    public final byte[] eeprom;
    /** low, high, extended fuse and lock bits */
    public final int[] fuses = {0x62, 0xD9, 0xFF, 0xFF};
    public int clockHz = 1000000;
    public int baudRate = 9600;
    public byte dataBits = 8, stopBits = D2xxManager.FT_STOP_BITS_1, parity = D2xxManager.FT_PARITY_NONE;
    /** How often RESET was released after being held low. */
    public int resets = 0;

    private final byte[] page;
    private final byte[] in = new byte[4];
    private final ByteArrayOutputStream tx = new ByteArrayOutputStream();
    private int pos = 0;
    private boolean resetLow = false;
    private boolean enabled = false;

    public AvrTarget(int signature, int flashSize, int eepromSize, int pageSize) {
        this.signature = signature;
        flash = new byte[flashSize];
        eeprom = new byte[eepromSize];
        page = new byte[pageSize];
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(eeprom, (byte) 0xFF);
        Arrays.fill(page, (byte) 0xFF);
    }

    /** The target on the programmer of that USB device name. */
    public static synchronized AvrTarget on(String deviceName) {
        if (!wired.containsKey(deviceName)) {
            wired.put(deviceName, new AvrTarget(0x1E950F, 32768, 1024, 128));
        }
        return wired.get(deviceName);
    }

    /** Wires a target to that programmer; null leaves its pins with no target. */
    public static synchronized void wire(String deviceName, AvrTarget target) {
        wired.put(deviceName, target);
    }

    /** Bytes the target sends on its TXD. */
    public synchronized void send(byte[] data) {
        tx.write(data, 0, data.length);
    }

    synchronized byte[] transmitted() {
        byte[] data = tx.toByteArray();
        tx.reset();
        return data;
    }

    synchronized boolean heardAt(int rate, byte bits, byte stop, byte par) {
        return rate == baudRate && bits == dataBits && stop == stopBits && par == parity;
    }

    /** Releasing RESET leaves programming mode; pulling it low starts a new instruction. */
    synchronized void setReset(boolean low) {
        if (resetLow && !low) {
            resets++;
            enabled = false;
        }
        if (low && !resetLow) {
            pos = 0;
        }
        resetLow = low;
    }

    /** Shifts one byte in and returns the byte shifted out at the same time. */
    synchronized int clock(int b, int spiHz) {
        if (!resetLow || spiHz > clockHz / 4) {
            return 0xFF;
        }
        in[pos] = (byte) b;
        int out = (pos == 0) ? 0 : (pos < 3) ? (in[pos - 1] & 0xFF) : execute();
        pos = (pos + 1) % 4;
        return out;
    }

    private int execute() {
        int op = in[0] & 0xFF, sub = in[1] & 0xFF, data = in[3] & 0xFF;
        int address = (sub << 8) | (in[2] & 0xFF);
        if (op == 0xAC && sub == 0x53) {
            enabled = true;
            return in[2] & 0xFF;
        }
        if (!enabled) {
            return 0xFF;
        }
        switch (op) {
        case 0x30:
            return (signature >> (16 - 8 * (in[2] & 3))) & 0xFF;
        case 0xAC:
            switch (sub) {
            case 0x80:
                Arrays.fill(flash, (byte) 0xFF);
                Arrays.fill(eeprom, (byte) 0xFF);
                fuses[3] = 0xFF;
                break;
            case 0xA0: fuses[0] = data; break;
            case 0xA8: fuses[1] = data; break;
            case 0xA4: fuses[2] = data; break;
            case 0xE0: fuses[3] = data; break;
            }
            return data;
        case 0x50:
            return fuses[sub == 0x08 ? 2 : 0];
        case 0x58:
            return fuses[sub == 0x08 ? 1 : 3];
        case 0x40:
        case 0x48:
            page[(address * 2 + (op == 0x48 ? 1 : 0)) % page.length] = (byte) data;
            return data;
        case 0x4C: {
            // a page write can only clear bits; chip erase sets them again
            int base = (address * 2 / page.length * page.length) % flash.length;
            for (int i = 0; i < page.length; i++) {
                flash[base + i] &= page[i];
            }
            Arrays.fill(page, (byte) 0xFF);
            return data;
        }
        case 0x20:
        case 0x28:
            return flash[(address * 2 + (op == 0x28 ? 1 : 0)) % flash.length] & 0xFF;
        case 0xC0:
            eeprom[address % eeprom.length] = (byte) data;
            return data;
        case 0xA0:
            return eeprom[address % eeprom.length] & 0xFF;
        default:
            return data;
        }
    }
}
