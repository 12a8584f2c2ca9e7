/*
 * Robolectric tests that drive InfaLoginActivity through its public fields. Each test types into
 * the form, clicks Login, waits for the login task and idles the main looper. It then checks the
 * messages shown, the rows in the player database, the "inited" preference and the restart alarm.
 * Tests that need a successful answer start LoginService from the accounts file, and stopService
 * shuts it after each test. The static helpers launch, login and restartTarget are also used by
 * RunApp.
 */
package com.gardario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import loginservice.LoginService;
import mel.tvplayer.tv.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InfaLoginActivityTest {
    /**
     * First message of every login that passes the empty-field check and reaches the task.
     */
    static final String VALIDATING = "Validating login details. Please wait...";
    /**
     * Base URL the expected saved URLs are built from. It is only compared as text; no test
     * connects to it.
     */
    static final String BASE = "http://127.0.0.1:8096";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer service;

    /**
     * Frees the service's fixed port so the next test can bind it again. service stays null in
     * tests that never start it.
     */
    @After
    public void stopService() {
        if (service != null) {
            service.stop(0);
        }
    }

    private void startService() throws Exception {
        service = LoginService.start(Path.of("stubs/login/accounts.txt"));
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and
     * listeners exist on return.
     */
    static InfaLoginActivity launch(Intent intent) {
        return Robolectric.buildActivity(InfaLoginActivity.class, intent).setup().get();
    }

    /** Types the three fields, presses Login and waits for the task; returns the messages shown. */
    static List<String> login(InfaLoginActivity activity, String account, String username, String password)
            throws InterruptedException {
        // Only text set after the watcher is added is recorded, so anything the activity showed
        // before the click is not in the list.
        List<String> shown = new ArrayList<>();
        activity.messageText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        activity.etAccountName.setText(account);
        activity.et_username.setText(username);
        activity.et_password.setText(password);
        activity.btn_login.performClick();
        // SERIAL_EXECUTOR runs one task at a time in submit order. This countDown therefore runs
        // only after any task the click queued there, the default for AsyncTask.execute, has
        // finished.
        CountDownLatch taskDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(taskDone::countDown);
        // Fails after 10 seconds instead of hanging if the task never ends.
        assertTrue(taskDone.await(10, TimeUnit.SECONDS));
        // Runs work posted to the main thread, such as UI updates from the task's callbacks,
        // before the messages are returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** The activity the app is set to restart into, or null. */
    static String restartTarget(Context context) {
        // Returns null when nothing is scheduled, which the failure tests use to mean no restart.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The alarm's PendingIntent keeps the Intent it was made with, and that Intent's component
        // names the activity to restart into.
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    /**
     * Returns empty values when no row has that id. A later getAsInteger then yields null, and the
     * (int) cast in the callers throws NullPointerException.
     */
    private ContentValues row(String table, int id) {
        try (Cursor cursor = new InfaDBHelper(context).getReadableDatabase()
                .rawQuery("SELECT * FROM " + table + " WHERE id = ?", new String[] {String.valueOf(id)})) {
            ContentValues values = new ContentValues();
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
            return values;
        }
    }

    /**
     * A missing preference reads as false, the same as a fresh install.
     */
    private boolean inited() {
        return context.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE)
                .getBoolean("inited", false);
    }

    /**
     * After a failure nothing may be stored or scheduled, and the form must be cleared and usable
     * for another try.
     */
    private void assertNothingSaved(InfaLoginActivity activity) {
        assertEquals(0, new InfaDBHelper(context).getPlaylistCount());
        assertFalse(inited());
        assertNull(restartTarget(context));
        for (EditText field : Arrays.asList(activity.etAccountName, activity.et_username, activity.et_password)) {
            assertEquals("", field.getText().toString());
            assertTrue(field.isEnabled());
        }
        assertTrue(activity.btn_login.isEnabled());
    }

    /**
     * Expects exactly two messages: VALIDATING, then the failure text built from what the task
     * passed to onLoginFailed.
     */
    private void assertLoginFails(String password, String reason) throws Exception {
        InfaLoginActivity activity = launch(new Intent());
        assertEquals(Arrays.asList(VALIDATING, "Login Failed! : " + reason), login(activity, "Home", "alice", password));
        assertNothingSaved(activity);
    }

    @Test
    public void firstLaunchShowsLoginForm() {
        // The manifest must make InfaLoginActivity the launcher entry, so the first screen is the
        // login form.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(InfaLoginActivity.class.getName(), launcher.getComponent().getClassName());

        InfaLoginActivity activity = launch(launcher);

        assertEquals(View.VISIBLE, activity.loginFormContainer.getVisibility());
        assertEquals(View.GONE, activity.multiAccountContainer.getVisibility());
        assertEquals(View.GONE, activity.messageContainer.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedAccountStartsPlayerUnlessAddingAccount() {
        // commit() writes synchronously, so the activity launched next already sees the flag.
        context.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("inited", true).commit();

        InfaLoginActivity skipped = launch(new Intent());
        assertTrue(skipped.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());

        // The addAccount extra overrides the saved flag and keeps the form open instead of
        // forwarding.
        InfaLoginActivity adding = launch(new Intent().putExtra("addAccount", true));
        assertFalse(adding.isFinishing());
        assertNull(shadowOf(adding).getNextStartedActivity());
        assertEquals(View.VISIBLE, adding.loginFormContainer.getVisibility());
    }

    @Test
    public void emptyFieldAsksToFillAllAndMessageHides() throws Exception {
        InfaLoginActivity activity = launch(new Intent());

        // An empty password gives only this message and no VALIDATING, so no request is made. No
        // service runs in this test anyway.
        assertEquals(Arrays.asList("Please fill all fields."), login(activity, "Home", "alice", ""));
        assertEquals(View.VISIBLE, activity.messageContainer.getVisibility());
        assertNothingSaved(activity);

        // Advances the main looper's clock 2.5 s. The message must be hidden by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.GONE, activity.messageContainer.getVisibility());
    }

    @Test
    public void addAccountShowsFormAndBackLeaves() {
        InfaLoginActivity activity = launch(new Intent());
        // Fills a field and disables the button first, so the test can see the add-account click
        // reset both.
        activity.et_username.setText("alice");
        activity.btn_login.setEnabled(false);

        activity.btnAddAccount.performClick();
        // Lets delayed main-thread work such as the form's show animation finish before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.loginFormContainer.getVisibility());
        assertEquals("", activity.et_username.getText().toString());
        assertTrue(activity.btn_login.isEnabled());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Starts the view's animation at time 0 and samples it at its full duration to get the final
     * transform. Its X scale is read from the matrix. It throws if the view has no animation.
     */
    private static float endScale(View view) {
        Transformation transformation = new Transformation();
        view.getAnimation().setStartTime(0);
        view.getAnimation().getTransformation(view.getAnimation().getDuration(), transformation);
        float[] matrix = new float[9];
        transformation.getMatrix().getValues(matrix);
        return matrix[Matrix.MSCALE_X];
    }

    @Test
    public void focusScalesFieldsOnlyWithoutTouchscreen() {
        // Without a touchscreen, the focused field ends at scale 1 and the field losing focus ends
        // at 0.9.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        InfaLoginActivity remote = launch(new Intent());
        assertTrue(remote.et_username.requestFocus());
        assertEquals(1f, endScale(remote.et_username), 0.001f);
        assertTrue(remote.et_password.requestFocus());
        assertEquals(0.9f, endScale(remote.et_username), 0.001f);
        assertEquals(1f, endScale(remote.et_password), 0.001f);

        // With a touchscreen, focus sets no animation at all.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        InfaLoginActivity touch = launch(new Intent());
        assertTrue(touch.et_username.requestFocus());
        assertNull(touch.et_username.getAnimation());
    }

    @Test
    public void xcLoginSavesAccountAndRestartsIntoPlayer() throws Exception {
        startService();
        InfaLoginActivity activity = launch(new Intent());

        assertEquals(Arrays.asList(VALIDATING, "Login Success!"), login(activity, "Home", "alice", "secret"));

        // An xc account becomes an EPG source named account + ".epg" pointing at xmltv.php, with
        // offset 0. It also becomes a playlist pointing at get.php with type=m3u_plus&output=ts.
        // Both carry the typed credentials.
        ContentValues epg = row("epg_sources", 1);
        assertEquals("Home.epg", epg.getAsString("name"));
        assertEquals(BASE + "/xmltv.php?username=alice&password=secret", epg.getAsString("url"));
        assertEquals(0, (int) epg.getAsInteger("time_offset"));
        ContentValues playlist = row("playlists", 1);
        assertEquals("Home", playlist.getAsString("name"));
        assertEquals(BASE + "/get.php?username=alice&password=secret&type=m3u_plus&output=ts",
                playlist.getAsString("url"));
        // The playlist links to the EPG row just inserted, id 1. Being the first account, it uses
        // the default source as main.
        assertEquals(1, (int) playlist.getAsInteger("main_tvg_source_id"));
        assertEquals(1, (int) playlist.getAsInteger("use_default_as_main_tvg_source"));
        assertTrue(inited());
        assertEquals(MainActivity.class.getName(), restartTarget(context));
        // ShadowProcess records the kill, so the test survives the restart path and can check it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // After saving, the flag makes the next launch forward straight to MainActivity.
        InfaLoginActivity next = launch(new Intent());
        assertTrue(next.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void m3uLoginSavesServiceUrlsAsGiven() throws Exception {
        startService();

        assertEquals(Arrays.asList(VALIDATING, "Login Success!"), login(launch(new Intent()), "Kids", "bob", "hunter2"));

        // An m3u account stores the playlist and EPG URLs exactly as the service answered, with no
        // credentials added.
        ContentValues epg = row("epg_sources", 1);
        assertEquals("Kids.epg", epg.getAsString("name"));
        assertEquals(BASE + "/bob.xml", epg.getAsString("url"));
        ContentValues playlist = row("playlists", 1);
        assertEquals("Kids", playlist.getAsString("name"));
        assertEquals(BASE + "/bob.m3u", playlist.getAsString("url"));
        assertEquals(1, (int) playlist.getAsInteger("main_tvg_source_id"));
        assertTrue(inited());
        assertEquals(MainActivity.class.getName(), restartTarget(context));
    }

    @Test
    public void secondAccountDoesNotUseDefaultAsMainSource() throws Exception {
        startService();
        login(launch(new Intent()), "Home", "alice", "secret");

        InfaLoginActivity adding = launch(new Intent().putExtra("addAccount", true));
        assertEquals(Arrays.asList(VALIDATING, "Login Success!"), login(adding, "Office", "alice", "secret"));

        // The second login adds rows with id 2. Its playlist points at EPG row 2 and, unlike the
        // first account, does not use the default as main source.
        ContentValues playlist = row("playlists", 2);
        assertEquals("Office", playlist.getAsString("name"));
        assertEquals(2, (int) playlist.getAsInteger("main_tvg_source_id"));
        assertEquals(0, (int) playlist.getAsInteger("use_default_as_main_tvg_source"));
    }

    @Test
    public void wrongPasswordFailsAndSavesNothing() throws Exception {
        startService();
        assertLoginFails("wrong", "Invalid username or password");
    }

    @Test
    public void credentialsAreUrlEncoded() throws Exception {
        Path accounts = Files.createTempFile("accounts", ".txt");
        // Accounts are split on whitespace, so '&', '=' and '+' stay inside the password field.
        Files.writeString(accounts, "carol p&ss=1+2 xc " + BASE + "\n");
        service = LoginService.start(accounts);

        assertEquals(Arrays.asList(VALIDATING, "Login Success!"), login(launch(new Intent()), "Home", "carol", "p&ss=1+2"));
        // Saved URLs carry the password percent-encoded: & becomes %26, = becomes %3D and +
        // becomes %2B.
        assertEquals(BASE + "/xmltv.php?username=carol&password=p%26ss%3D1%2B2", row("epg_sources", 1).getAsString("url"));
        assertEquals(BASE + "/get.php?username=carol&password=p%26ss%3D1%2B2&type=m3u_plus&output=ts",
                row("playlists", 1).getAsString("url"));
    }

    @Test
    public void unreachableServiceFailsWithReason() throws Exception {
        // No service is started, so opening the connection throws. Its message becomes the reason.
        assertLoginFails("secret", "Connection refused");
    }

    @Test
    public void unsavedPlaylistShowsErrorAndDoesNotRestart() throws Exception {
        // Pre-creates the database at version 1 with a playlists table that has only id and name.
        // Since the version matches the helper's, SQLiteOpenHelper calls neither onCreate nor
        // onUpgrade. The playlist insert then fails on columns the table lacks, and insert returns
        // -1.
        SQLiteDatabase playerDb = context.openOrCreateDatabase(InfaDBHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        playerDb.execSQL("CREATE TABLE epg_sources (id INTEGER PRIMARY KEY, name TEXT, url TEXT, time_offset INTEGER)");
        playerDb.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY, name TEXT)");
        playerDb.setVersion(1);
        playerDb.close();
        startService();

        // The save error comes after "Login Success!", so saving happens only once the service has
        // accepted the login.
        assertEquals(Arrays.asList(VALIDATING, "Login Success!", "Unknown Error While Saving Account!"),
                login(launch(new Intent()), "Home", "alice", "secret"));
        // A failed save must leave the flag unset and schedule no restart.
        assertFalse(inited());
        assertNull(restartTarget(context));
    }
}
