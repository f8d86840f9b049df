package ru.ixsalia.testsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.subscriptions.BooleanSubscription;

/**
 * Takes the place of Schedulers.computation() in a test, so that the screens' 10 s polling
 * periods pass when the test says: work without a delay runs at once on Schedulers.io(); delayed
 * work waits until {@link #elapse()}. {@link #install()} in @Before, {@link #uninstall()} in @After.
 */
public final class HeldDelays extends Scheduler {
    private record Held(long millis, Runnable work) {
    }

    private final List<Held> held = new ArrayList<>();

    public static HeldDelays install() {
        HeldDelays delays = new HeldDelays();
        RxJavaHooks.setOnComputationScheduler(scheduler -> delays);
        return delays;
    }

    public static void uninstall() {
        RxJavaHooks.setOnComputationScheduler(null);
    }

    /** Runs the delayed work held so far, as if its time had come. */
    public void elapse() {
        List<Held> due;
        synchronized (held) {
            due = new ArrayList<>(held);
            held.clear();
        }
        due.forEach(work -> work.work().run());
    }

    /** Whether work with this delay waits (e.g. a screen's next poll). */
    public boolean holding(long delay, TimeUnit unit) {
        synchronized (held) {
            return held.stream().anyMatch(work -> work.millis() == unit.toMillis(delay));
        }
    }

    @Override
    public Worker createWorker() {
        Worker io = Schedulers.io().createWorker();
        return new Worker() {
            @Override
            public Subscription schedule(Action0 action) {
                return io.schedule(action);
            }

            @Override
            public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
                if (delayTime <= 0) {
                    return io.schedule(action);
                }
                BooleanSubscription cancel = new BooleanSubscription();
                synchronized (held) {
                    held.add(new Held(unit.toMillis(delayTime), () -> {
                        if (!cancel.isUnsubscribed()) {
                            io.schedule(action);
                        }
                    }));
                }
                return cancel;
            }

            @Override
            public void unsubscribe() {
                io.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return io.isUnsubscribed();
            }
        };
    }
}
