/*
 * Checks the file chooser that the main activity's path buttons open as a child activity, and the
 * permission screen reached from it. The chooser lists the current folder: files with the expected
 * extension are enabled, files with the other extension are greyed and other files are left out.
 * Picking a file hands its full path back to the button, and the chooser next opens in that file's
 * folder.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The file chooser and its permission screen. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {
    /**
     * Renders each adapter row and returns its text, with " (grey)" appended when the adapter
     * marks the row disabled, so a whole listing compares as plain strings.
     */
    private static List<String> rows(ActivityFile file) {
        ListView list = file.findViewById(R.id.listViewFile);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textViewList)).getText() + (adapter.isEnabled(i) ? "" : " (grey)"));
        }
        return rows;
    }

    /**
     * Clicks the row whose rendered text is exactly that name, so a greyed row can only be found
     * with its " (grey)" suffix.
     */
    private static void tap(ActivityFile file, String name) {
        shadowOf((ListView) file.findViewById(R.id.listViewFile)).performItemClick(rows(file).indexOf(name));
    }

    @Test
    public void theChooserBrowsesAndRemembersTheFlashFile() {
        String dir = MyFile.getDefaultDir();
        Bench.write("blink.hex", Bench.EOF);
        Bench.write("blink.eep", Bench.EOF);
        // A .txt file gives no row at all, unlike the .eep file, which shows in the flash chooser
        // but is greyed.
        Bench.write("notes.txt", "");
        Bench.write("old/first.hex", Bench.EOF);
        ActivityMain main = Bench.connected();
        View flash = Bench.page(main, 2).findViewById(R.id.includeFlash);
        flash.findViewById(R.id.buttonPath).performClick();
        ActivityFile file = Bench.open(main);

        assertEquals("Choose a flash file (.hex)", Bench.text(file.getWindow().getDecorView(), R.id.textViewTitle));
        assertEquals(dir, Bench.text(file.getWindow().getDecorView(), R.id.textViewDir));
        // The first row has empty text; after it comes the folder, then the files in name order.
        assertEquals(List.of("", "old", "blink.eep (grey)", "blink.hex"), rows(file));
        tap(file, "old");
        // Opening a folder shows its path with a trailing slash, and UP returns to the parent
        // folder.
        assertEquals(dir + "old/", Bench.text(file.getWindow().getDecorView(), R.id.textViewDir));
        assertEquals(List.of("", "first.hex"), rows(file));
        Bench.press(file, "UP");
        assertEquals(dir, Bench.text(file.getWindow().getDecorView(), R.id.textViewDir));
        tap(file, "old");
        tap(file, "first.hex");
        Bench.back(main, file);

        // The picked path appears on the flash button, and reopening the chooser starts in that
        // file's folder instead of the default one.
        assertEquals(dir + "old/first.hex", Bench.text(flash, R.id.buttonPath));
        flash.findViewById(R.id.buttonPath).performClick();
        file = Bench.open(main);
        assertEquals(dir + "old/", Bench.text(file.getWindow().getDecorView(), R.id.textViewDir));
        Bench.press(file, "CLOSE");
        Bench.back(main, file);

        // Stores a flash path inside a folder that does not exist, under the "hex" preferences key
        // the chooser starts from; the chooser then shows a note, and HOME returns to the default
        // folder with its four rows.
        main.getSharedPreferences("hex", 0).edit().putString("currentFile", dir + "gone/x.hex").commit();
        flash.findViewById(R.id.buttonPath).performClick();
        file = Bench.open(main);
        assertEquals("This folder is not accessible.", Bench.text(file.getWindow().getDecorView(), R.id.textViewNote));
        Bench.press(file, "HOME");
        assertEquals(dir, Bench.text(file.getWindow().getDecorView(), R.id.textViewDir));
        assertEquals(4, rows(file).size());
    }

    @Test
    public void theEepromChooserGreysTheHexFiles() {
        Bench.write("blink.hex", Bench.EOF);
        Bench.write("blink.eep", Bench.EOF);
        ActivityMain main = Bench.connected();
        View eeprom = Bench.page(main, 2).findViewById(R.id.includeEeprom);
        eeprom.findViewById(R.id.buttonPath).performClick();
        ActivityFile file = Bench.open(main);
        assertEquals("Choose an EEPROM file (.eep)", Bench.text(file.getWindow().getDecorView(), R.id.textViewTitle));
        // For EEPROM the roles swap: .eep files are enabled and .hex files are greyed.
        assertEquals(List.of("", "blink.eep", "blink.hex (grey)"), rows(file));
        tap(file, "blink.eep");
        Bench.back(main, file);
        assertEquals(MyFile.getDefaultDir() + "blink.eep", Bench.text(eeprom, R.id.buttonPath));
    }

    @Test
    public void thePermissionScreenAsksForStorageAndOpensAppInfo() {
        ActivityMain main = Bench.connected();
        Bench.page(main, 2).findViewById(R.id.buttonPath).performClick();
        ActivityFile file = Bench.open(main);
        file.findViewById(R.id.imageButtonPerm).performClick();
        // The permission button starts the preference-based permission screen, which is built here
        // from the intent the chooser started.
        MyPerm perm = Bench.startChild(shadowOf(file).getNextStartedActivity());

        SwitchPreference storage = (SwitchPreference) perm.findPreference("cfgStatStor");
        assertFalse(storage.isChecked());
        // Turning the storage switch on requests read access; the switch shows checked only after
        // the permission is granted and onResume refreshes it.
        storage.performClick(perm.getPreferenceScreen());
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(perm).getLastRequestedPermission().requestedPermissions);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        perm.onResume();
        assertTrue(storage.isChecked());

        Preference info = perm.findPreference("cfgShowInfo");
        // The info entry opens the system's app-details screen for this app's package.
        info.performClick(perm.getPreferenceScreen());
        Intent opened = shadowOf(perm).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.parse("package:net.solvolin.sweet_baked_pie.AVR_programmer"), opened.getData());
    }
}
