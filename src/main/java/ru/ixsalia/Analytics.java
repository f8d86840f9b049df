/*
 * Reports named analytics events by writing them, with optional arguments, to the debug log
 * through Timber.
 */
package ru.ixsalia;

import java.util.Collections;
import java.util.Map;

import timber.log.Timber;

public class Analytics {

    public static void reportEvent(String name) {
        // Passes an empty map so every event is logged with an arguments part.
        reportEvent(name, Collections.emptyMap());
    }

    public static void reportEvent(String name, Map<String, Object> args) {
        Timber.d("Reporting event: %s %s", name, args);
    }
}
