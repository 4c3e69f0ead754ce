/*
 * Runs a console screen that sends its text to a USB device over a bulk OUT endpoint and shows the
 * packets that arrive on its bulk IN endpoint. onCreate fills the EditText from Main.textoImprimir
 * and takes Main.deviceInterface. abrirConexion then claims the interface and picks the endpoints,
 * and the console text is written once when an OUT endpoint exists. ListenThread does blocking
 * reads while mRunning holds, copies each packet into the shared truncatedBytes and signals
 * mHandler; the signal goes through Task back onto the main thread, where procesar appends a
 * numbered decimal or hex line chosen by the spinner. onDestroy stops the loop and releases the
 * interface and the connection, and the options menu clears or saves the console.
 */
package co.com.SylaVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ADBConsolaActivity extends Activity {

    /**
     * Shows the message field as a long toast on the main thread whenever any message arrives.
     */
    Handler mHandler2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    };

    AdView adView;
    /**
     * Loop condition for ListenThread; abrirConexion sets it true only when a bulk IN endpoint is
     * found, and onDestroy sets it false.
     */
    boolean mRunning;
    EditText etConsola;
    StringBuffer textoRecibido1;
    StringBuffer textoRecibido2;
    String textoRecibido = "";
    String textoMostrar = "";
    String textoMostrar2 = "";
    boolean primerVez = true;
    int contador = 0;
    /**
     * Spinner position: 0 makes procesar print signed decimal bytes, any other value prints
     * two-digit hex.
     */
    int posSelected = 0;
    boolean procesando = false;
    /**
     * Packet counter that prefixes each console line; clearText resets it, so the next packet is
     * numbered 1.
     */
    int iteracion = 0;
    boolean primerVezz = true;

    private UsbManager mManager;
    private UsbInterface mInterface;
    private UsbDevice mDevice;
    private UsbDeviceConnection mDeviceConnection;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;
    private ByteBuffer mMessageBuffer;
    private ByteBuffer mDataBuffer;
    DeviceInterface deviceInterface;
    byte[] bytes;
    String mSerial;
    /**
     * Written by ListenThread and read by procesar on the main thread; it holds only the bytes of
     * the latest read.
     */
    byte[] truncatedBytes;
    String message = "";
    /**
     * Result of the last OUT bulkTransfer: the byte count sent, or a negative value when the
     * transfer failed.
     */
    int bytesWritten = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity2);
        addView();
