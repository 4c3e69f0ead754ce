/*
 * Checks the main screen with two attached devices, one permitted and one not. It checks each
 * row's texts and that tapping the unpermitted row only asks for permission, with no console and
 * no Main entry. Tapping the permitted row stores its device and interface in Main.deviceInterface
 * and starts ADBConsolaActivity. The shadow below replaces UsbManager.requestPermission so the
 * test can see which device was asked for.
 */
package co.com.SylaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FormPrincipalActivityTest.ShadowPermissionRequest.class)
public class FormPrincipalActivityTest {

    /** Records the device whose USB permission the app asks for. */
    @Implements(UsbManager.class)
    public static class ShadowPermissionRequest extends ShadowUsbManager {
        /**
         * Static, so the test can read it after the activity's call, and reset before each use.
         */
        static UsbDevice asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Does not call super, so no permission is granted and no broadcast is sent.
            asked = device;
        }
    }

    private static String rowText(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void listsInterfacesAndOpensConsoleOnlyOnPermittedDevice() throws Exception {
        // Main and the shadow field are static and survive earlier tests, so the null checks below
        // need them cleared first.
        Main.deviceInterface = null;
        ShadowPermissionRequest.asked = null;
        UsbDevice permitted = UsbPrueba.attach("/dev/bus/usb/001/002", "Printer", true, UsbPrueba.BULK_OUT);
        UsbDevice other = UsbPrueba.attach("/dev/bus/usb/001/003", null, false, UsbPrueba.BULK_IN);
        FormPrincipalActivity main = Robolectric.buildActivity(FormPrincipalActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvDispositivos);

        assertEquals(2, list.getAdapter().getCount());
        // Device order comes from a HashMap, so the rows are located by identity rather than
        // assumed.
        int permittedRow = main.dispositivos.get(0).usbDevice == permitted ? 0 : 1;
        int otherRow = 1 - permittedRow;
        assertEquals("Printer", rowText(list, permittedRow, android.R.id.text1));
        // 255 is USB_CLASS_VENDOR_SPEC; UsbPrueba.attach builds interface 0 with the single
        // endpoint given.
        assertEquals("Interface 0 - Class 255 - Endpoints 1", rowText(list, permittedRow, android.R.id.text2));
        // The product is null for this device, so the title falls back to its bus path.
        assertEquals("/dev/bus/usb/001/003", rowText(list, otherRow, android.R.id.text1));

        list.performItemClick(null, otherRow, otherRow);
        assertSame(other, ShadowPermissionRequest.asked);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(Main.deviceInterface);
        ShadowPermissionRequest.asked = null;

        list.performItemClick(null, permittedRow, permittedRow);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ADBConsolaActivity.class.getName(), started.getComponent().getClassName());
        assertSame(permitted, Main.deviceInterface.usbDevice);
        assertSame(permitted.getInterface(0), Main.deviceInterface.usbInterface);
        assertNull(ShadowPermissionRequest.asked);
        // Throws NotSerializableException unless the chosen entry can be written as an object.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(Main.deviceInterface);
    }
}
