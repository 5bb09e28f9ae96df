/*
 * Loads Intel HEX text through IntellecHex.load into a 128 KiB buffer and checks the size it
 * returns, the bytes it places and the messages it logs. Bench.record builds each record with a
 * correct checksum, and a refused file returns -1.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules flash and EEPROM programming rest on: Intel HEX records and the path helpers. */
@RunWith(RobolectricTestRunner.class)
public class HexTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] memory = new byte[0x20000];

    /**
     * A fresh status view keeps messages from earlier tests out of the log, and the 0xFF fill
     * stands for untouched memory.
     */
    @Before
    public void log() {
        G.viewStat = new ViewStat(context);
        Arrays.fill(memory, (byte) 0xFF);
    }

    private int load(String text) {
        return IntellecHex.load(context, memory, Bench.write("t.hex", text));
    }

    @Test
    public void segmentAndLinearBasesEachReplaceTheOther() {
        // Segment base 0x1000 times 16 gives 0x10000, so offset 4 lands at 0x10004. Linear base
        // 0x0001 gives 0x10000 again, and offset 2 lands at 0x10002. Segment base 0x0020 then
        // gives 0x200. The size is one past the highest byte written, 0x10005, and records of
        // types 3 and 5 are accepted.
        int size = load(Bench.record(0, 2, 0x10, 0x00) + Bench.record(4, 0, 0xA1)
                + Bench.record(0, 4, 0x00, 0x01) + Bench.record(2, 0, 0xB2)
                + Bench.record(0, 2, 0x00, 0x20) + Bench.record(0, 0, 0xC3)
                + Bench.record(0, 3, 0, 0, 0, 0) + Bench.record(0, 5, 0, 0, 0, 0) + Bench.EOF);
        assertEquals(0x10005, size);
        assertEquals((byte) 0xA1, memory[0x10004]);
        assertEquals((byte) 0xB2, memory[0x10002]);
        assertEquals((byte) 0xC3, memory[0x200]);
    }

    @Test
    public void dataPastTheLimitsIsCountedAndTheRestKept() {
        // The first record fills 0x10, which makes the size 0x11. Linear base 0x0002 and segment
        // base 0x2000 both put the next byte at 0x20000, just past the 0x20000-byte buffer. Only
        // the first overflow names its line; the second is only counted.
        int size = load(Bench.record(0x10, 0, 1) + Bench.record(0, 4, 0x00, 0x02) + Bench.record(0, 0, 2)
                + Bench.record(0, 2, 0x20, 0x00) + Bench.record(0, 0, 3) + Bench.EOF);
        assertEquals(0x11, size);
        assertTrue(Bench.status().contains("over address t.hex:3\n"));
        assertTrue(Bench.status().endsWith("over address repeated 1 time(s)"));
    }

    @Test
    public void malformedRecordsAndEmptyFilesAreRefused() {
        // Each case is refused on its first line: a missing colon, a non-hex digit, an odd digit
        // count, a segment record with one byte, a linear record with three bytes, a blank line. A
        // file holding only the end record counts as empty.
        String[][] cases = {
            {"00000001FF\n", "illegal format t.hex:1"},
            {":0G000001FF\n", "illegal format t.hex:1"},
            {":00000001F\n", "illegal format t.hex:1"},
            {Bench.record(0, 2, 0x10) + Bench.EOF, "illegal format t.hex:1"},
            {Bench.record(0, 4, 0, 0, 1) + Bench.EOF, "illegal format t.hex:1"},
            {"\n", "illegal format t.hex:1"},
            {Bench.EOF, "empty t.hex"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], -1, load(c[0]));
            assertTrue(c[0], Bench.status().endsWith(c[1]));
        }
    }

    @Test
    public void pathHelpersKeepTheTrailingSlash() {
        // Each folder result ends in a slash; the root is its own parent, and a null path gives
        // the root.
        assertEquals("/a/", MyFile.getParent("/a/b/"));
        assertEquals("/a/", MyFile.getParent("/a/b"));
        assertEquals("/", MyFile.getParent("/a/"));
        assertEquals("/", MyFile.getParent("/"));
        assertEquals("/a/", MyFile.getCurrentPath("/a/b.hex"));
        assertEquals("/a/", MyFile.getCurrentPath("/a/"));
        assertEquals("/", MyFile.getCurrentPath(null));
        assertEquals("b.hex", MyFile.basename("/a/b.hex"));
        assertEquals("/a/b/", MyFile.getSubDir("/a/", "b"));
        assertTrue(MyFile.getDefaultDir().endsWith("/"));
    }
}
