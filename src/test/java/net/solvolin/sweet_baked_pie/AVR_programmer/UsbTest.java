package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Connect: scan, tap, remember, re-scan, auto open, attach intents. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    /** SCAN, tick "as default", tap the first programmer. */
    private ActivityScan scanAndTap(ActivityMain main, boolean asDefault) {
        Bench.click(main, 0, R.id.buttonScanOn);
        ActivityScan scan = Bench.open(main);
        ((CheckBox) scan.findViewById(R.id.checkBoxDefault)).setChecked(asDefault);
        // The tap goes through the Robolectric shadow, so the list's item-click handling runs as
        // it does on a device.
        shadowOf((ListView) scan.findViewById(R.id.listViewNode)).performItemClick(0);
        Bench.back(main, scan);
        return scan;
    }

    @Test
    public void scanListsProgrammersAndTappingOneConnects() {
        Bench.attach(Bench.NAME, 0x6014, "FT1234");
        ActivityMain main = Bench.launch(null).get();
        View page1 = Bench.page(main, 1);
        // Reading the signature stays off until a programmer is open.
        assertFalse(page1.findViewById(R.id.buttonReadSign).isEnabled());

        scanAndTap(main, false);

        assertTrue(Bench.status().endsWith("connected."));
        View page0 = Bench.page(main, 0);
        assertEquals("0403", Bench.text(page0, R.id.textViewVendor));
        assertEquals("6014", Bench.text(page0, R.id.textViewProduct));
        assertEquals("FT1234", Bench.text(page0, R.id.textViewSerialNo));
        // The description is the USB product name, which D2xxManager copies into the device node.
        assertEquals("Single RS232-HS", Bench.text(page0, R.id.textViewDescript));
        assertTrue(page1.findViewById(R.id.buttonReadSign).isEnabled());
        assertTrue(page1.findViewById(R.id.buttonReset).isEnabled());
        // Erase stays disabled straight after connecting. ReScan stays disabled because the device
        // was not ticked as default.
        assertFalse(page1.findViewById(R.id.buttonErase).isEnabled());
        assertFalse(page0.findViewById(R.id.buttonReScan).isEnabled());
    }

    @Test
    public void scanWithNothingAttachedShowsTheEmptyText() {
        ActivityMain main = Bench.launch(null).get();
        Bench.click(main, 0, R.id.buttonScanOn);
        ActivityScan scan = Bench.open(main);
        ListView list = scan.findViewById(R.id.listViewNode);
        // With no FTDI device attached the list is empty, the empty text shows and the default
        // checkbox cannot be ticked.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.textViewEmpty).getVisibility());
        assertFalse(scan.findViewById(R.id.checkBoxDefault).isEnabled());
    }

    @Test
    public void scanListsOnlyTheMpsseChips() {
        Bench.attach("/dev/bus/usb/001/003", 0x6001, "FT232R");
        Bench.attach("/dev/bus/usb/001/004", 0x6010, "FT2232H");
        ActivityMain main = Bench.launch(null).get();
        Bench.click(main, 0, R.id.buttonScanOn);
        ActivityScan scan = Bench.open(main);
        ListView list = scan.findViewById(R.id.listViewNode);
        assertEquals(1, list.getCount());
        assertEquals(0x6010, ((Driver.Node) list.getItemAtPosition(0)).product);
    }

    @Test
    public void theDefaultProgrammerIsReconnectedByReScanAndAtTheNextStart() {
        Bench.attach(Bench.NAME, 0x6014, "FT1234");
        ActivityController<ActivityMain> first = Bench.launch(null);
        ActivityMain main = first.get();
        scanAndTap(main, true);
        View page0 = Bench.page(main, 0);
        assertTrue(page0.findViewById(R.id.buttonReScan).isEnabled());
        // Closing the driver first makes ReScan's reopen visible through isOpened().
        G.driver.close();
        page0.findViewById(R.id.buttonReScan).performClick();
        assertTrue(G.driver.isOpened());
        // Destroying the first activity and launching a new one with no intent checks that the
        // default outlives the activity and is opened at start.
        first.pause().stop().destroy();

        ActivityMain next = Bench.launch(null).get();
        assertTrue(Bench.status().endsWith("connected."));
        assertTrue(Bench.page(next, 0).findViewById(R.id.buttonReScan).isEnabled());
        assertEquals("FT1234", Bench.text(Bench.page(next, 0), R.id.textViewSerialNo));
    }

    @Test
    public void anAttachIntentConnectsThatDevice() {
        ActivityController<ActivityMain> controller = Bench.launch(null);
        assertFalse(G.driver.isOpened());
        // A device on another bus path and product id, attached after launch, is opened from the
        // intent's EXTRA_DEVICE without a scan.
        UsbDevice usb = Bench.attach("/dev/bus/usb/002/005", 0x6011, "FT4232");
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        assertTrue(G.driver.isOpened());
        assertEquals("6011", Bench.text(Bench.page(controller.get(), 0), R.id.textViewProduct));
    }

    @Test
    public void nodesMatchOnIdsSerialAndDescription() {
        Driver.Node a = new Driver.Node();
        a.vendor = 0x0403;
        a.product = 0x6014;
        a.serialNo = null;
        a.description = "";
        Driver.Node b = new Driver.Node();
        b.copyFrom(a);
        b.serialNo = "";
        b.description = null;
        b.location = 7;
        // A null and an empty serial or description count as equal, and location is ignored. A
        // differing serial or product id breaks the match.
        assertTrue(a.isEqualTo(b));
        b.serialNo = "X";
        assertFalse(a.isEqualTo(b));
        b.serialNo = null;
        b.product = 0x6010;
        assertFalse(a.isEqualTo(b));
    }
}
