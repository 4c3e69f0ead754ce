/*
 * Runs the console end to end under Robolectric, with UsbPrueba.ShadowDevice standing in for the
 * USB transfers. Each test attaches a device and taps its row on the real main screen, so
 * Main.deviceInterface is set exactly as the app sets it. It then builds the console from the
 * intent that screen started. The shadow state is static, so it is reset before each test, and the
 * console is destroyed afterwards so that its reading thread does not run into later tests.
 */
package co.com.SylaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbEndpoint;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrueba.ShadowDevice.class)
public class ADBConsolaActivityTest {

    private ActivityController<ADBConsolaActivity> controller;

    @Before
    public void resetDevice() {
        // These statics persist from one test to the next unless they are reset here, for example
        // leftover packets or a claimFails left on.
        Main.textoImprimir = "";
        UsbPrueba.ShadowDevice.sent.reset();
        UsbPrueba.ShadowDevice.packets.clear();
        UsbPrueba.ShadowDevice.claimFails = false;
        UsbPrueba.ShadowDevice.takesNoData = false;
    }

    @After
    public void closeConsole() {
        // Destroying the console releases its device and ends its reading thread, as the last test
        // checks.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Chooses the device's row on the main screen and opens the console that it starts. */
    private ActivityController<ADBConsolaActivity> chooseOnMainScreen(UsbEndpoint... endpoints) {
        // Permitted is true, so the tap starts the console instead of asking for permission.
        // Attaching again under the same name updates the earlier device, so row 0 is always this
        // one.
        UsbPrueba.attach("/dev/bus/usb/001/002", "Printer", true, endpoints);
        FormPrincipalActivity main = Robolectric.buildActivity(FormPrincipalActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.lvDispositivos)).performItemClick(null, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The controller is only built, not created, so each caller decides whether to run setup()
        // or failureMessages.
        controller = Robolectric.buildActivity(ADBConsolaActivity.class, started);
        return controller;
    }

    private static String sent() {
        return new String(UsbPrueba.ShadowDevice.sent.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Lets the reading thread's packets reach the console, which formats them on the main thread. */
    private static void awaitText(EditText console, String expected) throws InterruptedException {
        // Waits up to 300 rounds of 10 ms, about 3 s. Each round idles the main looper to run the
        // text updates that the reader posted.
        for (int i = 0; i < 300 && !console.getText().toString().equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(expected, console.getText().toString());
    }

    @Test
    public void opensDeviceSendsAtOnceAndSendsEditedText() {
        ADBConsolaActivity console = chooseOnMainScreen(UsbPrueba.BULK_OUT, UsbPrueba.BULK_IN).setup().get();
        EditText etConsola = console.findViewById(R.id.etConsola);

        // On setup the console shows the text in Main.textoImprimir and sends it straight away,
        // without a tap on send.
        assertTrue(Main.textoImprimir.startsWith("Hello World\n"));
        assertEquals(Main.textoImprimir, etConsola.getText().toString());
        assertEquals(Main.textoImprimir, sent());
        // The toast reports the count that bulkTransfer returned.
        assertEquals("Send " + Main.textoImprimir.length() + " bytes", ShadowToast.getTextOfLatestToast());
        assertTrue(((LinearLayout) console.findViewById(R.id.lypropaganda)).getChildAt(0) instanceof AdView);

        UsbPrueba.ShadowDevice.sent.reset();
        etConsola.setText("AT\n");
        console.findViewById(R.id.btEnviar).performClick();
        assertEquals("AT\n", sent());
        assertEquals("Send 3 bytes", ShadowToast.getTextOfLatestToast());

        // Empty text sends nothing, so the buffer, which was not reset, still holds only the
        // earlier "AT\n".
        etConsola.setText("");
        console.findViewById(R.id.btEnviar).performClick();
        assertEquals("AT\n", sent());

        // With takesNoData the OUT transfer returns -1, and the toast shows it. This also shows
        // the console sends with a positive timeout, since zero would throw in the shadow.
        UsbPrueba.ShadowDevice.takesNoData = true;
        etConsola.setText("AT\n");
        console.findViewById(R.id.btEnviar).performClick();
        assertEquals("Send -1 bytes", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the console, reads the dialogs that it shows, and presses Ok on the first one. */
    private static List<String> failureMessages(ActivityController<ADBConsolaActivity> console) {
        // Clears earlier dialogs so that only this console's failures are collected.
        ShadowDialog.reset();
        console.setup();
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(console.get().isFinishing());
        return messages;
    }

    @Test
    public void eachOpeningFailureShowsItsDialogWhoseOkClosesTheConsole() {
        ActivityController<ADBConsolaActivity> noPermission = chooseOnMainScreen(UsbPrueba.BULK_OUT);
        // Permission is revoked after the main screen has already opened the console, so only the
        // console's own check fails.
        shadowOf(UsbPrueba.usbManager()).revokePermission(Main.deviceInterface.usbDevice,
                RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("Permission fail\nplease try again", failureMessages(noPermission).get(0));

        UsbPrueba.ShadowDevice.claimFails = true;
        assertEquals("Claim Interface Fail\nplease try again",
                failureMessages(chooseOnMainScreen(UsbPrueba.BULK_OUT)).get(0));
        // Reset so that the next choice claims its interface normally.
        UsbPrueba.ShadowDevice.claimFails = false;

        // With only an IN endpoint the list must hold exactly one message, for the missing OUT
        // endpoint.
        assertEquals(List.of("USB End Point Out is Null\nplease try again"),
                failureMessages(chooseOnMainScreen(UsbPrueba.BULK_IN)));
        // None of the three failed openings wrote a byte to the device.
        assertEquals("", sent());
    }

    @Test
    public void receivedPacketsShowInTheChosenFormat() throws Exception {
        ADBConsolaActivity console = chooseOnMainScreen(UsbPrueba.BULK_OUT, UsbPrueba.BULK_IN).setup().get();
        EditText etConsola = console.findViewById(R.id.etConsola);
        // Clearing the initial text leaves only the read lines to compare.
        etConsola.setText("");

        // Each packet becomes a line: a counter from 1, the byte count, then the bytes. In the
        // default format they are signed decimal, so 0xff shows as -1.
        UsbPrueba.ShadowDevice.packets.add(new byte[]{10, -1});
        awaitText(etConsola, "1). Bytes Read: 2 10 -1\n");
        UsbPrueba.ShadowDevice.packets.add(new byte[]{7});
        awaitText(etConsola, "1). Bytes Read: 2 10 -1\n2). Bytes Read: 1 7\n");

        ((Spinner) console.findViewById(R.id.spFormato)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        UsbPrueba.ShadowDevice.packets.add(new byte[]{10, -1});
        awaitText(etConsola, "1). Bytes Read: 2 10 -1\n2). Bytes Read: 1 7\n3). Bytes Read: 2 0a ff\n");
    }

    /**
     * Items are found by title, so the test does not depend on their ids.
     */
    private static MenuItem menuItem(ADBConsolaActivity console, String title) {
        Menu menu = shadowOf(console).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        throw new AssertionError(title + " is not in the options menu");
    }

    @Test
    public void optionsMenuClearsAndSaves() throws Exception {
        ADBConsolaActivity console = chooseOnMainScreen(UsbPrueba.BULK_OUT, UsbPrueba.BULK_IN).setup().get();
        EditText etConsola = console.findViewById(R.id.etConsola);
        etConsola.setText("");
        UsbPrueba.ShadowDevice.packets.add(new byte[]{5});
        awaitText(etConsola, "1). Bytes Read: 1 5\n");

        console.findViewById(R.id.btOpciones).performClick();
        shadowOf(console).clickMenuItem(menuItem(console, "Clear").getItemId());
        assertEquals("", etConsola.getText().toString());
        UsbPrueba.ShadowDevice.packets.add(new byte[]{6});
        awaitText(etConsola, "1). Bytes Read: 1 6\n");

        // A plain file in place of the save folder makes the save fail, which gives an error toast
        // and no dialog.
        File home = new File(Environment.getExternalStorageDirectory(), "USBHOST_HDI_READ");
        assertTrue(home.createNewFile());
        console.findViewById(R.id.btOpciones2).performClick();
        shadowOf(console).clickMenuItem(menuItem(console, "Save").getItemId());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertNull(ShadowDialog.getLatestDialog());

        // With the file gone, Save creates USBHOST_HDI_READ/LOGS and writes exactly one file with
        // the console text.
        assertTrue(home.delete());
        shadowOf(console).clickMenuItem(menuItem(console, "Save").getItemId());
        File[] logs = new File(home, "LOGS").listFiles();
        assertEquals(1, logs.length);
        assertEquals("1). Bytes Read: 1 6\n", new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("Data has been written: " + logs[0].getAbsolutePath(),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    private static Set<Thread> readingThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Reader threads are recognised by their nested class name ending in $ListenThread.
            if (thread.getClass().getName().endsWith("$ListenThread")) threads.add(thread);
        }
        return threads;
    }

    @Test
    public void leavingTheConsoleReleasesTheDeviceAndStopsReading() throws Exception {
        // Threads that existed before this test are excluded, since readers from earlier tests may
        // still be winding down.
        Set<Thread> readers = readingThreads();
        chooseOnMainScreen(UsbPrueba.BULK_OUT, UsbPrueba.BULK_IN).setup();
        DeviceInterface chosen = Main.deviceInterface;
        Set<Thread> started = readingThreads();
        started.removeAll(readers);
        assertEquals(1, started.size());

        controller.pause().stop().destroy();
        controller = null;
        // Destroying the console clears both fields of the chosen entry, the same object that Main
        // held.
        assertNull(chosen.usbDevice);
        assertNull(chosen.usbInterface);
        Thread reader = started.iterator().next();
        // The reader must stop within 2 s. ShadowDevice returns 0 bytes every 20 ms when idle, so
        // the reader gets the chance to see that it should stop.
        reader.join(2000);
        assertFalse(reader.isAlive());
    }
}
