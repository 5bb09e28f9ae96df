package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ftdi.j2xx.AvrTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Flash and EEPROM: program and verify from Intel HEX files, bad files, abort. */
@RunWith(RobolectricTestRunner.class)
public class ProgTest {
    /** 300 bytes from 0: three flash pages of the ATmega328P, the last one partly. */
    private static String image() {
        StringBuilder hex = new StringBuilder();
        // Twenty records of 15 bytes cover addresses 0 to 299, so the third 128-byte page (256 to
        // 383) is only partly filled and byte 300 must stay erased.
        for (int address = 0; address < 300; address += 15) {
            int[] data = new int[15];
            // Byte a of the image is a*7 cut to 8 bits: address 0x102 = 258 gives 1806 = 0x70E,
            // stored as 0x0E, the same formula the flash test checks against.
            for (int i = 0; i < 15; i++) data[i] = (address + i) * 7 & 0xFF;
            hex.append(Bench.record(address, 0, data));
        }
        return hex + Bench.EOF;
    }

    /** Stores the file as the zone's choice, as the chooser does, and returns the zone. */
    private static View choose(ActivityMain main, int zone, String pref, String name, String text) {
        String path = Bench.write(name, text);
        main.getSharedPreferences(pref, 0).edit().putString("currentFile", path).commit();
        // -1 is Activity.RESULT_OK, and any preference name other than "hex" is sent with the
        // EEPROM request code.
        main.onActivityResult(pref.equals("hex") ? ActivityMain.REQ_CODE_HEX : ActivityMain.REQ_CODE_EEP, -1, null);
        return Bench.page(main, 2).findViewById(zone);
    }

    @Test
    public void flashIsErasedProgrammedAndVerified() {
        ActivityMain main = Bench.signed();
        View flash = choose(main, R.id.includeFlash, "hex", "blink.hex", image());
        AvrTarget target = Bench.target();
        target.flash[1000] = 0;
        assertTrue(flash.findViewById(R.id.buttonProgram).isEnabled());
        flash.findViewById(R.id.buttonProgram).performClick();
        Bench.runChild(main);
        assertTrue(Bench.status(), Bench.status().contains("erase chip OK"));
        assertTrue(Bench.status().contains("program flash memory OK"));
        assertTrue(Bench.status().endsWith("verify flash memory OK"));
        for (int a = 0; a < 300; a++) assertEquals((byte) (a * 7), target.flash[a]);
        assertEquals((byte) 0xFF, target.flash[300]);
        assertEquals((byte) 0xFF, target.flash[1000]);

        // Address 0x102 should hold 0x0E, so verify must report the first mismatch as
        // address:expected-found.
        target.flash[0x102] = 0;
        flash.findViewById(R.id.buttonVerify).performClick();
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("different 0102:0E-00"));
    }

    @Test
    public void eepromIsProgrammedAndVerified() {
        ActivityMain main = Bench.signed();
        View eeprom = choose(main, R.id.includeEeprom, "eep", "blink.eep",
                Bench.record(0x10, 0, 0x11, 0x22, 0x33) + Bench.EOF);
        eeprom.findViewById(R.id.buttonProgram).performClick();
        Bench.runChild(main);
        assertTrue(Bench.status().contains("program EEPROM OK"));
        assertTrue(Bench.status().endsWith("verify EEPROM OK"));
        assertEquals(0x22, Bench.target().eeprom[0x11]);
        assertEquals((byte) 0xFF, Bench.target().eeprom[0x0F]);

        // Address 0x12 was programmed with 0x33, so verify reports 33 expected and 44 found.
        Bench.target().eeprom[0x12] = 0x44;
        eeprom.findViewById(R.id.buttonVerify).performClick();
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("different 0012:33-44"));
    }

    @Test
    public void badFilesAreReportedAndNotProgrammed() {
        ActivityMain main = Bench.signed();
        String[][] cases = {
            {"sum.hex", ":0300000001020301\n" + Bench.EOF, "checksum error sum.hex:1"},
            {"line.hex", Bench.record(0, 0, 1) + ":03000000010203\n" + Bench.EOF, "illegal format line.hex:2"},
            {"open.hex", Bench.record(0, 0, 1, 2), "no EOF record open.hex:2"},
        };
        for (String[] c : cases) {
            View flash = choose(main, R.id.includeFlash, "hex", c[0], c[1]);
            flash.findViewById(R.id.buttonProgram).performClick();
            assertTrue(Bench.status().endsWith(c[2]));
            // None of these files may start the programming activity.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        }
        // Address 0x8000 lies past the 32 KiB flash. The file is reported, but unlike the cases
        // above a task still runs and writes the in-range record.
        View flash = choose(main, R.id.includeFlash, "hex", "big.hex",
                Bench.record(0, 0, 1) + Bench.record(0x8000, 0, 2) + Bench.EOF);
        flash.findViewById(R.id.buttonProgram).performClick();
        assertTrue(Bench.status().endsWith("over address big.hex:2"));
        Bench.runChild(main);
        assertEquals(1, Bench.target().flash[0]);
    }

    @Test
    public void abortStopsTheTask() {
        ActivityMain main = Bench.signed();
        StringBuilder hex = new StringBuilder();
        // 64 records of 16 zero bytes fill all 1024 bytes of the default target's EEPROM.
        for (int a = 0; a < 1024; a += 16) hex.append(Bench.record(a, 0, new int[16]));
        View eeprom = choose(main, R.id.includeEeprom, "eep", "full.eep", hex + Bench.EOF);
        eeprom.findViewById(R.id.buttonProgram).performClick();
        ActivityProg prog = Bench.open(main);
        // Pressing ABORT on the progress activity and returning to main must leave the abort at
        // the end of the status log.
        Bench.press(prog, "ABORT");
        Bench.back(main, prog);
        assertTrue(Bench.status().endsWith("program EEPROM aborted"));
    }
}
