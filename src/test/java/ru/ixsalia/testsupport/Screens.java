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

    @Override
    protected void after() {
        for (ActivityController<?> controller : open) {
            controller.pause().stop().destroy();
        }
    }
}
