/*
 * Stand-in for androidx.core (not served by the registries here): only the one member that the
 * managers call. It asks the context itself, as the real one does on current Android.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
