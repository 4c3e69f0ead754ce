/*
 * Builds UsbDevice objects through the framework's own constructors and registers them with
 * Robolectric's ShadowUsbManager, with or without permission. ShadowDevice replaces the claim and
 * bulk-transfer calls of UsbDeviceConnection. It keeps static buffers and flags that the tests
 * fill, set and read, and that ADBConsolaActivityTest resets before each test.
 */
package co.com.SylaVio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Attached USB devices for the tests, built as the platform reports them. */
final class UsbPrueba {

    /**
     * Bit 7 of the address gives the direction: 0x01 is OUT, 0x81 is IN. Both are bulk endpoints
     * with 64-byte packets and interval 0.
     */
    static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    static final UsbEndpoint BULK_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** A device with one interface holding the given endpoints, attached with or without permission. */
    static UsbDevice attach(String name, String product, boolean permitted, UsbEndpoint... endpoints) {
        // Interface id 0 with alternate setting 0 and the vendor-specific class, which shows as
        // Class 255.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, null, product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The permitted flag decides what UsbManager.hasPermission reports for this device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * Plays the device's side of its bulk endpoints: keeps what is sent to OUT (or, when it takes no
     * data, lets the transfer time out) and answers IN with the queued packets (0 bytes when none is
     * queued, so the reader checks its flag again).
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowDevice extends ShadowUsbDeviceConnection {

        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        static final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        static boolean claimFails;
        static boolean takesNoData;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // When claimFails is set, super is never reached and the claim reports failure.
            return !claimFails && super.claimInterface(usbInterface, force);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (takesNoData) {
                    // A timeout of 0 would wait for ever on a real device, so such a send fails
                    // the test instead of hanging.
                    if (timeout <= 0) throw new AssertionError("a transfer with no timeout never returns");
                    return -1;
                }
                // Appends, so several sends add up until a test resets the buffer.
                sent.write(buffer, 0, length);
                return length;
            }
            try {
                // The 20 ms wait bounds each empty read, so the reader loop comes back often
                // enough to notice that it has been stopped.
                byte[] packet = packets.poll(20, TimeUnit.MILLISECONDS);
                if (packet == null) return 0;
                System.arraycopy(packet, 0, buffer, 0, packet.length);
                return packet.length;
            } catch (InterruptedException e) {
                // An interrupted read reports -1, like a failed transfer.
                return -1;
            }
        }
    }
}
