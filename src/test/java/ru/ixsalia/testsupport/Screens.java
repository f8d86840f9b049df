package ru.ixsalia.testsupport;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's screens for a test and closes them after it (pause, stop, destroy), so that
 * their polls and timers stop before the next test starts its own server:
 * {@code @Rule public final Screens screens = new Screens();}
 */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> open = new ArrayList<>();

    /** Builds the screen from the intent (null: none) and brings it to the resumed state. */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** Makes the open screen anew, as a rotation does, and returns the new activity. */
    public <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = controller(activity);
        controller.recreate();
        return controller.get();
    }

    /** Closes the open screen (pause, stop, destroy), as leaving it does. */
    public void close(Activity activity) {
        ActivityController<?> controller = controller(activity);
        open.remove(controller);
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) open.stream().filter(c -> c.get() == activity).findFirst().orElseThrow();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : open) {
            controller.pause().stop().destroy();
        }
    }
}
