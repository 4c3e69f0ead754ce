/*
 * Holds a title and subtitle with a USB device and interface; those two are transient, so
 * serialization drops them.
 */
package co.com.SylaVio;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.Serializable;

public class DeviceInterface implements Serializable {


    public DeviceInterface(){

    }

    public String titulo;
    public String subTitulo;
    transient UsbDevice usbDevice;
    transient UsbInterface usbInterface;





    private static final long serialVersionUID = 1L;



}
