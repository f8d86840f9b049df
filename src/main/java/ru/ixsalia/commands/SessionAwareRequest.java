/*
 * Base for SOAP requests that need a valid user id and session id in their input map. sessionAware
 * runs a subclass's request and reads the "code" of its reply. On a re-login or session error it
 * logs in again or creates a new session, writes the new ids into the shared input map, and runs
 * the request once more. Subclasses may opt into a static LRU cache that keeps one successful
 * reply per class until the next re-login or clearLoginScopeCache.
 */
package ru.ixsalia.commands;

import android.util.Log;

import androidx.collection.LruCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import ru.ixsalia.AppSettings;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;

import timber.log.Timber;

/**
 * Базовый класс для запросов с авторизацией по Login/Session
 */
public abstract class SessionAwareRequest {

    public static final String KEY_RESPONSE_CODE = "code";
    /**
     * Holds up to 10 entries, keyed by getLoginScopeCacheKey and shared by all subclasses and
     * instances.
     */
    private static final LruCache<String, HashMap<String, Object>> LOGIN_SCOPE_CACHE = new LruCache<>(10);
    public static final String USER_NOT_FOUND = "4";
    public static final String SUCCESS = "1";
    public static final String RELOGIN = "5";
    public static final String SESSION_NOT_FOUND = "6";
    /**
     * Has the same value as USER_NOT_FOUND. Because isReLogin is checked first, code "4" takes the
     * re-login path.
     */
    public static final String SESSION_NOT_FOUND_4 = "4";
    public static final String SESSION_CLOSED = "7";
    public static final String PASSWORD_EXPIRED = "2";
    public static final String TAG = "SessionAwareRequest";
    /**
     * updateUserId and updateSessionId change this same map, so the retried request picks up the
     * new ids.
     */
    protected final HashMap<String, Object> input;

    public SessionAwareRequest(HashMap<String, Object> input) {
        this.input = input;
    }

    private void updateUserId() {
        input.put("UserId", AppSettings.getUserId());
    }

    private void updateSessionId() {
        input.put("SessionId", AppSettings.getSessionId());
    }

    /**
     * Defaults to the class name, so all instances of one subclass share a single cache entry.
     */
    protected String getLoginScopeCacheKey() {
        return getClass().getName();
    }

    /**
     * Off by default; subclasses override it to use the cache.
     */
    protected boolean isLoginScopeCacheable() {
        return false;
    }

    private boolean isReLogin(String code) {
        return USER_NOT_FOUND.equals(code) || RELOGIN.equals(code);
    }

    private boolean isReCreateSession(String code) {
        return SESSION_NOT_FOUND.equals(code)
                || SESSION_CLOSED.equals(code)
                || SESSION_NOT_FOUND_4.equals(code);
    }

    /**
     * Only a successful reply is cached, so a session error is asked again after the new session.
     * Errors are not cached.
     */
    private Observable<HashMap<String, Object>> executeRequestAndCache(Func0<Observable<HashMap<String, Object>>> request) {
        return request.call()
                .doOnNext(r -> {
                    // The code must be the String "1". A reply holding any other type or value is
                    // not stored.
                    if (SUCCESS.equals(r.get(KEY_RESPONSE_CODE))) {
                        LOGIN_SCOPE_CACHE.put(getLoginScopeCacheKey(), r);
                    }
                });
    }

    /**
     * Выполнение запроса с учетом авторизации
     *
     * @param request запрос
     * @return результат
     */
    protected Observable<HashMap<String, Object>> sessionAware(Func0<Observable<HashMap<String, Object>>> request) {
        return Observable.defer(() -> {
            // The retry happens only once, and its reply is emitted as-is even if it carries an
            // error code again. A missing code becomes "null" and the reply passes through
            // unchanged.
            return executeRequest(request)
                    .flatMap(r -> {
                        String code = String.valueOf(r.get(KEY_RESPONSE_CODE));
                        if (isReLogin(code)) {
                            Log.d(TAG, "ReLogin required for request " + SessionAwareRequest.this.getClass().getSimpleName());
                            // The order matters: log in first to refresh UserId, then create a new
                            // session for that user, then send the request again.
                            return reLogin()
                                    .flatMap(updatedUser -> {
                                        Log.d(TAG, "ReCreate session after re-login for request " + SessionAwareRequest.this.getClass().getSimpleName());
                                        return reCreateSession();
                                    })
                                    .flatMap(updatedSessionId -> executeRequest(request));
                        } else if (isReCreateSession(code)) {
                            Log.d(TAG, "ReCreate session required for request " + SessionAwareRequest.this.getClass().getSimpleName());
                            return reCreateSession()
                                    .flatMap(updatedSessionId -> executeRequest(request));
                        } else {
                            return Observable.just(r);
                        }
                    });
        });
    }

    private Observable<HashMap<String, Object>> executeRequest(Func0<Observable<HashMap<String, Object>>> request) {
        if (isLoginScopeCacheable()) {
            HashMap<String, Object> cachedValue = LOGIN_SCOPE_CACHE.get(getLoginScopeCacheKey());
            if (cachedValue == null) {
                Timber.d("LOGIN_SCOPE_CACHE: miss for %s", getLoginScopeCacheKey());
                return executeRequestAndCache(request);
            } else {
                Timber.d("LOGIN_SCOPE_CACHE:  hit for %s", getLoginScopeCacheKey());
                // Emits the stored map itself, so every hit hands out the same instance.
                return Observable.just(cachedValue);
            }
        } else {
            return request.call();
        }
    }

    private Observable<HashMap<String, Object>> reLogin() {

        return new LoginRequest(loginInputs())
                .getLoginData()
                .doOnNext(r -> {
                    // Clears every cached reply, since those replies belong to the previous login.
                    LOGIN_SCOPE_CACHE.evictAll();
                    AppSettings.saveAsHashMap(r);
                    updateUserId();
                });
    }

    private Observable<HashMap<String, Object>> reCreateSession() {

        return new CreateSessionRequest(createSessionInputs())
                .CreateSessionData()
                .doOnNext(new Action1<HashMap<String, Object>>() {
                    @Override
                    public void call(HashMap<String, Object> r) {
                        // Copies whatever AppSettings now holds as the session id; the reply r is
                        // not read.
                        updateSessionId();
                    }
                });
    }

    private HashMap<String, Object> loginInputs() {
        final HashMap<String, Object> input = new HashMap<>();
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String time = df.format(now);
        StringBuffer sb = new StringBuffer(time);
        // Z yields an offset such as "+0300". Inserting a colon before its last two digits gives
        // "+03:00".
        sb.insert(time.length() - 2, ":");

        input.clear();
        input.put("User", AppSettings.getUser());
        input.put("Password", AppSettings.getPassword());
        input.put("CurrentTime", sb.toString());
        return input;
    }

    private HashMap<String, Object> createSessionInputs() {
        final HashMap<String, Object> input = new HashMap<>();
        input.put("UserId", AppSettings.getUserId());
        return input;
    }


    public static void clearLoginScopeCache() {
        LOGIN_SCOPE_CACHE.evictAll();
    }

}
