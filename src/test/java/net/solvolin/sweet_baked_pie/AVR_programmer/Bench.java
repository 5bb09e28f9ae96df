package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ftdi.j2xx.AvrTarget;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Test bench: a programmer on the USB bus, the app started as Android starts it. */
class Bench {
    static final String NAME = "/dev/bus/usb/001/002";

    /** Plugs a programmer into the USB bus and wires a fresh ATmega328P to its pins. */
    static UsbDevice attach(String name, int product, String serial) {
        UsbDevice usb = new UsbDevice.Builder(name, 0x0403, product, 0, 0, 0, "FTDI",
                "Single RS232-HS", "9.00", new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return serial; }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(usb, true);
        AvrTarget.wire(name, new AvrTarget(0x1E950F, 32768, 1024, 128));
        return usb;
    }

    static AvrTarget target() {
        return AvrTarget.on(NAME);
    }

    /** ActivityMain launched by the attach intent of a programmer (null: by the launcher). */
    static ActivityController<ActivityMain> launch(UsbDevice usb) {
        Intent intent = new Intent(usb == null ? Intent.ACTION_MAIN : UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intent.setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
        if (usb != null) {
            intent.putExtra(UsbManager.EXTRA_DEVICE, usb);
        }
        return Robolectric.buildActivity(ActivityMain.class, intent).setup();
    }

    /** Connected to the standard programmer through its attach intent. */
    static ActivityMain connected() {
        return launch(attach(NAME, 0x6014, "FT1234")).get();
    }

    /** Connected, with the signature read. */
    static ActivityMain signed() {
        ActivityMain main = connected();
        click(main, R.id.buttonReadSign);
        runChild(main);
        return main;
    }

    /** Clicks the view with that id on the page shown at that tab position. */
    static void click(ActivityMain main, int tab, int id) {
        page(main, tab).findViewById(id).performClick();
    }

    static void click(ActivityMain main, int id) {
        click(main, 1, id);
    }

    static View page(ActivityMain main, int tab) {
        main.findViewById(R.id.linearLayoutTabs).findViewWithTag(tab).performClick();
        idle();
        android.support.v4.view.ViewPager pager = main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getTag().equals(pager.getAdapter().getPageTitle(tab))) {
                return child;
            }
        }
        throw new AssertionError("no page " + tab);
    }

    private static ShadowActivity.IntentForResult request;

    /** Starts the child activity that the parent asked for. */
    static <T extends Activity> T open(Activity parent) {
        request = shadowOf(parent).getNextStartedActivityForResult();
        return startChild(request.intent);
    }

    /** Waits until the child has finished and hands its result back to the parent. */
    static void back(Activity parent, Activity child) {
        waitFinished(child);
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Starts the child activity the parent asked for, lets it run and hands its result back. */
    static Activity runChild(Activity parent) {
        Activity child = open(parent);
        back(parent, child);
        return child;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T startChild(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFinished(Activity child) {
        waitFor(child::isFinishing, 20000);
        idle();
    }

    /** Runs the main looper while background work goes on, until done or the time is up. */
    static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An Intel HEX data record. */
    static String record(int address, int type, int... data) {
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        int sum = data.length + (address >> 8) + (address & 0xFF) + type;
        for (int b : data) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        return line.append(String.format("%02X", -sum & 0xFF)).append('\n').toString();
    }

    static final String EOF = ":00000001FF\n";

    /** Writes a file into the default folder (Downloads) and returns its path. */
    static String write(String name, String text) {
        File file = new File(MyFile.getDefaultDir(), name);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file.getPath();
    }

    /** Clicks the button with that face, e.g. a layout's onClick button. */
    static void press(Activity activity, String face) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, face, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String status() {
        return ((TextView) G.viewStat.getChildAt(0)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
