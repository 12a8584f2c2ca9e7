/*
 * Shows a login form for an account name, username and password, passes the entered details to
 * InfaValidateLoginTask, and on success stores an EPG source and a playlist through InfaDBHelper
 * before restarting into MainActivity. onCreate sends the user straight to MainActivity once a
 * stored "inited" flag is set, unless the launching intent carries addAccount set to true. The
 * task reports back through the LoginTaskResponse callbacks. These move to the UI thread, choose
 * the XC or M3U save path by account type, and then either set the flag and restart the process or
 * re-enable the form. Scale animations drive the message banner, the form and the account list,
 * and each one switches the view's visibility when it starts or ends.
 */
package com.gardario;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mel.tvplayer.tv.ui.MainActivity;

/**
 * The activity is the focus listener, the click listener and the login-result receiver all at
 * once, so every view and the validation task call back into this one instance.
 */
public class InfaLoginActivity extends Activity implements View.OnFocusChangeListener, View.OnClickListener, LoginTaskResponse {
    InfaDBHelper dbHelper;
    LinearLayout multiAccountContainer, loginFormContainer;
    ArrayList<InfaMUDBHelper.UserModel> userModelArrayList;

    /**
     * Name of the preference file shared by setInfaInit, getInfaInit and jump.
     */
    public static String INFA_LOGIN_PREF = "infaLoginPref";
    public static String PK_USERNAME = "LU.USERNAME";
    public static String PK_STATUS = "LU.ACCOUNT.STATUS";
    public static String PK_EXPIRY = "LU.EXPIRY.DATE";
    public static String PK_IS_TRIAL = "LU.IS.TRIAL";
    public static String PK_ACTIVE_CONNECTIONS = "LU.ACTIVE.CONNECTIONS";
    public static String PK_CREATED_AT = "LU.CREATED.AT";
    public static String PK_MAX_CONNECTIONS = "LU.MAX.CONNECTIONS";
    public static String PK_PLAYLIST_ID = "LU.PLAYLIST.ID";

    /**
     * It is never reassigned in this class, so it stays true. That hides the multi-account list in
     * onCreate and makes onBackPressed always use the default back behaviour.
     */
    private static boolean IS_SINGLE_APP = true;

    EditText et_username, et_password, etAccountName;
    Button btn_login, btnAddAccount;
    FrameLayout messageContainer;
    TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this redirects, finish and startActivity only queue work, so the rest of onCreate
        // still runs and builds the form on this instance.
        if(getInfaInit() && ! getIntent().getBooleanExtra("addAccount", false)){
            Intent i = new Intent(this, MainActivity.class);
            this.finish();
            startActivity(i);
        }
        dbHelper = new InfaDBHelper(getApplicationContext());
        Resources res = getResources();
        // The layout is looked up by resource name at runtime, so a layout named
        // activity_infa_routing must exist in this package's resources.
        int login_id = res.getIdentifier("activity_infa_routing", "layout", getPackageName());
        View layout = getLayoutInflater().inflate(login_id, null);
        setContentView(layout);

        // Views are found by the tag strings set in the layout, so these tags must match it
        // exactly. findViewWithTag returns null for a missing tag, and the listener calls below
        // would then throw.
        et_username = layout.findViewWithTag("1");
        et_password = layout.findViewWithTag("2");
        btn_login = layout.findViewWithTag("3");
        btnAddAccount = layout.findViewWithTag("btn_add_account");

        multiAccountContainer = layout.findViewWithTag("multi_account_container");
        loginFormContainer = layout.findViewWithTag("login_form_container");

        messageContainer = layout.findViewWithTag("4");
        messageText = layout.findViewWithTag("5");
        etAccountName = layout.findViewWithTag("etAccountName");

