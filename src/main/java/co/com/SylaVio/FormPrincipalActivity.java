/*
 * Lists every interface of each attached USB device and opens the console for the row that is
 * tapped. The list is rebuilt on each resume, and dispositivos and the adapter rows are filled in
 * the same loop, so a list position is also an index into dispositivos. Choosing a row either asks
 * for USB permission or stores the entry in the static Main.deviceInterface before it starts
 * ADBConsolaActivity. The console therefore depends on that field being set before it starts.
 */
package co.com.SylaVio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen: lists every interface of the attached USB devices and opens the console on the
 * chosen one, asking first for the USB permission when the device lacks it.
 */
public class FormPrincipalActivity extends Activity {

    ListView lvDispositivos;
    /**
     * Kept parallel to the adapter rows: entry i is the device and interface shown at list
     * position i.
     */
    List<DeviceInterface> dispositivos = new ArrayList<>();
    private UsbManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_principal);

        // Must be set here, because onResume runs after onCreate and calls listarDispositivos,
        // which reads mManager.
        mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        lvDispositivos = findViewById(R.id.lvDispositivos);
        lvDispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into dispositivos only because listarDispositivos
                // adds each entry and its row together.
                abrirConsola(dispositivos.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume shows devices attached while this screen was hidden,
        // including on return from the console.
        listarDispositivos();
    }

    /**
     * One row for each interface of each attached device.
     */
    public void listarDispositivos() {
        // Without clearing, each resume would append the same interfaces again and shift the
        // indices away from the new rows.
        dispositivos.clear();
        List<Map<String, String>> filas = new ArrayList<>();

        // getDeviceList returns a HashMap, so the order of devices is not fixed from one call to
        // the next. Only the order of interfaces within a device is.
        for (UsbDevice device : mManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);

                DeviceInterface deviceInterface = new DeviceInterface();
                deviceInterface.usbDevice = device;
                deviceInterface.usbInterface = usbInterface;
                // The product name can be null, as for a device that reports no product string,
                // and then the bus path such as /dev/bus/usb/001/003 is shown.
                deviceInterface.titulo = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
                // For a vendor-specific interface 0 with one endpoint this gives "Interface 0 -
                // Class 255 - Endpoints 1".
                deviceInterface.subTitulo = "Interface " + usbInterface.getId()
                        + " - Class " + usbInterface.getInterfaceClass()
                        + " - Endpoints " + usbInterface.getEndpointCount();
                dispositivos.add(deviceInterface);

                Map<String, String> fila = new HashMap<>();
                fila.put("titulo", deviceInterface.titulo);
                fila.put("subTitulo", deviceInterface.subTitulo);
                filas.add(fila);
            }
        }

        // A new adapter is set on each call. The keys titulo and subTitulo feed text1 and text2 of
        // the platform's two-line row.
        lvDispositivos.setAdapter(new SimpleAdapter(this, filas, android.R.layout.simple_list_item_2,
                new String[]{"titulo", "subTitulo"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * Without USB permission for the device it only asks for it; the row is chosen again once
     * it is granted.
     */
    public void abrirConsola(DeviceInterface deviceInterface) {
        // Without permission the method returns after asking, so neither Main.deviceInterface nor
        // the console is touched.
        if (!mManager.hasPermission(deviceInterface.usbDevice)) {
            // setPackage makes the broadcast explicit to this app, and recent Android versions
            // require a mutability flag, which FLAG_IMMUTABLE supplies. Request code 0 is reused,
            // so every request shares one PendingIntent.
            PendingIntent permiso = PendingIntent.getBroadcast(this, 0,
                    new Intent("co.com.SylaVio.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            mManager.requestPermission(deviceInterface.usbDevice, permiso);
            return;
        }

        // Set before startActivity, since the console is handed the choice only through this
        // static field.
        Main.deviceInterface = deviceInterface;
        startActivity(new Intent(this, ADBConsolaActivity.class));
    }

}
