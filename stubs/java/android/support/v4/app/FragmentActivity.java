/*
 * Stand-in for the support library's FragmentActivity, only so that Glide's with(...) overloads
 * resolve when the app compiles; the app's activities are not ones, so Glide takes its framework
 * path.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
