package com.gardario;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import loginservice.LoginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.List;

/**
 * The host's part: starts the login service stand-in with the sample accounts, launches the app as
 * Android's launcher does and, given -Daccount, -Dusername and -Dpassword, logs in with them.
 * mvn -q test -Dtest=RunApp -Daccount=Home -Dusername=alice -Dpassword=secret
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        HttpServer service = LoginService.start(Path.of("stubs/login/accounts.txt"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            InfaLoginActivity activity = InfaLoginActivityTest.launch(launcher);
            String account = System.getProperty("account");
            String username = System.getProperty("username");
            String password = System.getProperty("password");
            if (account == null || username == null || password == null) {
                System.out.println("The login form is shown.");
                return;
            }
            List<String> shown = InfaLoginActivityTest.login(activity, account, username, password);
            System.out.println("Message: " + shown.get(shown.size() - 1));
            String target = InfaLoginActivityTest.restartTarget(context);
            System.out.println("Restarts into: " + (target == null ? "nothing" : target));
        } finally {
            service.stop(0);
        }
    }
}