        // Focus scaling is wired up only on devices without a touchscreen, where focus moves
        // between fields. A focused view grows from 0.9 to 1 and shrinks back when focus leaves.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            et_username.setOnFocusChangeListener(this);
            et_password.setOnFocusChangeListener(this);
            etAccountName.setOnFocusChangeListener(this);
            btn_login.setOnFocusChangeListener(this);
            et_username.clearFocus();

        }
        btn_login.setOnClickListener(this);
        btnAddAccount.setOnClickListener(this);

        if(IS_SINGLE_APP){
            multiAccountContainer.setVisibility(View.GONE);
            loginFormContainer.setVisibility(View.VISIBLE);
        }

    }


    /**
     * commit writes synchronously, so the flag is stored before jump kills the process. The next
     * launch then reads true and skips this screen.
     */
    private void setInfaInit(){
        getSharedPreferences(INFA_LOGIN_PREF, MODE_PRIVATE).edit()
                .putBoolean("inited", true).commit();
    }
    /**
     * Defaults to false, so the form is shown until a save has succeeded at least once.
     */
    private boolean getInfaInit(){
        return getSharedPreferences(INFA_LOGIN_PREF, MODE_PRIVATE)
                .getBoolean("inited", false);
    }

    // Restarts the app into MainActivity shortly after killing the current process
    private void jump() {
        // This flag is also committed synchronously, because the process is killed a few lines
        // below.
        getSharedPreferences(INFA_LOGIN_PREF, MODE_PRIVATE).edit()
                .putBoolean("infa_guide_update", true).commit();
        Intent mStartActivity = new Intent(this, MainActivity.class);

        // Request code for the PendingIntent. FLAG_CANCEL_CURRENT cancels any earlier pending
        // intent with the same code, so only this restart stays scheduled.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity,  PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent); //Here 100 is the time in miliseconds


        // Killing this process ends the activity and all in-memory state. The alarm is held by the
        // system and relaunches MainActivity about 100 ms later in a new process, which reads the
        // freshly saved rows and preferences.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Text is cleared only when enabling. That way onClick can still read the fields right after
     * disabling them, and re-enabling always gives an empty form. Focus leaves the login button in
     * both cases.
     */
    void toggleInputFields(boolean isEnabled) {
        if(isEnabled) {
            et_username.setText("");
            et_password.setText("");
            etAccountName.setText("");
        }
        et_username.setEnabled(isEnabled);
        et_password.setEnabled(isEnabled);
        etAccountName.setEnabled(isEnabled);
        btn_login.setEnabled(isEnabled);
        btn_login.clearFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Inputs are disabled first so a second press cannot start another validation. They are
        // re-enabled only by the empty-field branch, by onLoginFailed, or by a failed save.
        if (v == btn_login) {
            // Disable Inputs while processing
            toggleInputFields(false);
            String un = et_username.getText().toString();
            String pw = et_password.getText().toString();
            String accountName = etAccountName.getText().toString();
            // All three fields must be non-empty. Nothing is trimmed, so a field holding only
            // spaces counts as filled.
            if (!un.isEmpty() && !pw.isEmpty() && !accountName.isEmpty()) {
                InfaMUDBHelper.UserModel user = new InfaMUDBHelper.UserModel();

                user.setAccountName(accountName);
                user.setUsername(un);
                user.setPassword(pw);
                showMessage(MESSAGE_TYPE_NORMAL, "Validating login details. Please wait...");
                // The activity is passed both as the context and as the LoginTaskResponse that
                // receives onLoginSuccess or onLoginFailed.
                new InfaValidateLoginTask(this, this, user).execute();

            } else {
                showMessage(MESSAGE_TYPE_ERROR, "Please fill all fields.");
                hideMessageLater();
                // Enable Inputs again
                toggleInputFields(true);
            }


        } else if (v == btnAddAccount) {
            showLoginForm();

        }

    }

    /**
     * Swaps the account list for the form over 300 ms. The list shrinks to its centre and is set
     * GONE when the animation ends, while the form becomes VISIBLE as soon as it starts growing
     * from zero. Fill-after keeps each view at its final scale. toggleInputFields(true) runs
     * first, so the form appears empty and enabled.
     */
    private void showLoginForm(){
        int duration = 300;
        Animation scaleUp = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                loginFormContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scaleUp.setFillEnabled(true);
        scaleUp.setFillAfter(true);
        scaleUp.setDuration(duration);

        Animation scaleDown = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                multiAccountContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scaleDown.setFillEnabled(true);
        scaleDown.setFillAfter(true);
        scaleDown.setDuration(duration);

        toggleInputFields(true);
        multiAccountContainer.startAnimation(scaleDown);
        loginFormContainer.startAnimation(scaleUp);
    }

    @Override
    public void onBackPressed() {
        // Back closes the form and returns to the account list only in multi-account mode. With
        // IS_SINGLE_APP true, the default back handling always runs.
        if(loginFormContainer.getVisibility() == View.VISIBLE && ! IS_SINGLE_APP) {
            hideLoginForm();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The reverse of showLoginForm: the form shrinks and is set GONE at the end, and the list
     * becomes VISIBLE as it grows. The text is cleared here directly because
     * toggleInputFields(false) leaves text untouched.
     */
    private void hideLoginForm() {
        int duration = 300;

        etAccountName.setText("");
        et_username.setText("");
        et_password.setText("");
        toggleInputFields(false);

        Animation scaleUp = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                multiAccountContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scaleUp.setFillEnabled(true);
        scaleUp.setFillAfter(true);
        scaleUp.setDuration(duration);

        Animation scaleDown = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginFormContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scaleDown.setFillEnabled(true);
        scaleDown.setFillAfter(true);
        scaleDown.setDuration(duration);

        loginFormContainer.startAnimation(scaleDown);
        multiAccountContainer.startAnimation(scaleUp);
    }


    /**
     * Two seconds after the call, the banner shrinks toward its top edge (pivot Y 0) over 200 ms
     * and is set GONE afterwards. The next showMessage then finds it GONE and animates it back in.
     * Each call posts its own runnable, so several quick calls each schedule their own hide.
     */
    private void hideMessageLater() {
        messageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
                anim.setFillAfter(true);
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        messageContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                messageContainer.startAnimation(anim);

            }
        }, 2000);
    }

    private static final int MESSAGE_TYPE_NORMAL = 0;
    private static final int MESSAGE_TYPE_ERROR = 1;
    private static final int MESSAGE_TYPE_SUCCESS = 2;

    /**
     * Sets the banner colour by message type; any other type value keeps the previous background.
     * The text is applied through post on the text view. The grow-in animation runs only when the
     * banner is GONE, so a message shown while the banner is visible only replaces the text and
     * colour.
     */
    private void showMessage(int messageType, final String message) {
        switch (messageType) {
            case MESSAGE_TYPE_NORMAL:
                messageContainer.setBackgroundColor(Color.parseColor("#d7615701"));
                break;
            case MESSAGE_TYPE_ERROR:
                messageContainer.setBackgroundColor(Color.parseColor("#d7690615"));
                break;
            case MESSAGE_TYPE_SUCCESS:
                messageContainer.setBackgroundColor(Color.parseColor("#d7037002"));
                break;
        }
        messageText.post(new Runnable() {
            @Override
            public void run() {
                messageText.setText(message);
            }
        });

        if (messageContainer.getVisibility() == View.GONE) {
            Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    messageContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim.setFillAfter(true);
            anim.setDuration(300);
            messageContainer.startAnimation(anim);
        }

    }

    /**
     * Gaining focus animates from 0.9 to full size and losing it animates back to 0.9, so only the
     * focused view is drawn at full scale.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            scaleView(v, 0.9f, 1f);
        } else {
            scaleView(v, 1f, 0.9f);
        }
    }

    /**
     * Scales around the view's centre over 300 ms. Because of fill-after the view keeps endScale;
     * for example, it stays at 0.9 after losing focus until a later focus gain animates it from
     * 0.9 to 1.
     */
    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(300);
        v.startAnimation(anim);
    }



    @Override
    public void onLoginSuccess(final InfaMUDBHelper.UserModel userModel) {
        // The work is wrapped in runOnUiThread because showMessage and the save paths touch views.
        // An accountType of "xc" in any letter case takes the path that builds URLs from the
        // server address; any other value uses the M3U URLs on the model.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showMessage(MESSAGE_TYPE_SUCCESS, "Login Success!");
                if(userModel.accountType.equalsIgnoreCase("xc")) {
                    setXCUser(userModel);
                } else {
                    setM3uUser(userModel);
                }
            }
        });
    }

    /**
     * Builds both URLs from the server base URL. For base B, user u and password p, this gives EPG
     * "B/xmltv.php?username=u&password=p" and playlist
     * "B/get.php?username=u&password=p&type=m3u_plus&output=ts", with u and p URL-encoded.
     */
    private void setXCUser(InfaMUDBHelper.UserModel userModel) {
        // The EPG row is saved first so that its id can be linked to the playlist as
        // main_tvg_source_id.
        ContentValues values = new ContentValues();
        values.put("name", userModel.accountName + ".epg");
        values.put("url", userModel.url + "/xmltv.php?username=" + Uri.encode(userModel.username) + "&password=" + Uri.encode(userModel.password));
        values.put("time_offset", 0);
        int newEpgId = dbHelper.setEpg(values);

        // The count is taken before the new playlist is inserted. With no existing playlists, a
        // count of 0 gives use_default_as_main_tvg_source 1; with one or more it gives 0.
        int playlistCount = dbHelper.getPlaylistCount();
        values.clear();

        values.put("name", userModel.accountName);
        values.put("url", userModel.url + "/get.php?username=" + Uri.encode(userModel.username) + "&password=" + Uri.encode(userModel.password) + "&type=m3u_plus&output=ts");
        values.put("is_vod", 0);
        values.put("is_enabled", 1);
        values.put("auto_update", 1);
        values.put("include_vod", 1);
        values.put("is_expanded", 1);
        values.put("channel_count", 0);
        values.put("tvg_urls", "");
        values.put("tvg_shift", 0);
        values.put("is_visible_in_all_channels",1);
        values.put("is_visible_in_all_favorites",1);
        values.put("logos_priority",1);
        values.put("prev_groups_sorting", 1);
        values.put("groups_sorting", 1);
        // When setEpg returns zero or a negative id, main_tvg_source_id is simply left out of the
        // playlist row.
        if (newEpgId > 0) {
            values.put("main_tvg_source_id", newEpgId);
        }
        values.put("use_default_as_main_tvg_source", (playlistCount > 0) ? 0 : 1);
        values.put("use_default_as_additional_tvg_source", 0);
        int newPlaylistId = dbHelper.setPlaylist(values);
        // A negative playlist id means the save failed, so the error is shown and the form is
        // cleared and re-enabled. Otherwise the init flag is stored and the process restarts into
        // MainActivity.
        if (newPlaylistId < 0) {
            showMessage(MESSAGE_TYPE_ERROR, "Unknown Error While Saving Account!");
            hideMessageLater();
            toggleInputFields(true);
        } else {
            setInfaInit();
            jump();
        }
    }

    /**
     * Does the same two inserts with the same playlist settings as setXCUser. The only difference
     * is that the EPG and playlist URLs are taken as given from m3uEpgUrl and m3uUrl, not built
     * from a server URL and credentials.
     */
    private void setM3uUser(InfaMUDBHelper.UserModel userModel) {
        ContentValues values = new ContentValues();
        values.put("name", userModel.accountName + ".epg");
        values.put("url", userModel.m3uEpgUrl);
        values.put("time_offset", 0);
        int newEpgId = dbHelper.setEpg(values);

        int playlistCount = dbHelper.getPlaylistCount();
        values.clear();

        values.put("name", userModel.accountName);
        values.put("url", userModel.m3uUrl);
        values.put("is_vod", 0);
        values.put("is_enabled", 1);
        values.put("auto_update", 1);
        values.put("include_vod", 1);
        values.put("is_expanded", 1);
        values.put("channel_count", 0);
        values.put("tvg_urls", "");
        values.put("tvg_shift", 0);
        values.put("is_visible_in_all_channels",1);
        values.put("is_visible_in_all_favorites",1);
        values.put("logos_priority",1);
        values.put("prev_groups_sorting", 1);
        values.put("groups_sorting", 1);
        if (newEpgId > 0) {
            values.put("main_tvg_source_id", newEpgId);
        }
        values.put("use_default_as_main_tvg_source", (playlistCount > 0) ? 0 : 1);
        values.put("use_default_as_additional_tvg_source", 0);
        int newPlaylistId = dbHelper.setPlaylist(values);
        if (newPlaylistId < 0) {
            showMessage(MESSAGE_TYPE_ERROR, "Unknown Error While Saving Account!");
            hideMessageLater();
            toggleInputFields(true);
        } else {
            setInfaInit();
            jump();
        }
    }

    @Override
    public void onLoginFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showMessage(MESSAGE_TYPE_ERROR, "Login Failed! : " + message);
                hideMessageLater();

                // Enable Inputs again
                toggleInputFields(true);
            }
        });
    }
}