textoRecibido1 = new StringBuffer();
textoRecibido2  = new StringBuffer();

        etConsola = findViewById(R.id.etConsola);
        ((Spinner) findViewById(R.id.spFormato)).setOnItemSelectedListener(listener);

        // Assigning the sample text back into Main.textoImprimir means it also stays there for
        // later visits to this screen.
        if (Main.textoImprimir.equals(""))
            Main.textoImprimir = "Hello World\n" +
                    "This is a test1\n" +
                    "Hello World\n" +
                    "This is a test2\n" +
                    "Hello World\n" +
                    "This is a test3\n" +
                    "Hello World\n" +
                    "This is a test\n" +
                    "Hello World4\n" +
                    "This is a test5\n";



        etConsola.setText(Main.textoImprimir);
        // The USB device and interface travel through this shared object; its transient fields are
        // the ones abrirConexion opens and onDestroy clears.
        deviceInterface = Main.deviceInterface;

        if (deviceInterface == null) {
            finish();
        }

        // Must run before write, because write needs mDeviceConnection and mEndpointOut to be set.
        abrirConexion();

        if (mEndpointOut!=null)
        {
            write();
            }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A non-cancelable dialog can't be dismissed with Back; only Ok, which also finishes
            // the activity.
            builder.setCancelable(false).setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setMessage("USB End Point Out is Null\n" + "please try again");
            alert.setTitle("Message");
            alert.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Opens the device in deviceInterface, claims its interface and keeps its bulk endpoints. The
     * failure steps (no permission, missing device or interface, openDevice returning null, claim
     * refused) each show a non-cancelable dialog whose Ok closes the activity, and an exception
     * becomes a toast instead.
     */
    public void abrirConexion() {
        try {
            mManager = (UsbManager) getSystemService(Context.USB_SERVICE);

            if (mManager.hasPermission(deviceInterface.usbDevice)) {

                // Tearing down an existing connection also nulls the shared usbDevice and
                // usbInterface, so the check right below then fails and the "Error" dialog is
                // shown.
                if (mDeviceConnection != null) {
                    if (deviceInterface.usbInterface != null)
                    {
                        mDeviceConnection.releaseInterface(deviceInterface.usbInterface);
                        deviceInterface.usbInterface = null;
                    }
                    mDeviceConnection.close();
                    deviceInterface.usbDevice = null;
                    mDeviceConnection = null;
                }

                if (deviceInterface.usbDevice != null && deviceInterface.usbInterface != null) {
                    UsbDeviceConnection connection = mManager.openDevice(deviceInterface.usbDevice);
                    if (connection != null) {
                        // Passing true as the force flag lets the claim detach a kernel driver
                        // bound to the interface.
                        if (connection.claimInterface(deviceInterface.usbInterface, true)) {
                            mDevice = deviceInterface.usbDevice;
                            mDeviceConnection = connection;
                            mInterface = deviceInterface.usbInterface;
                            mSerial = connection.getSerial();

                            UsbEndpoint epIN = null;
                            UsbEndpoint epOUT = null;

                            // Only bulk endpoints are kept, and a later endpoint in the same
                            // direction replaces an earlier one. Example: [bulk IN, interrupt IN,
                            // bulk OUT] gives epIN = index 0 and epOUT = index 2; the interrupt
                            // endpoint is ignored.
                            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                                UsbEndpoint ep = mInterface.getEndpoint(i);
                                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        epOUT = ep;
                                    } else {
                                        epIN = ep;
                                    }
                                }
                            }

                            mEndpointOut = epOUT;
                            mEndpointIn = epIN;

                            // mRunning is set before the thread starts because the loop checks it
                            // on entry and would exit at once otherwise.
                            if (mEndpointIn != null) {
                                mRunning = true;
                                new ListenThread().start();
                            }

                        } else {
                            // The opened connection is closed when the claim is refused, so no
                            // handle stays open behind the dialog.
                            connection.close();

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setCancelable(false).setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.setMessage("Claim Interface Fail\n" + "please try again");
                            alert.setTitle("Message");
                            alert.show();
                        }
                    } else {


                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false).setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setMessage("Connection is Null\n" + "please try again");
                        alert.setTitle("Message");
                        alert.show();


                    }
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false).setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.setMessage("Error\n" + "please try again");
                    alert.setTitle("Message");
                    alert.show();





                }
            } else {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false).setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.setMessage("Permission fail\n" + "please try again");
                alert.setTitle("Message");
                alert.show();




            }

        } catch (Exception ex) {
            // The string concatenation turns a null exception message into the text "null".
            Toast.makeText(getBaseContext(), "" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds a new UsbRequest to the current connection and IN endpoint, so abrirConexion must have
     * set both; the caller owns the request and should close it.
     */
    public UsbRequest getInRequest() {
        UsbRequest request = new UsbRequest();
        request.initialize(mDeviceConnection, mEndpointIn);
        return request;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The read loop sees the cleared flag at its next check, after its current read returns.
        mRunning = false;
        if (mDeviceConnection != null) {
                        if (deviceInterface.usbInterface != null)
                    {
                        // The interface is released before the connection is closed, in the same
                        // order as in abrirConexion.
                        mDeviceConnection.releaseInterface(deviceInterface.usbInterface);
                        deviceInterface.usbInterface = null;
                    }
                    mDeviceConnection.close();
                    deviceInterface.usbDevice = null;
                    mDeviceConnection = null;
        }
    }

    /**
     * Same as getInRequest, but for the OUT endpoint.
     */
    public UsbRequest getOutRequest() {
        UsbRequest request = new UsbRequest();
        request.initialize(mDeviceConnection, mEndpointOut);
        return request;
    }

    // sum of all bytes read as unsigned values
    private static int checksum(byte[] buffer) {
        int sum = 0;
        for (int i = 0; i < buffer.length; i++) {
            int value = buffer[i];
            // Turns a signed byte into its unsigned value: -1 becomes 255, so {0x01, 0xFF} sums to
            // 256.
            if (value < 0) {
                value += 256;
            }
            sum += value;
        }
        return sum;
    }

    public void clearText() {
        // Replaces both buffers and empties the console, so the next packet line starts again at
        // number 1.
        textoRecibido1 = new StringBuffer();
        textoRecibido2 = new StringBuffer();
        iteracion = 0;
        etConsola.setText("");
    }


    public void saveText() {

        // "hh" is a 12-hour clock, so 1 PM appears as 01 in the name; one name is made per second.
        String timeLog = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss").format(new Date());
        timeLog += ".txt";

        try {

            File logFile = null;
            File dir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "USBHOST_HDI_READ", "LOGS");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            logFile = new File(dir, timeLog);
            // Append mode: a second save within the same second adds to the file with that name
            // instead of overwriting it.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.append(etConsola.getText().toString());
                writer.flush();
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false).setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setMessage("Data has been written: " + logFile.getAbsolutePath());
            alert.setTitle("Message");
            alert.show();


        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ADBConsolaActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttachedToWindow() {

    }

    public void onAttachedToWindow1() {
        openOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 and 2 are the values onOptionsItemSelected tests for.
        menu.add(Menu.NONE, 1, Menu.NONE, "Clear");
        menu.add(Menu.NONE, 2, Menu.NONE, "Save");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1)
            clearText();
        else if (item.getItemId() == 2)
            saveText();
        // Reports every item as handled, including ids other than 1 and 2.
        return true;
    }

    /**
     * View click handler that opens the same Clear/Save menu.
     */
    public void onClicOpenOptions(View v) {

        openOptionsMenu();
    }

    public void onClicOpenOptions2(View v) {

        openOptionsMenu();
    }


    /**
     * Formats the current truncatedBytes as one numbered line. Example, packet 3 with bytes {0x41,
     * 0xFF}: decimal "3). Bytes Read: 2 65 -1" and hex "3). Bytes Read: 2 41 ff".
     */
    public void procesar() {

        procesando = true;
        textoMostrar = "";
        textoMostrar2 = "";
        iteracion++;

        textoMostrar = iteracion + "). Bytes Read: " + truncatedBytes.length;
        textoMostrar2 = iteracion + "). Bytes Read: " + truncatedBytes.length;

        for (int i = 0; i < truncatedBytes.length; i++) {
            textoMostrar += " " + truncatedBytes[i];
            // With a byte argument, %02x prints the unsigned two-digit form, so -1 gives "ff".
            textoMostrar2 += " " + String.format("%02x", truncatedBytes[i]);
        }

        textoMostrar += "\n";
        textoMostrar2 += "\n";

        // Both forms are built, but only the one chosen by posSelected is appended.
        if (posSelected == 0)
            etConsola.append(textoMostrar, 0, textoMostrar.length());
        else
            etConsola.append(textoMostrar2, 0, textoMostrar2.length());

        procesando = false;

    }

    /**
     * Each message from the reader thread starts a Task that formats the current truncatedBytes on
     * the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {


            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Task has to be started on the main thread; Handler messages already run
                    // there, on the main looper.
                    new Task().execute("");
                }

            });

        }
    };

    AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Only changes the format of later lines; lines already in the console stay as they
            // were.
            posSelected = position;

            TextView textView = (TextView) view;
            // setTextSize(float) is in sp; this restyles the spinner's selected row view.
            textView.setTextSize(11);
            textView.setTextColor(Color.WHITE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Its background step only posts procesar back to the UI thread, so all formatting and
     * appending happen on the main thread; the Long result is unused.
     */
    private class Task extends AsyncTask<String, Integer, Long> {


        @Override
        protected Long doInBackground(String... params) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                   procesar();
                            }
                        });

        return 0L;
        }


        @Override
        protected void onPostExecute(Long result) {

        }


        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }




    private class ListenThread extends Thread
    {

        @Override
        public void run()
        {

            while(mRunning)
            {
                try
                {
                    // A fresh buffer sized to the endpoint's max packet size on each pass.
                    bytes = new byte[mEndpointIn.getMaxPacketSize()];
                    // A timeout of 0 blocks until a transfer completes.
                    int length = mDeviceConnection.bulkTransfer(mEndpointIn, bytes, bytes.length, 0);
                    // Zero-length reads and negative (failed) reads are skipped and the loop reads
                    // again. Example: a 64-byte max packet with 5 bytes received gives a 5-byte
                    // truncatedBytes.
                    if (length > 0) {
                        truncatedBytes = new byte[length];
                        for (int i = 0; i < length; i++) truncatedBytes[i] = bytes[i];

                        // truncatedBytes is shared, so a later packet can replace it before the UI
                        // thread formats this one.
                        mHandler.sendEmptyMessage(0);
                    }


                }catch(Exception e){ }
            }
        }

    }


    /**
     * Click handler that sends the current console text again.
     */
    public void onClickPrintFile(View view) {

        write();
    }

    /**
     * Sends the whole console text in one bulk transfer that waits at most a second; empty text
     * or a missing connection or endpoint sends nothing and shows no message.
     */
    public void write()
    {
        String toSend = etConsola.getText().toString();

        if (!toSend.equals(""))
        {
            // getBytes() encodes with the platform's default charset, so the number of bytes sent
            // can differ from the number of characters.
            byte[] bytes = toSend.getBytes();

            if (mDeviceConnection != null && mEndpointOut != null)
            {
                try
                {

                    // Waits at most 1000 ms; the toast then shows the returned count, which is
                    // negative on failure.
                    bytesWritten = mDeviceConnection.bulkTransfer(mEndpointOut, bytes, bytes.length, 1000);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Send " + bytesWritten+ " bytes", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                catch(Exception ex)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Error " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }










    /**
     * Builds a banner ad view, adds it to the lypropaganda layout and loads a request. It must run
     * after setContentView, because it looks that layout up.
     */
    public void addView() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

        LinearLayout layout = findViewById(R.id.lypropaganda);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


}
