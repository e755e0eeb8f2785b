/*
 * Stand-in for the support library's ActionBarActivity (appcompat isn't served here): a plain
 * platform Activity, whose action bar comes from the platform theme set in the manifest.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * No getSupportActionBar here, unlike appcompat's class.
 */
public class ActionBarActivity extends Activity {
}
