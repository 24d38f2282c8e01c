/*
 * Collects a username and password, sends them in a GET request to the login url, and passes a
 * reply that parses as a JSON array to AppListActivity before finishing. The fields are read only
 * when the button is tapped. Empty input stops at a toast, and an encoding failure is logged and
 * returns. The request runs off the main thread in an AsyncTask, and its result is handled back on
 * the main thread, where any reply that is not a JSON array ends in a non-cancelable alert.
 */
package com.belrator.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belrator.R;
import com.belrator.utils.FileUtil;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Logs in to the app's server. The account's apps come back as a JSON array, which AppListActivity
 * lists.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read only at tap time, so login gets whatever the fields hold when the
     * button is pressed.
     */
    private EditText _username;
    private EditText _password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        _username = findViewById(R.id.username);
        _password = findViewById(R.id.password);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(_username.getText().toString(), _password.getText().toString());
            }
        });
    }

    private void login(String username, String password) {
        // If either field is empty, only the toast shows and no request is made; whitespace counts
        // as input, so a single space gets through.
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "Enter your username and password.", Toast.LENGTH_SHORT).show();
            return;
        }

        String url;
        try {
            // Both values are URL-encoded so characters such as & or = cannot split the query; for
            // example "a&b" is sent as "a%26b".
            url = getString(R.string.login_url) + "?username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (Exception e) {
            Log.e("GM", "Exception " + e.getMessage());
            return;
        }

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                return FileUtil.getRemoteFile(urls[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                JSONArray apps = null;
                try {
                    // Any reply that does not parse as a JSON array lands in the catch, which
                    // leaves apps null and leads to the alert below.
                    apps = new JSONArray(result);
                } catch (Exception e) {
                    Log.e("GM", "Login Exception " + e.getMessage());
                }

                if (apps != null) {
                    Intent appListIntent = new Intent(LoginActivity.this, AppListActivity.class);
                    // The array goes across as its JSON text under the "apps" extra.
                    appListIntent.putExtra("apps", apps.toString());
                    startActivity(appListIntent);
                    // Finishing removes the login screen, so it is no longer in the back stack
                    // under the app list; LoginTest checks isFinishing here.
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage("Unable to log in, check your username and password.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // The OK button only dismisses the alert; the fields keep their
                                // text for another try.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }.execute(url);
    }
}
