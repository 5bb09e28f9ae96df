/*
 * Process-wide static state shared by the other classes: configuration values with defaults taken
 * from Driver, PrefFreq and ViewStat, the single ViewStat and Driver instances, and the AVR
 * signature and memory image, which start as -1 and null.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

public class G {
    //---------- Configurations ----------
    // setting values saved preferences
    public static boolean cfgAutoOpen = true;
    public static boolean cfgDisSleep = true;
    public static boolean cfgAutoVeri = true;
    public static int     cfgProgFreq = PrefFreq.DEFAULT;
    public static String  cfgTermRate = Driver.DEFAULT_TERM_RATE; // 9600baud
    public static String  cfgTermChar = Driver.DEFAULT_TERM_CHAR; // 8bit/None/1stop
    public static boolean cfgTwiceBac = true;
    public static boolean cfgCustomDF = false;
    public static int     cfgStatLine = ViewStat.LINE_DEF;

    //---------- Contexts ----------
    public static ViewStat viewStat = null;
    public static Driver   driver   = null;

    //---------- for AVR object ----------
    public static int    signature = -1;
    public static byte[] memory    = null;
}
