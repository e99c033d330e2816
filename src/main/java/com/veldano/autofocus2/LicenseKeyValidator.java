/*
 * Collects a license key from the user, checks it against a license server over HTTP and, if
 * activations remain, activates it and stores it in the app settings. onCreate first launches
 * LanguageSelector for a result, and onActivityResult uses the returned language to relabel the
 * input, or finishes when no language came back. A click on subscribe calls
 * checkValidityOfTheLicense, whose background thread looks up the key, compares its activation
 * count with its limit, then calls the activate endpoint, switching to the UI thread for every
 * view change. The state field, 0 until activation succeeds and 1 afterwards, is returned to the
 * caller under result code 105.
 */
package com.veldano.autofocus2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veldano.autofocus2.applicationSettings.ApplicationSettings;
import com.veldano.autofocus2.settings.LanguageSelector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseKeyValidator extends AppCompatActivity {
    EditText editText;
    TextView errorMessage;
    Button subscribe;
    /**
     * One result intent is reused for every setResult call, so the caller sees whatever state was
     * put in it last.
     */
    Intent intent;
    String error;
    /**
     * Stays 0 until the activate response parses, then becomes 1; it is written on the network
     * thread and read on the UI thread.
     */
    int state;
    TextView licenseKeyLabel;
    ProgressBar progressBar;

    public LicenseKeyValidator() {
        error = "This license key is already activated";
        intent = new Intent();
        state = 0;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_key_validator);

        // onActivityResult does not check request code 100; it keys only on result code 102.
        Intent intent = new Intent(getApplicationContext(), LanguageSelector.class);
        startActivityForResult(intent, 100);
        //get input field
        editText = findViewById(R.id.license_key);
        //get subscribe button
        subscribe = findViewById(R.id.subscribe);
        //get error message field
        errorMessage = findViewById(R.id.error_message);
        //get progress bar
        progressBar = findViewById(R.id.progress_bar);
        //get license key label
        licenseKeyLabel = findViewById(R.id.license_key_label);

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get the entered text from the user
                String licenseKey = editText.getText().toString();

                //check if the key is already activated/check validity
                checkValidityOfTheLicense(licenseKey);

            }
        });
    }

    /**
     * Returns at once, and each call starts a new thread, so repeated clicks run independent
     * checks side by side.
     */
    public void checkValidityOfTheLicense(String licenseKey){


        // Sent as HTTP Basic credentials on both the lookup and the activate request.
        String userName = "YOUR_CONSUMER_KEY";
        String password = "YOUR_CONSUMER_SECRET";
        // Both endpoint paths are appended to this base address, so a trailing slash in it would
        // produce a double slash in the URL.
        String licenseServer = new ApplicationSettings(getApplicationContext()).getLicenseServer();
        // Create a new thread to perform the network request
        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //to set progress bar visible
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorMessage.setText("");
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                URL url = null;
                try {
                    // Uri.encode percent-escapes characters such as spaces and slashes so the key
                    // stays one path segment, for example "AB CD" becomes "AB%20CD".
                    String encodedLicenseKey = Uri.encode(licenseKey);
                    // url is the activate endpoint, used only after the check passes; url1 is the
                    // lookup that runs first.
                    url = new URL(licenseServer + "/wp-json/dlm/v1/licenses/activate/" + encodedLicenseKey);
                    System.out.println("URL: " + url.toString());
                    URL url1 = new URL(licenseServer + "/wp-json/dlm/v1/licenses/" + encodedLicenseKey);

                    try {
                        HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
                        connection.setRequestMethod("GET");

                        String credentials = userName + ":" + password;
                        Charset charset = StandardCharsets.UTF_8;
                        byte[] binaryData = credentials.getBytes(charset);
                        // The credentials are encoded as HTTP Basic expects, for example
                        // "user:pass" becomes "dXNlcjpwYXNz".
                        String encodeToString = Base64.getEncoder().encodeToString(binaryData);

                        connection.setRequestProperty("Authorization", "Basic " + encodeToString);

                        // getResponseCode sends the request; any code other than 200 is shown to
                        // the user together with that code.
                        int statusCode = connection.getResponseCode();
                        System.out.println("Status code: " + statusCode);
                        //if the request is successful
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            // Response lines are joined without separators, which JSON parsing
                            // tolerates.
                            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String inputLine;
                            StringBuilder responseContent = new StringBuilder();

                            while ((inputLine = in.readLine()) != null) {
                                responseContent.append(inputLine);
                            }
                            in.close();
                            connection.disconnect();

                            try {
                                System.out.println("response: " + responseContent);
                                JSONObject jsonObject = new JSONObject(String.valueOf(responseContent));
                                JSONObject object = (JSONObject) jsonObject.get("data");

                                // The key's record sits under data; activations_limit is read as a
                                // string so that a JSON null shows up as the text "null".
                                int timesActivated = Integer.parseInt(object.get("times_activated").toString());
                                int activationsLimit = 1;
                                String activation_limit = object.get("activations_limit").toString();
                                System.out.println("Activation limit: " + activation_limit);
                                // A null limit counts as 1, so times_activated 1 with a null limit
                                // is refused, while 0 goes on to activation.
                                if(!(activation_limit.equals("null"))){
                                    activationsLimit = Integer.parseInt(object.get("activations_limit").toString());

                                }
                                //display error message
                                if (timesActivated == activationsLimit) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //to set progress bar invisible
                                            progressBar.setVisibility(View.INVISIBLE);
                                            //display the error
                                            errorMessage.setText(error);
                                        }
                                    });

                                    //otherwise activate the license key

                                } else {
                                    // The second request reuses the Basic credentials encoded for
                                    // the lookup.
                                    HttpURLConnection connection1 = (HttpURLConnection) url.openConnection();
                                    connection1.setRequestMethod("GET");
                                    connection1.setRequestProperty("Authorization", "Basic " + encodeToString);
                                    int statusCode1 = connection1.getResponseCode();
                                    if (statusCode1 == HttpURLConnection.HTTP_OK) {
                                        BufferedReader in1 = new BufferedReader(new InputStreamReader(connection1.getInputStream()));
                                        String inputLine1;
                                        StringBuilder responseContent1 = new StringBuilder();

                                        while ((inputLine1 = in1.readLine()) != null) {
                                            responseContent1.append(inputLine1);
                                        }
                                        in1.close();
                                        connection1.disconnect();
                                        responseContent = responseContent1;

                                        try {

                                            // The activate response is parsed only to confirm it
                                            // holds a data object; a JSONException leaves the
                                            // settings and state unchanged.
                                            JSONObject jsonObject1 = new JSONObject(String.valueOf(responseContent));
                                            JSONObject object1 = (JSONObject) jsonObject1.get("data");
                                            // The activated flag and key are both set before
                                            // writeNewSettings is called.
                                            ApplicationSettings applicationSettings = new ApplicationSettings(getApplicationContext());
                                            applicationSettings.setActivatedState(true);
                                            applicationSettings.setLicenseKey(licenseKey);
                                            applicationSettings.writeNewSettings();
                                            // Result code 105 carrying state 1 tells the caller
                                            // that the key was activated.
                                            state = 1;
                                            intent.putExtra("state", state);
                                            setResult(105, intent);
                                            finish();

                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }

                                    } else{
                                        int finalStatusCode = statusCode1;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //to set the progress bar invisible
                                                progressBar.setVisibility(View.INVISIBLE);
                                                errorMessage.setText("Error occurred. Status code: " + finalStatusCode);
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                // A lookup response without the expected fields is only logged,
                                // and no message is shown to the user.
                                e.printStackTrace();

                            }

                        } else {
                            int finalStatusCode = statusCode;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //to set the progress bar invisible
                                    progressBar.setVisibility(View.INVISIBLE);
                                    errorMessage.setText("Error occurred. Status code: " + finalStatusCode);
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
        });
        networkThread.start();
    }


    /**
     * get the language that was selected
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 102 is the code this screen expects from LanguageSelector; any other result, such as
        // RESULT_CANCELED after back, leaves the labels in their default text.
        if(resultCode == 102){
            if(data != null){
                Bundle bundle = data.getExtras();
                String language = (String)bundle.get("Language");
                System.out.println(language);
                // A language outside the five listed leaves the label and hint unchanged.
                if(language != null){
                    //set text depending on the language
                    if(language.equals("French")){
                        //set the label
                        licenseKeyLabel.setText(R.string.license_key_french);
                        //set the hint
                        editText.setHint(R.string.license_key_french);
                    }else if(language.equals("Spanish")){
                        //set the label
                        licenseKeyLabel.setText(R.string.license_key_spanish);
                        //set the hint
                        editText.setHint(R.string.license_key_spanish);
                    }else if(language.equals("English")){
                        //set the label
                        licenseKeyLabel.setText(R.string.license_key_english);
                        //set the hint
                        editText.setHint(R.string.license_key_english);
                    }else if(language.equals("Italian")){
                        //set the label
                        licenseKeyLabel.setText(R.string.license_key_italian);
                        //set the hint
                        editText.setHint(R.string.license_key_italian);
                    }else if(language.equals("German")) {
                        //set the label
                        licenseKeyLabel.setText(R.string.license_key_german);
                        //set the hint
                        editText.setHint(R.string.license_key_german);
                    }
                }else{
                    // Result 102 without a Language extra closes this screen and returns the
                    // current state to its caller.
                    intent.putExtra("state", state);
                    setResult(105, intent);
                    finish();
                }
            }


        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        // Setting the result again here means the caller still receives state when the screen ends
        // without going through an explicit finish, and that state is 0 unless activation
        // succeeded.
        intent.putExtra("state", state);
        setResult(105, intent);
        super.onStop();
    }
}
