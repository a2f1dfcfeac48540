// Stand-in for the Flutter embedding's FlutterFragmentActivity (and the androidx fragment manager
// it inherits). On create it adds a FlutterFragment under the tag "flutter_fragment", builds a
// FlutterEngine and calls configureFlutterEngine; on destroy it calls cleanUpFlutterEngine and
// destroys the engine. No Flutter UI is drawn.
package embedding;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;

import engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    /** The part of androidx's FragmentManager the app uses: fragments by tag. */
    public static final class FragmentManager {
        final HashMap<String, Object> fragments = new HashMap<>();

        public Object findFragmentByTag(String tag) {
            return fragments.get(tag);
        }
    }

    public FlutterFragment flutterFragment;
    private final FragmentManager fragmentManager = new FragmentManager();
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterFragment fragment = new FlutterFragment();
        fragmentManager.fragments.put("flutter_fragment", fragment);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        flutterFragment = fragment;
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
