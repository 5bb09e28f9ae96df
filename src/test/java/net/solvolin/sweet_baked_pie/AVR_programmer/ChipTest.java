/*
 * Runs the chip page's read-signature, erase and reset buttons against the AvrTarget wired to the
 * programmer's pins, then checks the status log, the page fields and the target's memory. Each
 * button except reset starts a child activity, so every such click is followed by Bench.runChild
 * before anything is asserted. Tests rewire the pins between steps with AvrTarget.wire, so the
 * chip that was read and the chip acted on later can differ.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ftdi.j2xx.AvrTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Chip tab: read signature, erase, reset, through the stand-in programmer and its target. */
@RunWith(RobolectricTestRunner.class)
public class ChipTest {
    @Test
    public void readSignatureShowsTheDevice() {
        ActivityMain main = Bench.signed();
        assertTrue(Bench.status().endsWith("read signature OK"));
        View page1 = Bench.page(main, 1);
        assertEquals("ATmega328P", Bench.text(page1, R.id.textViewDevName));
        assertEquals("1E-95-0F", Bench.text(page1, R.id.textViewSignature));
        assertEquals("32768", Bench.text(page1, R.id.textViewFlashSize));
        assertEquals("1024", Bench.text(page1, R.id.textViewEepromSize));
        assertEquals("2048", Bench.text(page1, R.id.textViewSramSize));
        // The device name read also becomes the action bar subtitle, and erase is enabled once a
        // known chip has been read.
        assertEquals("ATmega328P", main.getActionBar().getSubtitle());
        assertTrue(page1.findViewById(R.id.buttonErase).isEnabled());
        View fuseL = Bench.page(main, 3).findViewById(R.id.includeFuseL);
        assertEquals("CKSEL0", Bench.text(fuseL, R.id.viewCheckBit0));
        assertEquals("CKDIV8", Bench.text(fuseL, R.id.viewCheckBit7));
    }

    @Test
    public void aSignatureOutsideTheTableIsUnknown() {
        ActivityMain main = Bench.connected();
        // Swaps in a chip whose signature is missing from the device table: its bytes still show,
        // but the device index drops to -1 and erase stays off.
        AvrTarget.wire(Bench.NAME, new AvrTarget(0x1E9999, 8192, 512, 64));
        Bench.click(main, R.id.buttonReadSign);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("unknown signature"));
        View page1 = Bench.page(main, 1);
        assertEquals("unknown", Bench.text(page1, R.id.textViewDevName));
        assertEquals("1E-99-99", Bench.text(page1, R.id.textViewSignature));
        assertEquals(-1, G.signature);
        assertFalse(page1.findViewById(R.id.buttonErase).isEnabled());
    }

    @Test
    public void noTargetOnThePinsFailsToEnable() {
        ActivityMain main = Bench.connected();
        // With nothing wired, enabling programming fails before any signature byte is read, so the
        // signature field stays empty.
        AvrTarget.wire(Bench.NAME, null);
        Bench.click(main, R.id.buttonReadSign);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("enable ISP NG"));
        assertEquals("", Bench.text(Bench.page(main, 1), R.id.textViewSignature));
    }

    @Test
    public void eraseClearsTheTargetAndResetPulsesIt() {
        ActivityMain main = Bench.signed();
        AvrTarget target = Bench.target();
        // Marked bytes give the erase something to clear; afterwards the whole 32768-byte flash
        // and the marked EEPROM byte must read 0xFF.
        target.flash[100] = 0x12;
        target.eeprom[3] = 0x34;
        Bench.click(main, R.id.buttonErase);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("erase chip OK"));
        byte[] blank = new byte[32768];
        Arrays.fill(blank, (byte) 0xFF);
        assertTrue(Arrays.equals(blank, target.flash));
        assertEquals((byte) 0xFF, target.eeprom[3]);

        int resets = target.resets;
        // Reset runs without a child activity, so its result is in the log and on the target as
        // soon as the click returns.
        Bench.click(main, R.id.buttonReset);
        assertTrue(Bench.status().endsWith("reset OK"));
        assertEquals(resets + 1, target.resets);
    }

    @Test
    public void eraseRefusesAnotherChipThanTheOneRead() {
        ActivityMain main = Bench.signed();
        // Erase reads the signature again before it acts, so this other chip's flash must still
        // hold 0x55 afterwards.
        AvrTarget other = new AvrTarget(0x1E930F, 8192, 512, 64);
        other.flash[0] = 0x55;
        AvrTarget.wire(Bench.NAME, other);
        Bench.click(main, R.id.buttonErase);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("unexpected signature 1E-93-0F"));
        assertEquals(0x55, other.flash[0]);
    }

    @Test
    public void theSpiClockFollowsTheSettingAndFallsBackWhenOutOfRange() {
        ActivityMain main = Bench.connected();
        // At the default 240 kHz, which the settings list for MCUs of at least 1 MHz, a target
        // clocked at 128 kHz cannot be enabled.
        Bench.target().clockHz = 128000;  // follows at most 32 kHz
        Bench.click(main, R.id.buttonReadSign);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("enable ISP NG"));

        // Setting G.cfgProgFreq directly takes effect on the next read; 24 kHz is listed for MCUs
        // from 100 kHz, so the 128 kHz target answers.
        G.cfgProgFreq = 24000;
        Bench.click(main, R.id.buttonReadSign);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("read signature OK"));

        // Zero is not one of the listed clocks, so 240 kHz is used, and a 1 MHz target follows it.
        G.cfgProgFreq = 0;  // out of range: 240 kHz
        Bench.target().clockHz = 1000000;
        Bench.click(main, R.id.buttonReadSign);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("read signature OK"));
    }
}
