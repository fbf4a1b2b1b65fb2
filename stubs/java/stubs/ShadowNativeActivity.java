package stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for NativeActivity's native glue (the looper, input queue and surface hand-over to the engine),
 * which Robolectric does not provide: onCreate sets a plain content view, as NativeActivity sets its
 * NativeContentView (so that the window's action bar is made before the window is shown), then runs
 * Activity.onCreate only. The engine itself is the stand-in
 * libAdeona (stubs/adeona), which the app loads and calls on its own. Registered in robolectric.properties.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        realActivity.setContentView(new View(realActivity));
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
