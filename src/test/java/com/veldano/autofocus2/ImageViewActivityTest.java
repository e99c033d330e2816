/*
 * Robolectric tests of ImageViewActivity. Each writes a real PNG of known width into the app's
 * files directory, opens the activity with an intent naming it, and checks the decoded bitmap's
 * width to tell which file was loaded. They also cover the share button's visibility and intents,
 * and which Bluetooth broadcasts are accepted depending on BLUETOOTH_CONNECT.
 */
package com.veldano.autofocus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Images are always 2 pixels high; each test picks a distinct width (3 or 5), so shownWidth
     * identifies the file that was decoded.
     */
    private String png(String name, int width) throws IOException {
        File file = new File(application.getFilesDir(), name);
        // Desktop ImageIO is usable here because Robolectric tests run on the JVM rather than on a
        // device.
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private ImageViewActivity open(Intent intent) {
        // setClass and the extras are added to the caller's intent, so its own extras such as
        // ImagePath or ImageNames are kept alongside Image "photo" and ImageId 7.
        intent.setClass(application, ImageViewActivity.class).putExtra("Image", "photo").putExtra("ImageId", 7);
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views and click listeners exist before any assertion.
        return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
    }

    private static int shownWidth(ImageViewActivity activity) {
        ImageView image = activity.findViewById(R.id.edited_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsTheImageAndSharesItThroughTheFileProvider() throws IOException {
        ImageViewActivity activity = open(new Intent().putExtra("ImagePath", png("photo.png", 3)));
        assertEquals(3, shownWidth(activity));

        View share = activity.findViewById(R.id.share_image);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Expects the FileProvider authority com.veldano.autofocus2.provider with a "files" path
        // segment, ending in the name png() wrote.
        assertEquals("content://com.veldano.autofocus2.provider/files/photo.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void showsTheImageThatImageIndexPicks() throws IOException {
        String[] names = {png("first.png", 3), png("second.png", 5)};
        // ImageIndex 1 selects second.png, so a width of 5 rather than 3 shows that the index was
        // honoured.
        ImageViewActivity activity = open(new Intent().putExtra("ImageNames", names).putExtra("ImageIndex", 1));
        assertEquals(5, shownWidth(activity));
    }

    @Test
    public void shareIsHiddenWhenTheStoredSettingIsFalse() throws IOException {
        // commit() writes synchronously before the activity is built, so the activity reads share
        // as false from the same "settings" file.
        application.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("share", false).commit();
        ImageViewActivity activity = open(new Intent().putExtra("ImagePath", png("photo.png", 3)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.share_image).getVisibility());
    }

    @Test
    public void connectedBluetoothDeviceIsTakenOnlyWithThePermission() throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("Camera");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000110a-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
        Intent connected = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        ImageViewActivity activity = open(new Intent().putExtra("ImagePath", png("photo.png", 3)));
        // Opening the activity is expected to request a permission with code 2; Robolectric leaves
        // it ungranted, so the first broadcast below must be ignored.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        application.sendBroadcast(connected);
        // Broadcast receivers run on the main looper, so it is drained before the field is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.connectedBluetoothDevice);

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        application.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(device, activity.connectedBluetoothDevice);
        // The expected UUID is the name-based UUID of "AutofocusBT", not either of the two UUIDs
        // the device advertises.
        assertEquals(UUID.nameUUIDFromBytes("AutofocusBT".getBytes()), activity.uuid);
    }
}
