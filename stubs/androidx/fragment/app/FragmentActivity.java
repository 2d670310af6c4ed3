package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment (an AAR, not served as a jar): a thin class over the framework's
 * own Activity.
 */
public class FragmentActivity extends Activity {
}
