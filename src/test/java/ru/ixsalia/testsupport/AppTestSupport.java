package ru.ixsalia.testsupport;

import static org.junit.Assert.fail;

import com.orhanobut.hawk.Hawk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ru.ixsalia.AppSettings;
import ru.ixsalia.commands.ConfirmSMSCodeRequest;
import ru.ixsalia.commands.CreateSessionRequest;
import ru.ixsalia.commands.GetSMSCodeRequest;
import ru.ixsalia.commands.LoginRequest;
import ru.ixsalia.commands.RegisterApplicationRequest;
import ru.ixsalia.commands.SessionAwareRequest;
import stubserver.StubServer;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Shared helpers for Robolectric tests of the app (PAUSED looper mode). */
public final class AppTestSupport {
    private static final long TIMEOUT_MILLIS = 20_000;

    private AppTestSupport() {
    }

    /**
     * Starts the test from empty stored data: Hawk (static, kept between tests) is built again
     * for this test's application and emptied, and the requests' login-scope cache is emptied.
     */
    public static void cleanAppState() {
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        Hawk.deleteAll();
        SessionAwareRequest.clearLoginScopeCache();
    }

    /**
     * Waits until the condition holds, running what is posted to the main looper meanwhile (the
     * app's requests run on Schedulers.io() and deliver on the main thread). Fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + TIMEOUT_MILLIS + " ms");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * From now until the returned release is run, the app's requests wait before they go out
     * (Schedulers.io() work is held), so that a test can act while they are in flight. StandInServer
     * ends the hold after the test in any case.
     */
    public static Runnable holdRequests() {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.from(held::add));
        return () -> {
            RxJavaHooks.setOnIOScheduler(null);
            held.forEach(request -> new Thread(request).start());
        };
    }

    /** Runs the observable as the app does (io, then main thread) and returns its first item. */
    public static <T> T await(Observable<T> observable) {
        AtomicReference<T> item = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        observable.first()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item::set, error::set);
        waitFor(() -> item.get() != null || error.get() != null);
        if (error.get() != null) {
            throw new AssertionError("the observable failed", error.get());
        }
        return item.get();
    }

    /**
     * Signs the app in as the client with this phone (10 digits) the way its screens do, through
     * its request classes: device registration and login, SMS code, client login, a session. The
     * stored account (user key "8" + phone) is then current and SMS-confirmed.
     */
    public static void signIn(StubServer server, String phone) {
        String key = "8" + phone;
        AppSettings.addListUserKey(key);
        AppSettings.setCurrentUserKey(key);
        AppSettings.setPhone(key);
        HashMap<String, Object> device = await(new RegisterApplicationRequest(
                params("SysId", "10002", "AppId", "test-device")).RegisterApplicationData());
        logIn(device.get("User"), device.get("Password"));
        await(new GetSMSCodeRequest(params("UserId", AppSettings.getUserId(), "Phone", key)).GetSMSCodeData());
        HashMap<String, Object> client = await(new ConfirmSMSCodeRequest(params("UserId", AppSettings.getUserId(),
                "Phone", key, "Code", server.smsCode(key))).ConfirmSMSCodeData());
        AppSettings.setCardTypeId(Long.parseLong(client.get("CardTypeId").toString()));
        AppSettings.setSMSConfirmed(true);
        logIn(client.get("User"), client.get("Password"));
        await(new CreateSessionRequest(params("UserId", AppSettings.getUserId())).CreateSessionData());
    }

    private static void logIn(Object user, Object password) {
        HashMap<String, Object> login = await(new LoginRequest(
                params("User", user, "Password", password, "CurrentTime", "2024-01-01T12:00:00+03:00")).getLoginData());
        login.put("User", user);
        login.put("Password", password);
        AppSettings.saveAsHashMap(login);
    }

    /** A request's input map from name, value pairs. */
    public static HashMap<String, Object> params(Object... namesAndValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }
}
