/*
 * Drives the app's real launch path step by step. It resolves the launcher activity from the
 * manifest, starts it, and then starts whatever activity it asked for using that exact intent. It
 * then picks the language named by a property or backs out, and hands the result back. If a key is
 * given, it submits it and polls until the screen finishes or shows a message.
 */
package com.veldano.autofocus2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the app in its host (Robolectric) as Android does when the user taps its icon, and prints what its
 * screens show. The user's taps come as properties:
 * mvn -q test -Dtest=Start [-Dserver=http://127.0.0.1:8080] [-Dlanguage=French] [-Dkey=KEY]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        // Without -Dserver, the stored or built-in server address is used.
        if (server != null) {
            application.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString("licenseServer", server).commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // Resolving MAIN/LAUNCHER within the app's own package yields the activity the manifest
        // marks as the entry point.
        ActivityInfo launcher = application.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name);
        Activity licenseScreen = start(launch);

        // the language list that the licence screen asks for
        IntentForResult asked = shadowOf(licenseScreen).getNextStartedActivityForResult();
        Activity languageList = start(asked.intent);
        ListView list = (ListView) ((ViewGroup) languageList.findViewById(android.R.id.content)).getChildAt(0);
        String language = System.getProperty("language");
        // Every entry is printed. When no entry equals the property, including when it is unset
        // (equals(null) is false), nothing is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Language list: " + list.getItemAtPosition(i));
            if (list.getItemAtPosition(i).equals(language)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // If nothing was picked the list is still open; back finishes it with the default
        // cancelled result, which is then passed on just like a pick.
        if (!languageList.isFinishing()) {
            languageList.onBackPressed();
        }
        shadowOf(licenseScreen).receiveResult(asked.intent, shadowOf(languageList).getResultCode(),
                shadowOf(languageList).getResultIntent());

        TextView label = licenseScreen.findViewById(R.id.license_key_label);
        EditText key = licenseScreen.findViewById(R.id.license_key);
        TextView errorMessage = licenseScreen.findViewById(R.id.error_message);
        System.out.println("Licence screen: label \"" + label.getText() + "\", hint \"" + key.getHint() + "\"");
        if (System.getProperty("key") != null) {
            key.setText(System.getProperty("key"));
            licenseScreen.findViewById(R.id.subscribe).performClick();
            long end = System.currentTimeMillis() + 10000;
            // Unlike the test's loop, this one also stops when the screen finishes, since a
            // finished screen may never show a message.
            while (System.currentTimeMillis() < end && !licenseScreen.isFinishing() && (errorMessage.length() == 0
                    || licenseScreen.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE)) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Licence screen: error message \"" + errorMessage.getText() + "\""
                    + (licenseScreen.isFinishing() ? ", finished" : ""));
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Builds whatever class the intent's component names; asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
