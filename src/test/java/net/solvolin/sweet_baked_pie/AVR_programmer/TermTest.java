package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.ftdi.j2xx.AvrTarget;
import com.ftdi.j2xx.D2xxManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Terminal tab: what the target sends over UART, and tasks that leave UART mode as they found it. */
@RunWith(RobolectricTestRunner.class)
public class TermTest {
    private ActivityController<ActivityMain> controller;

    @After
    public void stopReader() throws InterruptedException {
        controller.pause().stop().destroy();
        Thread.sleep(120);
    }

    private static void waitFor(BooleanSupplier done) {
        Bench.waitFor(done, 5000);
    }

    private View enable(UsbDevice usb) {
        controller = Bench.launch(usb);
        View page = Bench.page(controller.get(), 4);
        page.findViewById(R.id.buttonEnaLog).performClick();
        waitFor(() -> G.driver.isUART());
        return page;
    }

    private static String received(View page, String text) {
        Bench.target().send(text.getBytes());
        waitFor(() -> Bench.text(page, R.id.textViewLog).endsWith(text.substring(text.length() - 1)));
        return Bench.text(page, R.id.textViewLog);
    }

    @Test
    public void theTerminalShowsWhatTheTargetSendsAtTheConfiguredRateAndFormat() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cfgTermRate", "19200").putString("cfgTermChar", "E71").commit();
        UsbDevice usb = Bench.attach(Bench.NAME, 0x6014, "FT1234");
        AvrTarget target = Bench.target();
        target.baudRate = 19200;
        target.dataBits = 7;
        target.parity = D2xxManager.FT_PARITY_EVEN;
        View page = enable(usb);
        assertEquals(View.GONE, page.findViewById(R.id.scrollViewLogNote).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutLogPane).getVisibility());

        assertEquals("Hi\u00A0there\nOK\n\n\u00AB07\u00BB!", received(page, "Hi there\r\nOK\n\r\u0007!"));
        page.findViewById(R.id.buttonClear).performClick();
        assertEquals("", Bench.text(page, R.id.textViewLog));

        page.findViewById(R.id.buttonLock).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.imageViewLock).getVisibility());
        target.send("held".getBytes());
        long later = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals("", Bench.text(page, R.id.textViewLog));
        page.findViewById(R.id.buttonLock).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.imageViewLock).getVisibility());
        assertEquals("held!", received(page, "!"));

        String longer = "x".repeat(3000) + "y";
        String kept = received(page, longer);
        assertEquals(Page4.MAX_BUF, kept.length());
        assertTrue(kept.endsWith("xy"));
    }

    @Test
    public void theTerminalNeedsAProgrammer() {
        controller = Bench.launch(null);
        assertFalse(Bench.page(controller.get(), 4).findViewById(R.id.buttonEnaLog).isEnabled());
    }

    @Test
    public void tasksAndReconnectsLeaveTheChipInUartMode() {
        UsbDevice usb = Bench.attach(Bench.NAME, 0x6014, "FT1234");
        View page = enable(usb);
        ActivityMain main = controller.get();
        int resets = Bench.target().resets;
        Bench.click(main, R.id.buttonReset);
        assertTrue(Bench.status().endsWith("reset OK"));
        assertEquals(resets + 1, Bench.target().resets);
        assertTrue(G.driver.isUART());

        Bench.click(main, R.id.buttonReadSign);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("read signature OK"));
        assertTrue(G.driver.isUART());
        Bench.click(main, 3, R.id.buttonRead);
        Bench.runChild(main);
        assertTrue(Bench.status().endsWith("read fuses OK"));
        assertTrue(G.driver.isUART());
        assertEquals("a", received(page, "a"));

        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        waitFor(() -> G.driver.isUART());
        assertEquals("ab", received(page, "b"));
    }

    @Test
    public void unknownRatesAndFormatsFallBackTo9600N81() {
        controller = Bench.launch(Bench.attach(Bench.NAME, 0x6014, "FT1234"));
        byte[] buf = new byte[8];
        String[][] cases = {{"fast", "N81", "1"}, {"184", "X", "1"}, {"3000001", "N81", "1"}, {"9600", "O71", "0"}};
        for (String[] c : cases) {
            G.driver.setupAsUART(c[0], c[1]);
            Bench.target().send(new byte[] {0x41});
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), G.driver.pollAndRead(buf));
        }
    }
}
