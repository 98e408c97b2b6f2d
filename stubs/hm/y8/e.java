// Stand-in for the mod loader's start hook: it only logs the call.
package hm.y8;

import android.app.Activity;
import android.util.Log;

public class e {
    public static void a(Activity activity) {
        Log.i("ModLoader", "e.a " + activity);
    }
}
