/*
 * Stand-in for the support library's Fragment, only so that Glide's with(...) overloads resolve
 * when the app compiles; the app makes none and Glide's framework path never uses one.
 */
package android.support.v4.app;

public class Fragment {
}
