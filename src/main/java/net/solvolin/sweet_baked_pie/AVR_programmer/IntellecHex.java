/*
 * Parses an Intel HEX text file into a caller-supplied memory image and reports problems to
 * G.viewStat. load reads the file line by line and hands each line to analizeLine. That method
 * decodes the hex pairs through a small state machine, checks the checksum, and writes data bytes.
 * The extended segment and linear address records update static base addresses that later data
 * lines add to their offsets. The highest address written is tracked across lines, and load turns
 * it into the byte count it returns.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IntellecHex {
    //---------- definition for intellechex ----------
    static final int RT_DAT = 0;
    static final int RT_EOF = 1;
    static final int RT_ESA = 2;
    static final int RT_SSA = 3;
    static final int RT_ELA = 4;
    static final int RT_SLA = 5;
    /**
     * These bases persist from line to line within one load and are reset at the start of every
     * load.
     */
    private static int segAddress = 0;
    private static int h16Address = 0;

    //---------- for object ----------
    private static int maxAddress = -1;

    //---------- load from intellec-hex file ----------
    // return=-1(err), 0-(maxAdr[+1])
    public static int load(Context context, byte[] memory, final String fpath) {
        // The static state is reset, but the memory array is not cleared, so addresses absent from
        // the file keep their previous contents.
        segAddress = 0;
        h16Address = 0;
        maxAddress = -1;

        String basename = MyFile.basename(fpath);
        Uri    fileuri = Uri.parse("file://" + fpath);
        InputStream       is = null;
        InputStreamReader ir = null;
        BufferedReader    br = null;
        try {
            is = context.getContentResolver().openInputStream(fileuri);
        } catch (Exception e) {
            // A file that cannot be opened is reported and gives -1 at once.
            G.viewStat.add(ViewStat.FAIL, "can not open " + basename);
            return -1;
        }
        ir = new InputStreamReader(is);
        br = new BufferedReader(ir);
        // Set only when an EOF record is reached; every other way out of the loop leaves it false
        // and makes load return -1.
        boolean correct = false;
        int lineno = 1;
        String data;
        int count_of_over_address = 0;
        while (true) {
            try {
                data = br.readLine();
            } catch (Exception e) {
                G.viewStat.add(ViewStat.FAIL, "can not read " + basename);
                break; // while
            }
            if (data == null) {
                G.viewStat.add(ViewStat.FAIL, "no EOF record " + basename + ":" + lineno);
                break; // while
            }
            // The first bad line stops parsing and is reported with its 1-based line number.
            int rc = analizeLine(memory, data);
            if (rc == -1) {
                G.viewStat.add(ViewStat.FAIL, "illegal format " + basename + ":" + lineno);
                break; // while
            }
            if (rc == -2) {
                G.viewStat.add(ViewStat.FAIL, "checksum error " + basename + ":" + lineno);
                break; // while
            }
            if (rc ==  1) {
                correct = true;
                break; // while
            }
            if (rc ==  2) {
                count_of_over_address++;
                // Only the first out-of-range line is reported by number; the rest are counted and
                // summarised after the loop.
                if (count_of_over_address == 1)
                    G.viewStat.add(ViewStat.WARN, "over address " + basename + ":" + lineno);
            }
            lineno++;
        }

        if (count_of_over_address >= 2)
            G.viewStat.add(ViewStat.WARN, "over address repeated " + (count_of_over_address - 1) + " time(s)");

        try {br.close();} catch (Exception e) {;}
        try {ir.close();} catch (Exception e) {;}
        try {is.close();} catch (Exception e) {;}
        int retBc;
        if (!correct) {
            retBc = -1;
        }
        else {
            // The highest written address plus one is returned; a file with an EOF record but no
            // stored bytes leaves maxAddress at -1, giving 0, which is reported as empty and
            // turned into -1.
            retBc = (maxAddress + 1);
            if (retBc == 0) {
                G.viewStat.add(ViewStat.FAIL, "empty " + basename);
                retBc = -1;
            }
        }
        return retBc;
    }

    //---------- analyze line ----------
    // return=-1(err), 0(data), 1(EOF), 2(data with over address limit)
    private static int analizeLine(byte[] memory, final String line) {
        // States follow the byte order of a record: count, two address bytes, type, data bytes,
        // checksum; STAT_OVR means the checksum has been consumed.
        final int STAT_LEN = 0;
        final int STAT_ADR = 1;
        final int STAT_TYP = 3;
        final int STAT_BYT = 4;
        final int STAT_SUM = 5;
        final int STAT_OVR = 6;
        int len = line.length();
        if (len < 1) {
            return -1;
        }
        int pos = 0;
        if (line.charAt(pos) != ':') {
            return -1;
        }
        pos++;
        len--;
        int stat = STAT_LEN;
        int sum = 0;
        int rt = RT_DAT, bc = 0, ad = 0;
        int offset = 0;
        int data = 0;
        int bc_dec = 0;
        boolean isOver = false;
        // Each pass consumes two hex characters as one byte. Trailing spaces or any non-hex
        // character make the line illegal.
        while (len >= 2) {
            //---------- hex char to data ----------
            int hi = hex2int(line.charAt(pos + 0));
            int lo = hex2int(line.charAt(pos + 1));
            if ((hi < 0) || (lo < 0)) {
                return -1;
            }
            pos+=2;
            len-=2;
            int _d = hi << 4 | lo;
            //---------- analize ----------
            sum += _d;
            switch (stat) {
                case STAT_LEN:
                    //0--:[BC__]-------
                    bc = _d;
                    stat++; // STAT_ADR
                    break;
                case STAT_ADR:
                case STAT_ADR + 1:
                    //1-2:----[AD|AD]-------
                    ad = (ad << 8) | _d;
                    stat++; // STAT_TYP/STAT_BYT
                    break;
                case STAT_TYP:
                    //3--:-------[TT__]-------
                    rt = _d;
                    // A record with a count of zero skips straight to the checksum state.
                    stat = (bc > 0? STAT_BYT : STAT_SUM);
                    break;
                case STAT_BYT:
                    if (rt == RT_DAT) {
                        // For example, an ELA base of 0x0001, a record address of 0x0010 and data
                        // offset 2 give 0x10000 + 0x10 + 2 = 0x10012.
                        int address = (segAddress << 4) + (h16Address << 16) + ad + offset;
                        // A byte is stored only when the segment base is below 8192, the linear
                        // base below 2 and the address inside the array. Any other byte is dropped
                        // and the line is flagged, while the in-range bytes of the same line are
                        // still written.
                        if ((segAddress < (32*1024 / 4)) &&
                            (h16Address < 2) &&
                            (address < memory.length)) {
                            memory[address] = (byte)_d;
                            if (address > maxAddress)
                                maxAddress = address;
                        }
                        else
                            isOver = true;
                    }
                    else if ((rt == RT_ESA) || (rt == RT_ELA))
                        data = (data << 8) | _d;
                    // The offset counts data bytes within the line, so consecutive bytes land at
                    // consecutive addresses; the state moves to the checksum after exactly bc
                    // bytes.
                    offset++;
                    bc_dec++;
                    if ((bc - bc_dec) == 0)
                        stat++;
                    break;
                // Falls through to default after advancing, so the checksum byte moves the state
                // to STAT_OVR.
                case STAT_SUM:
                    //(x):-------------[CC__]
                    stat++;
                default:
                    break;
            }
        }
        // An odd number of hex characters leaves one character over, and the line is rejected.
        if (len != 0) {
            return -1;
        }
        // A line that ends before its checksum, for example one with fewer data bytes than its
        // count, is rejected here.
        if (stat != (STAT_OVR)) {
            return -1;
        }
        // All bytes must sum to 0 modulo 256; for ":00000001FF", 0x00+0x00+0x00+0x01+0xFF = 0x100,
        // which passes.
        if ((sum & 0xFF) != 0) {
            return -2;
        }
        // The base is updated only after the checksum passes, and each kind clears the other base,
        // so only one is in effect at a time. Both need exactly two data bytes, read high byte
        // first.
        if        (rt == RT_ESA) {
            if (bc != 2) return -1;
            segAddress = data;
            h16Address = 0;
        } else if (rt == RT_ELA) {
            if (bc != 2) return -1;
            h16Address = data;
            segAddress = 0;
        }
        // The over-address result takes priority; EOF records carry no data, so they always return
        // 1.
        return (isOver? 2 : (rt == RT_EOF)? 1 : 0);
    }

    //---------- hex char to int ----------
    private static int hex2int(char ch) {
        // Accepts upper- and lower-case digits and returns -1 for anything else, which the caller
        // treats as an illegal line.
        int x;
             if ((ch >= '0') && (ch <= '9')) x = ch - '0';
        else if ((ch >= 'A') && (ch <= 'F')) x = (ch - 'A') + 10;
        else if ((ch >= 'a') && (ch <= 'f')) x = (ch - 'a') + 10;
        else    x = -1;
        return x;
    }
}
