/*
 * Robolectric tests of LicenseKeyValidator against a local LicenseServer, whose address is stored
 * as licenseServer before the screen opens. The screen is expected to ask LanguageSelector for a
 * result as soon as it is set up. Tests either answer that request by hand or submit a key and
 * poll until the background request ends.
 */
package com.veldano.autofocus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.veldano.autofocus2.settings.LanguageSelector;

import licenseserver.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LicenseKeyValidatorTest {
    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    private HttpServer server;
    private LicenseKeyValidator activity;
    private IntentForResult languageRequest;

    @Before
    public void openLicenseScreen() throws Exception {
        // USED has reached its limit (2 of 2), UNLIMITED has 1 activation and a null limit, and
        // FREE has 0 of 3; every activation attempt is refused with 403.
        server = LicenseServer.start(0, "USED:2:2", "UNLIMITED:1:null", "FREE:0:3");
        // Port 0 lets the OS choose a free port, which is read back from the bound address.
        // commit() makes sure the value is stored before the activity reads its settings.
        settings.edit().putString("licenseServer", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        activity = Robolectric.buildActivity(LicenseKeyValidator.class).setup().get();
        // The language request is kept so tests can later answer it with a chosen result.
        languageRequest = shadowOf(activity).getNextStartedActivityForResult();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String subscribe(String licenseKey) throws InterruptedException {
        // Cleared first because the loop waits for a non-empty message; a message left over from
        // an earlier call would end the wait at once.
        activity.errorMessage.setText("");
        activity.editText.setText(licenseKey);
        activity.subscribe.performClick();
        // The request finishes off the main thread, so the loop sleeps and drains the main looper
        // until a message appears and the progress bar is hidden. It gives up after 10 seconds,
        // and the assertion below then fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && (activity.errorMessage.length() == 0 || activity.progressBar.getVisibility() == View.VISIBLE)) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        return activity.errorMessage.getText().toString();
    }

    @Test
    public void frenchPickedInTheLanguageSelectorSetsLabelAndHint() {
        assertEquals(LanguageSelector.class.getName(), languageRequest.intent.getComponent().getClassName());
        LanguageSelector selector = Robolectric.buildActivity(LanguageSelector.class, languageRequest.intent).setup().get();
        ListView languages = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        // Index 1 of R.array.languages is expected to be French.
        assertEquals("French", languages.getItemAtPosition(1));
        shadowOf(languages).performItemClick(1);
        assertTrue(selector.isFinishing());
        // Robolectric does not carry results between activities by itself, so the selector's
        // result code and intent are handed to the licence screen here.
        shadowOf(activity).receiveResult(languageRequest.intent, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());

        String french = activity.getString(R.string.license_key_french);
        assertEquals(french, activity.licenseKeyLabel.getText().toString());
        assertEquals(french, activity.editText.getHint().toString());
    }

    @Test
    public void languageResultWithoutLanguageFinishesWithStateZero() {
        // Code 102 is what LanguageSelector returns; only the Language extra is null here.
        shadowOf(activity).receiveResult(languageRequest.intent, 102, new Intent().putExtra("Language", (String) null));
        assertTrue(activity.isFinishing());
        assertEquals(105, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("state", -1));
    }

    @Test
    public void fullyUsedKeyIsAlreadyActivatedAndANullLimitCountsAsOne() throws Exception {
        assertEquals("This license key is already activated", subscribe("USED"));
        assertEquals("This license key is already activated", subscribe("UNLIMITED"));
    }

    @Test
    public void refusedActivationShowsItsStatusAndStoresNothing() throws Exception {
        // Because the server refuses every activation, this checks that a refusal leaves
        // "activated" unset and the screen open.
        assertEquals("Error occurred. Status code: 403", subscribe("FREE"));
        assertFalse(settings.getBoolean("activated", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyKeyShowsTheServersNotFoundStatus() throws Exception {
        // An empty key matches no key the server knows, so the lookup is answered with 404.
        assertEquals("Error occurred. Status code: 404", subscribe(""));
    }
}
