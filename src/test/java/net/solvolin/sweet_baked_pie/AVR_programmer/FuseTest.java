/*
 * Checks the fuse page: a read fills one row of bit boxes for each fuse byte and for the lock
 * byte. Editing a box marks it as changed and enables Program in place of Verify. Programming
 * writes only the bytes that changed and then verifies every byte. Each test reads the signature
 * first and then the fuses.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ftdi.j2xx.AvrTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fuse tab: read, change, program and verify fuses and lock bits. */
@RunWith(RobolectricTestRunner.class)
public class FuseTest {
    /**
     * Finds the box for one bit inside a fuse row; Page3.table maps a bit number to that box's
     * view id.
     */
    private static ViewCheck box(View page, int row, int bit) {
        return page.findViewById(row).findViewById(Page3.table[bit]);
    }

    private static ActivityMain read(int extended) {
        ActivityMain main = Bench.signed();
        // Sets the target's extended fuse, index 2 in its low, high, extended, lock order, before
        // the fuses are read.
        Bench.target().fuses[2] = extended;
        Bench.click(main, 3, R.id.buttonRead);
        Bench.runChild(main);
        return main;
    }

    @Test
    public void readFillsTheBoxesAndProgramWritesTheChangedBytes() {
        ActivityMain main = read(0x03);  // unnamed bits 3..7 at 0: written back, they would be 1
        View page = Bench.page(main, 3);
        assertTrue(Bench.status().endsWith("read fuses OK"));
        // low 0x62: bits 1, 5, 6
        assertTrue(box(page, R.id.includeFuseL, 1).isChecked());
        assertFalse(box(page, R.id.includeFuseL, 0).isChecked());
        assertFalse(box(page, R.id.includeFuseL, 7).isChecked());
        // Named bits are enabled; unnamed ones, such as high fuse bit 5 and lock bit 7, are
        // disabled.
        assertTrue(box(page, R.id.includeFuseL, 7).isEnabled());
        assertFalse(box(page, R.id.includeFuseH, 5).isEnabled());
        assertFalse(box(page, R.id.includeLockB, 7).isEnabled());
        // Right after a read nothing differs, so only Verify is enabled.
        assertTrue(page.findViewById(R.id.buttonVerify).isEnabled());
        assertFalse(page.findViewById(R.id.buttonProgram).isEnabled());

        // CKDIV8 is bit 7, so low 0x62 becomes 0xE2; EESAVE is bit 3 of the high fuse.
        box(page, R.id.includeFuseL, 7).performClick();  // CKDIV8 0 -> 1
        box(page, R.id.includeFuseH, 3).performClick();  // EESAVE 1 -> 0
        assertTrue(box(page, R.id.includeFuseL, 7).isDifferent());
        assertTrue(page.findViewById(R.id.buttonProgram).isEnabled());
        assertFalse(page.findViewById(R.id.buttonVerify).isEnabled());

        page.findViewById(R.id.buttonProgram).performClick();
        Bench.runChild(main);
        String log = Bench.status();
        assertTrue(log.contains("program low fuse OK"));
        assertTrue(log.contains("program high fuse OK"));
        // The extended fuse was not changed, so it is not programmed, yet the verify pass still
        // covers every byte up to the lock bits.
        assertFalse(log.contains("program extended fuse"));
        assertTrue(log.contains("verify low fuse OK\n"));
        assertTrue(log.endsWith("verify lock bits OK"));
        // high 0xD9 less EESAVE, with the unnamed bit 5 forced to 1
        assertArrayEquals(new int[] {0xE2, 0xF1, 0x03, 0xFF}, Bench.target().fuses);
        // After programming, the boxes match the chip again and Verify is enabled again.
        assertFalse(box(page, R.id.includeFuseL, 7).isDifferent());
        assertTrue(page.findViewById(R.id.buttonVerify).isEnabled());
    }

    @Test
    public void verifyReportsTheFuseThatDiffers() {
        ActivityMain main = read(0xFF);
        AvrTarget target = Bench.target();
        target.fuses[0] = 0x42;
        target.fuses[2] = 0x07;  // only unnamed bits differ: masked
        Bench.click(main, 3, R.id.buttonVerify);
        Bench.runChild(main);
        String log = Bench.status();
        // A differing byte is logged as the value read earlier, then the value now on the chip, in
        // hex: 62 then 42.
        assertTrue(log.contains("different low fuse:62-42"));
        assertTrue(log.contains("verify extended fuse OK"));
        assertTrue(log.endsWith("verify lock bits OK"));
        assertTrue(box(Bench.page(main, 3), R.id.includeFuseL, 6).isChecked());
    }
}
