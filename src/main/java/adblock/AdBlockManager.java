package adblock;

import java.util.ArrayList;
import java.util.List;

/**
 * The block list: an activity whose class name contains one of these entries is closed.
 */
public class AdBlockManager {
    /**
     * Created on the first getInstance call. urls starts empty, and nothing in this class adds to
     * it.
     */
    private static AdBlockManager instance;
    public final List<String> urls = new ArrayList<>();

    public static AdBlockManager getInstance() {
        if (instance == null) {
            instance = new AdBlockManager();
        }
        return instance;
    }
}
