package androidx.multidex;

import android.content.Context;

/**
 * Stand-in for androidx.multidex (an AAR, not served as a jar). The JVM that runs this build has
 * no dex files, so there is nothing to install.
 */
public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
