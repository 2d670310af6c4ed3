package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's DialogFragment: the framework's own DialogFragment.
 */
public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }
}
