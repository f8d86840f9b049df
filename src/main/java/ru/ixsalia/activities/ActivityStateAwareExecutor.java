/*
 * Runs submitted tasks inline on the caller's thread while active, and queues them while paused.
 * On resume the queue is drained in arrival order, so deferred work never runs while paused.
 */
package ru.ixsalia.activities;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

public class ActivityStateAwareExecutor implements Executor {

    private final Queue<Runnable> taskQueue = new LinkedList<>();
    private boolean paused;

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        // Polls until empty, so a task queued while an earlier one runs is also drained.
        while (true) {
            final Runnable nextRunnable = taskQueue.poll();
            if (nextRunnable == null) break;
            nextRunnable.run();
        }
    }

    @Override
    public void execute(Runnable runnable) {
        if (paused) {
            taskQueue.add(runnable);
        } else {
            runnable.run();
        }
    }
}
