package androidx.fragment.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for androidx.fragment (an AAR, not served as a jar): a thin class over the framework's
 * own Activity. Like androidx's result registry, it hands each permission answer to the party that
 * asked.
 */
public class FragmentActivity extends Activity {

    private final Map<Integer, Consumer<int[]>> permissionRequests = new HashMap<>();
    private int nextRequestCode = 0x100;

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    /**
     * Asks the system for the permissions; onResult gets the grant results.
     */
    public void requestPermissions(String[] permissions, Consumer<int[]> onResult) {
        int requestCode = nextRequestCode++;
        permissionRequests.put(requestCode, onResult);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Consumer<int[]> onResult = permissionRequests.remove(requestCode);
        if (onResult != null) {
            onResult.accept(grantResults);
        }
    }
}
