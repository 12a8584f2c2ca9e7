/*
 * Asks the login service whether a username and password are valid and fills in the account on
 * success. doInBackground builds a GET URL from the infa_login_url string resource with both
 * credentials URL-encoded, reads the whole response and parses it as JSON. Any exception from
 * building the URL through parsing goes to onLoginFailed with the exception's message. An answer
 * whose "auth" is not 1 goes to onLoginFailed with the service's "message". Otherwise the account
 * type and URLs are written into the caller's UserModel and passed to onLoginSuccess. Both
 * callbacks run on the background thread.
 */
package com.gardario;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the provider's login service (string resource infa_login_url) whether the username and
 * password are valid, and answers through LoginTaskResponse from the background thread.
 */
public class InfaValidateLoginTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final LoginTaskResponse response;
    private final InfaMUDBHelper.UserModel user;

    public InfaValidateLoginTask(Context context, LoginTaskResponse response, InfaMUDBHelper.UserModel user) {
        this.context = context;
        this.response = response;
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONObject answer;
        try {
            // Encoding keeps '&', '=' and '+' in a password from being read as query separators;
            // the test expects "p&ss=1+2" to arrive intact.
            URL url = new URL(context.getString(R.string.infa_login_url) + "?username=" + URLEncoder.encode(user.username, "UTF-8")
                    + "&password=" + URLEncoder.encode(user.password, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            StringBuilder body = new StringBuilder();
            // Lines are joined without separators, which does not change the JSON. The finally
            // block disconnects even when reading throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
            } finally {
                connection.disconnect();
            }
            answer = new JSONObject(body.toString());
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" rather than passing null.
            // With no service listening, the test expects "Connection refused" here.
            response.onLoginFailed(String.valueOf(e.getMessage()));
            return null;
        }
        // optInt gives 0 when "auth" is missing or not numeric, so such an answer counts as a
        // failed login.
        if (answer.optInt("auth") != 1) {
            response.onLoginFailed(answer.optString("message"));
            return null;
        }
        // optString gives "" for missing keys. An xc answer therefore leaves m3uUrl and m3uEpgUrl
        // empty, and an m3u answer leaves url empty.
        user.accountType = answer.optString("account_type");
        // An xc account answers its server's base url, an m3u account its playlist and EPG URLs.
        user.url = answer.optString("url");
        user.m3uUrl = answer.optString("m3u_url");
        user.m3uEpgUrl = answer.optString("epg_url");
        response.onLoginSuccess(user);
        return null;
    }
}
