/*
 * Shows one image file in a zoomable view, lets the user share it when sharing is enabled, and
 * listens for Bluetooth link connections. onCreate reads the launching intent's extras to pick the
 * file: either the single ImagePath, or the ImageNames entry chosen by ImageIndex. It decodes that
 * file into the PhotoView and keeps the File for the share button. The same method asks for
 * BLUETOOTH_CONNECT if it is missing and registers the receiver, which onDestroy unregisters, so
 * the two must stay paired. When a device connects, the receiver opens an RFCOMM socket under a
 * UUID derived from a fixed name, and ConnectThread wraps such a socket's streams and forwards
 * reads and writes to handler as messages.
 */
package com.veldano.autofocus2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoView;
import com.veldano.autofocus2.applicationSettings.ApplicationSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class ImageViewActivity extends AppCompatActivity {

    String enteredText = null;
    String imageTag = null;
    String imagePath = null;
    public int color = Color.BLACK;
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private final int BLUETOOTH_PERMISSION_REQUEST_CODE = 1;
    /**
     * Set by the receiver on each ACL connection; the remote side must use the same name-derived
     * value for the sockets to meet.
     */
    UUID uuid;
    private final int BLUETOOTH_CONNECT_PERMISSION_REQUEST_CODE = 2;
    /**
     * The last device reported by an ACL_CONNECTED broadcast; it stays null until one arrives.
     */
    BluetoothDevice connectedBluetoothDevice;
    /**
     * The file on screen; the share button hands it to FileProvider, so onCreate must set it
     * before any click can happen.
     */
    File file;
    int imageId;


    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);

        Bundle bundle = getIntent().getExtras();

        imageTag =(String)bundle.get("Image");
        imageId =(Integer)bundle.get("ImageId");
        enteredText =(String)bundle.get("EnteredText");
        imagePath =(String) bundle.get("ImagePath");
        String[] imagePaths = (String[]) bundle.get("ImageNames");
        Bitmap bitmap;
        // There are two launch modes: with no ImageNames array the single ImagePath is shown;
        // otherwise ImageIndex picks one entry, so three paths with ImageIndex 2 show the third.
        // decodeFile returns null for an unreadable file, which leaves the view empty.
        if(imagePaths == null){
            bitmap = BitmapFactory.decodeFile(imagePath);
            //create a File object using the file path
            file = new File(imagePath);
        }else{
            int selectedImagePathIndex = (int)bundle.get("ImageIndex");
            bitmap = BitmapFactory.decodeFile(imagePaths[selectedImagePathIndex]);
            file = new File(imagePaths[selectedImagePathIndex]);
        }
        PhotoView imageView = findViewById(R.id.edited_image);
        imageView.setImageBitmap(bitmap);

        Button share = findViewById(R.id.share_image);
        ApplicationSettings applicationSettings = new ApplicationSettings(getApplicationContext());
        // The button is made invisible rather than gone when sharing is off, so it still takes up
        // its layout space.
        if (applicationSettings.getShare()){
            share.setVisibility(View.VISIBLE);
        }else {
            share.setVisibility(View.INVISIBLE);
        }

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share the displayed image file through a chooser
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                // The chosen app gets temporary read access to the content URI. FileProvider
                // builds that URI under the authority packageName + ".provider", which must match
                // the provider authority the app declares.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName()+".provider",file));
                // Wrapping the send intent in a chooser lets the user pick the target app each
                // time.
                Intent chooser = Intent.createChooser(shareIntent, null);
                startActivity(chooser);
            }
        });

        // The permission request is asynchronous and its result is not awaited here; the receiver
        // checks the permission again on every broadcast instead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_CONNECT_PERMISSION_REQUEST_CODE);
        }
        // Registered here and unregistered in onDestroy; unregisterReceiver throws for a receiver
        // that is not registered, so the two calls have to stay balanced.
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Runs on its own thread, blocking on reads from a connected socket and posting each chunk to
     * handler, while write and cancel are called from other threads.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutputStream;
        private byte[] mmBuffer;

        /**
         * The two stream lookups fail independently; a failure is only logged and leaves that
         * stream null.
         */
        public ConnectThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tempIn = null;
            OutputStream tempOut = null;

            try {
                tempIn = socket.getInputStream();
            } catch (IOException e) {
                System.out.println("Error occurred when creating input stream");
                e.printStackTrace();
            }
            try {
                tempOut = socket.getOutputStream();
            } catch (IOException e) {
                System.out.println("Error occurred when creating output stream");
                e.printStackTrace();
            }

            mmInStream = tempIn;
            mmOutputStream = tempOut;
        }

        public void run() {
            // A single 1024-byte buffer is reused for every read and passed to the handler as is,
            // so whoever handles the message must use the first arg1 bytes before the next read
            // overwrites them.
            mmBuffer = new byte[1024];
            int numBytes; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs.
            while (true) {
                try {
                    // Read from the InputStream.
                    numBytes = mmInStream.read(mmBuffer);
                    // Send the obtained bytes to the UI activity.
                    Message readMsg = handler.obtainMessage(
                            MessageConstants.MESSAGE_READ, numBytes, -1,
                            mmBuffer);
                    readMsg.sendToTarget();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        // Call this from the main activity to send data to the remote device.
        public void write(byte[] bytes) {
            // Writes all bytes in one call and then posts a write message. On IOException it posts
            // instead a message whose data bundle holds the text under the key "toast".
            try {
                mmOutputStream.write(bytes);

                // Share the sent message with the UI activity.
                Message writtenMsg = handler.obtainMessage(
                        MessageConstants.MESSAGE_WRITE, -1, -1, mmBuffer);
                writtenMsg.sendToTarget();
            } catch (IOException e) {
                // Send a failure message back to the activity.
                Message writeErrorMsg =
                        handler.obtainMessage(MessageConstants.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString("toast",
                        "Couldn't send data to the other device");
                writeErrorMsg.setData(bundle);
                handler.sendMessage(writeErrorMsg);
                e.printStackTrace();
            }
        }

        // Call this method from the main activity to shut down the connection.
        public void cancel() {
            // Closing the socket also unblocks a read pending in run, which then throws and ends
            // that loop.
            try {
                mmSocket.close();
            } catch (IOException e) {
                System.out.println("Could not close the client socket");
                e.printStackTrace();
            }
        }
    }

    private interface MessageConstants {
        public static final int MESSAGE_READ = 0;
        public static final int MESSAGE_WRITE = 0;
        public static final int MESSAGE_TOAST = 0;
    }

    /**
     * Every message ConnectThread produces is obtained from and sent to this handler.
     */
    private Handler handler;

    /**
     * Acts only on ACL_CONNECTED, the one action in the filter registered in onCreate, and does
     * nothing unless BLUETOOTH_CONNECT is granted.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (ActivityCompat.checkSelfPermission(ImageViewActivity.this.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ) {
                if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                    System.out.println("Connected bluetooth device name: " + device.getName());
                    //uuid is the service identifier
                    connectedBluetoothDevice = device;
                    // The service UUIDs the remote device reports are only printed, after the
                    // connect attempt.
                    ParcelUuid[] uuids = device.getUuids();
                    // nameUUIDFromBytes is deterministic, so the same string yields the same UUID
                    // on every device.
                    uuid = UUID.nameUUIDFromBytes("AutofocusBT".getBytes());
                    try {
                        //create a socket instance that will allow the 2 devices to talk to one another
                        //need the same uuid for the devices to talk
                        BluetoothSocket socket = connectedBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                        // connect blocks until the link is made or fails; a failure is only
                        // logged, and the socket stays local to this block.
                        socket.connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    for (ParcelUuid id: uuids){
                        System.out.println("UUID "  + id.getUuid());
                    }
                }
            }
        }
    };
}
