// Stand-in for the mod loader's update hook: it only logs the call.
package hm.mod.update;

import android.app.Activity;
import android.util.Log;

public class up {
    public static void process(Activity activity) {
        Log.i("ModLoader", "up.process " + activity);
    }
}
