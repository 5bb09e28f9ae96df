/*
 * Exercises the main activity's options menu and back key: the settings screen and its SPI clock
 * dialog, how changed settings take effect once that screen returns, the privacy dialog, the
 * schematic and driver screens, the MCU list and the double back press. Values are read both from
 * the default shared preferences and from the summaries the preference rows render.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The options menu: settings, schematic, FTDI, MCU list; back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Renders the preference's row view and returns the summary text shown under its title.
     */
    private static String summary(MyConfig config, String key) {
        Preference pref = config.findPreference(key);
        View view = pref.getView(null, config.getListView());
        return ((TextView) view.findViewById(android.R.id.summary)).getText().toString();
    }

    /**
     * Picks the settings menu item and starts the settings screen from the request it produced, so
     * Bench.back can later hand its result back.
     */
    private static MyConfig settings(ActivityMain main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        return Bench.open(main);
    }

    /** The rows of the SPI clock dialog: label, MCU minimum, checked. */
    private static ListView clocks(MyConfig config) {
        config.findPreference("cfgProgFreq").performClick(config.getPreferenceScreen());
        // The clock choice is a dialog, not a child activity, so it is fetched as the latest alert
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.findViewById(R.id.listViewFreq);
    }

    private static String row(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return Bench.text(row, R.id.textViewSPI) + " " + Bench.text(row, R.id.textViewMCU)
                + (((RadioButton) row.findViewById(R.id.radioButton)).isChecked() ? " *" : "");
    }

    @Test
    public void settingsAreShownChangedAndAppliedOnReturn() {
        ActivityMain main = Bench.connected();
        G.driver.setupAsUART("9600", "N81");
        MyConfig config = settings(main);
        assertEquals("240KHz", summary(config, "cfgProgFreq"));
        assertEquals("9600", summary(config, "cfgTermRate"));
        assertEquals("N81", summary(config, "cfgTermChar"));
        assertEquals("4", summary(config, "cfgStatLine"));
        assertEquals("Hold a wake lock so USB does not sleep", summary(config, "cfgDisSleep"));

        ListView list = clocks(config);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("240KHz MCU\u22671MHz *", row(list, 0));
        assertEquals("24KHz MCU\u2267100KHz", row(list, 3));
        // Tapping a row stores its clock as an int in hertz and updates the summary at once, while
        // the dialog is still open.
        shadowOf(list).performItemClick(3);
        assertEquals(24000, prefs().getInt("cfgProgFreq", 0));
        assertEquals("24KHz", summary(config, "cfgProgFreq"));

        ((ListPreference) config.findPreference("cfgStatLine")).setValue("8");
        ((ListPreference) config.findPreference("cfgTermRate")).setValue("19200");
        ((CheckBoxPreference) config.findPreference("cfgDisSleep")).setChecked(false);
        // Summaries change right away, but the settings only act once the screen returns: the wake
        // lock is still held here although cfgDisSleep is now off.
        assertEquals("19200", summary(config, "cfgTermRate"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        config.finish();
        Bench.back(main, config);

        // On return the activity rereads the settings, which releases the wake lock, resizes the
        // status view and applies the new baud rate and SPI clock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        float density = main.getResources().getDisplayMetrics().density;
        // 8 status lines give a height of 9 rows of 16 dp, scaled into pixels by the screen
        // density.
        assertEquals((int) (9 * 16 * density), G.viewStat.getLayoutParams().height);
        // A target sending at the new 19200 baud is read back as one byte, which shows the
        // driver's rate was changed.
        Bench.target().baudRate = 19200;
        Bench.target().send("T".getBytes());
        assertEquals(1, G.driver.pollAndRead(new byte[4]));
        Bench.target().clockHz = 128000;  // follows 24 kHz, not 240 kHz
        Bench.click(main, R.id.buttonReadSign);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("read signature OK"));
    }

    @Test
    public void anUnknownStoredClockChecksNoRow() {
        // 100000 Hz matches none of the six clocks, so the summary is empty and no radio button is
        // checked.
        prefs().edit().putInt("cfgProgFreq", 100000).commit();
        MyConfig config = settings(Bench.connected());
        assertEquals("", summary(config, "cfgProgFreq"));
        ListView list = clocks(config);
        for (int i = 0; i < 6; i++) assertFalse(row(list, i).endsWith("*"));
    }

    @Test
    public void statusLinesFallBackTo4AndStopAt0() {
        ActivityMain main = Bench.connected();
        // A line count that is not a number falls back to 4, and a negative one is raised to 0.
        // Calling onActivityResult with the settings request code rereads the value without
        // opening the settings screen.
        prefs().edit().putString("cfgStatLine", "many").commit();
        main.onActivityResult(ActivityMain.REQ_CODE_CFG, 0, null);
        assertEquals(4, G.cfgStatLine);
        prefs().edit().putString("cfgStatLine", "-3").commit();
        main.onActivityResult(ActivityMain.REQ_CODE_CFG, 0, null);
        assertEquals(0, G.cfgStatLine);
    }

    @Test
    public void privacyPolicyOpensItsDialog() {
        MyConfig config = settings(Bench.connected());
        config.findPreference("cfgPrivacyP").performClick(config.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.textViewPrivacy)).getText().toString();
        assertTrue(text.startsWith("Privacy policy\n"));
        assertTrue(text.contains("stand-in that loads nothing"));
    }

    @Test
    public void schematicShowsThePictureAndUpClosesIt() {
        ActivityMain main = Bench.connected();
        shadowOf(main).clickMenuItem(R.id.menu_schematic);
        // The schematic and driver screens are built from the intent the main activity started;
        // closing them only has to finish them.
        ActivitySche sche = Bench.startChild(shadowOf(main).getNextStartedActivity());
        WebView web = sche.findViewById(R.id.webView);
        assertEquals("file:///android_asset/programmer.png", shadowOf(web).getLastLoadedUrl());
        assertEquals("Schematic", sche.getActionBar().getSubtitle());
        shadowOf(sche).clickMenuItem(android.R.id.home);
        assertTrue(sche.isFinishing());
    }

    @Test
    public void ftdiShowsTheLibraryVersionAndChips() {
        ActivityMain main = Bench.connected();
        shadowOf(main).clickMenuItem(R.id.menu_ftdi);
        ActivityVer ver = Bench.startChild(shadowOf(main).getNextStartedActivity());
        // The library version shows as eight upper-case hex digits, and the chip list puts its
        // first chip on a line of its own.
        assertTrue(Bench.text(ver.getWindow().getDecorView(), R.id.textViewVerLib).matches("[0-9A-F]{8}"));
        assertTrue(Bench.text(ver.getWindow().getDecorView(), R.id.textViewSupportedChip).startsWith("FT232H\n"));
        Bench.press(ver, "CLOSE");
        assertTrue(ver.isFinishing());
    }

    @Test
    public void mcuListShowsEveryDeviceAndSortsBySignature() {
        ActivityMain main = Bench.connected();
        shadowOf(main).clickMenuItem(R.id.menu_mcu);
        ActivityVer ver = Bench.startChild(shadowOf(main).getNextStartedActivity());
        String[] lines = Bench.text(ver.getWindow().getDecorView(), R.id.textViewSupportedMCU).split("\n");
        // There is one line per entry of Atmel.devices, each a signature and then a name. With the
        // box unchecked the last line is 1E-97-04 although 1E-97-06 exists, so that order is not
        // by signature.
        assertEquals(Atmel.devices.length, lines.length);
        assertEquals("1E-90-07 ATtiny13", lines[0]);
        assertEquals("1E-97-04 ATmega1281", lines[lines.length - 1]);
        assertTrue(String.join("\n", lines).contains("1E-95-0F ATmega328P"));
        ((CheckBox) ver.findViewById(R.id.checkBoxSort)).setChecked(true);
        // Checking the sort box rebuilds the text in signature order, so 1E-97-06 comes last.
        lines = Bench.text(ver.getWindow().getDecorView(), R.id.textViewSupportedMCU).split("\n");
        assertEquals("1E-97-06 ATmega1284", lines[lines.length - 1]);
    }

    @Test
    public void backTwiceExits() {
        ActivityMain main = Bench.connected();
        // A single press only warns, so one accidental back does not close the activity.
        main.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // With cfgTwiceBac off, an activity launched afterwards finishes on the first back press.
        prefs().edit().putBoolean("cfgTwiceBac", false).commit();
        ActivityMain once = Bench.launch(null).get();
        once.onBackPressed();
        assertTrue(once.isFinishing());
    }
}
