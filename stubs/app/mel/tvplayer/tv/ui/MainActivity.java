package mel.tvplayer.tv.ui;

import android.app.Activity;

/**
 * Stand-in for the TV player's main screen, which the login screen starts and restarts into. The
 * player itself is a whole host program and is not rebuilt here: this screen does nothing.
 */
public class MainActivity extends Activity {
}
