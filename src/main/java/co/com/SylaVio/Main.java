/*
 * Static fields that live as long as the process, so whatever one screen writes is what the next
 * screen opened reads.
 */
package co.com.SylaVio;

/**
 * Values shared between the screens: the text the console sends first and the USB device and
 * interface chosen on the main screen.
 */
public class Main {

    public static String textoImprimir = "";
    public static DeviceInterface deviceInterface;

}
