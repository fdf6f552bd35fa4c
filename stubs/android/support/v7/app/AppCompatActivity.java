/*
 * Stand-in for the support library's AppCompatActivity, which Maven Central does not serve: the
 * app's activities get everything they call from the framework's own Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
