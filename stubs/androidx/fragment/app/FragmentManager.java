package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's FragmentManager: the framework's own one behind it.
 */
public class FragmentManager {

    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
