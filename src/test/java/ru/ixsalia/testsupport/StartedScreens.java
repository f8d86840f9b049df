package ru.ixsalia.testsupport;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts screens for a test ({@code @Rule public final StartedScreens screens = new StartedScreens();})
 * and pauses them when it ends, so that their polling (the connection echo, the map's timer) does
 * not go on into later tests.
 */
public class StartedScreens extends ExternalResource {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Creates, starts and resumes the screen with this intent (null: a plain one). */
    public <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : controllers) {
            controller.pause();
        }
    }
}
