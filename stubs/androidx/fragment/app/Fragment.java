package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's Fragment: the framework's own Fragment.
 */
public class Fragment extends android.app.Fragment {
}
