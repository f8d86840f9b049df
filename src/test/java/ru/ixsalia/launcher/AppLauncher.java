package ru.ixsalia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's host for the start command (run.sh at the project's root; not a test, run.sh runs it
 * by name). As Android does for the manifest's MAIN/LAUNCHER entry it starts that activity
 * (Robolectric creates MyApplication from the manifest), runs the main looper along with real
 * time, and follows each activity that gets started or finishes, handing results back to the
 * activity that asked for one, and allowing the permissions it asks for. For each window of the
 * front screen (its own, dialogs, popups; the front one last) it prints the texts shown, the
 * clickable views without id or text and the text fields without id at their centre, a map's camera
 * and overlays, a WebView's page and saves a PNG under target/screens/; and the notifications
 * posted. Between screens it passes on the user's input, read from stdin: {@code type <id> <text>}
 * (or {@code <x>,<y>}, a field at that PNG pixel of the front window), {@code click <id> [n]} (the
 * n-th view of that id, a drawer menu item, or a view by its text), {@code click notification}, {@code tap},
 * {@code swipe} and {@code drag} (touches at PNG pixels of the front window), {@code enter <id>}
 * (the keyboard's action key), {@code location <lat> <lon>}, {@code url <address>},
 * {@code push <key>=<value> ...}, {@code drawer} (opens it), {@code back}, {@code start} (the
 * launcher entry again, the app's data kept), {@code wait <seconds>}, {@code quit}; ids by name as
 * in R.id. Views scrolled out of view are brought into it first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private static final long SETTLE_MILLIS = 3000;

    /** An activity of the task and the start that made it (request code -1 without a result). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final ShadowActivity.IntentForResult start;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult start) {
            this.controller = controller;
            this.start = start;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> task = new ArrayList<>();
    private final File screens = new File("target/screens");
    private Activity last;
    private long clock = System.currentTimeMillis();
    private int shots;
    private int toasts;
    private int notifications;
    private Bitmap frame;
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(new ShadowActivity.IntentForResult(launch, -1, null));
        settle(SETTLE_MILLIS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            if (task.isEmpty()) {
                System.out.println("(the app is closed; start opens it again)");
            } else {
                show();
            }
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                break;
            }
            String[] words = line.trim().split("\\s+", 3);
            String rest = line.trim().substring(words[0].length()).trim().replaceAll("\\s+", " ");
            try {
                long settle = SETTLE_MILLIS;
                if (words[0].equals("type") && words.length > 1) {
                    TextView field = words[1].matches("\\d+,\\d+") ? fieldAt(front(), words[1].split(","))
                            : (TextView) view(words[1], 1);
                    field.requestFocus();
                    field.setText(words.length > 2 ? words[2] : "");
                } else if (words[0].equals("click") && words.length > 1) {
                    click(rest);
                } else if (words[0].equals("enter") && words.length > 1) {
                    TextView field = (TextView) view(words[1], 1);
                    int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                    field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                } else if (words[0].matches("tap|swipe|drag") && rest.matches("[\\d.]+( [\\d.]+){" + (words[0].equals("tap") ? 1 : 3) + "}")) {
                    String[] at = (rest + " " + rest).split(" ");
                    gesture(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]),
                            words[0].equals("drag"));
                } else if (words[0].equals("location") && words.length > 2) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(words[1]));
                    fix.setLongitude(Double.parseDouble(words[2]));
                    fix.setAccuracy(5);
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                } else if (words[0].equals("url") && words.length > 1) {
                    WebView page = find(front(), WebView.class);
                    if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, rest)) {
                        page.loadUrl(rest);
                        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
                    }
                } else if (words[0].equals("push") && words.length > 1) {
                    push(rest);
                } else if (words[0].equals("drawer")) {
                    find(top().getWindow().getDecorView(), DrawerLayout.class).openDrawer(GravityCompat.START, false);
                } else if (words[0].equals("start")) {
                    clear(0);
                    open(new ShadowActivity.IntentForResult(launch, -1, null));
                } else if (words[0].equals("back")) {
                    back();
                } else if (words[0].equals("wait") && words.length > 1) {
                    settle = Long.parseLong(words[1]) * 1000;
                } else {
                    System.out.println("commands: type <id>|<x>,<y> <text>, click <id> [n] | <text> | notification, tap <x> <y>, "
                            + "swipe|drag <x1> <y1> <x2> <y2>, enter <id>, location <lat> <lon>, url <address>, "
                            + "push <key>=<value> ..., drawer, back, start, wait <seconds>, quit");
                    continue;
                }
                settle(settle);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    /**
     * Runs the main looper for that long, its clock moving with real time, following the task; as
     * a device's frames do, it draws each window that asked for it (some animations move on draws).
     */
    private void settle(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
            follow();
            for (View window : task.isEmpty() ? Collections.<View>emptyList() : windows()) {
                if (window.isDirty()) {
                    draw(window);
                }
            }
        }
    }

    /**
     * Opens each activity started since; closes each one that finished, the one below coming back.
     * A permission request is answered as a user who allows it.
     */
    private void follow() throws Exception {
        for (Entry entry : new ArrayList<>(task)) {
            ShadowActivity.PermissionsRequest request = shadowOf(entry.controller.get()).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                answered.add(request);
                shadowOf(app).grantPermissions(request.requestedPermissions);
                entry.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
        }
        for (ShadowActivity.IntentForResult start; last != null
                && (start = shadowOf(last).getNextStartedActivityForResult()) != null; ) {
            open(start);
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            Entry entry = task.get(i);
            if (entry.controller.get().isFinishing()) {
                end(i);
                if (i == task.size() && i > 0) {
                    Entry below = task.get(i - 1);
                    below.controller.restart();
                    if (entry.start.requestCode >= 0) {
                        shadowOf(below.controller.get()).receiveResult(entry.start.intent,
                                shadowOf(entry.controller.get()).getResultCode(), shadowOf(entry.controller.get()).getResultIntent());
                    }
                    below.controller.resume().windowFocusChanged(true);
                    below.resumed = true;
                    last = below.controller.get();
                }
            }
        }
    }

    private void open(ShadowActivity.IntentForResult start) throws Exception {
        Intent intent = start.intent;
        Class<?> type = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            System.out.println("(started outside the app: " + intent + ")");
            return;
        }
        int flags = intent.getFlags();
        boolean clearTask = (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        int from = clearTask ? 0 : task.size();
        for (int i = 0; !clearTask && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < task.size(); i++) {
            from = task.get(i).controller.get().getClass() == type ? i : from;
        }
        clear(from);
        if (!task.isEmpty()) {
            leave(task.get(task.size() - 1));
        }
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().windowFocusChanged(true);
        task.add(new Entry(controller, start));
        last = controller.get();
        ShadowLooper.idleMainLooper();
        show();
    }

    private static void leave(Entry entry) {
        if (entry.resumed) {
            entry.controller.pause().stop();
            entry.resumed = false;
        }
    }

    /** Finishes and ends the activities from that place in the task on. */
    private void clear(int from) {
        while (task.size() > from) {
            task.get(task.size() - 1).controller.get().finish();
            end(task.size() - 1);
        }
    }

    private void end(int index) {
        Entry entry = task.remove(index);
        leave(entry);
        entry.controller.destroy();
    }

    private Activity top() {
        return task.get(task.size() - 1).controller.get();
    }

    /** The windows of the front screen (its own, then its dialogs and popups as shown), the front one last. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context context = root.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (root == top().getWindow().getDecorView()) {
                windows.add(0, root);
            } else if (root.isShown() && context == top()) {
                windows.add(root);
            }
        }
        return windows;
    }

    private View front() {
        List<View> windows = windows();
        return windows.isEmpty() ? top().getWindow().getDecorView() : windows.get(windows.size() - 1);
    }

    /**
     * The n-th view (from 1) with that id name (the app's or android's ids), or else with that
     * text, in the front window or the ones under it; one scrolled out of view is scrolled into it.
     */
    private View view(String name, int n) {
        int id = id(name);
        List<View> windows = windows();
        List<View> found = new ArrayList<>();
        for (int i = windows.size() - 1; i >= 0 && found.size() < n; i--) {
            found.clear();
            collect(windows.get(i), id, name, found);
        }
        if (found.size() < n) {
            throw new IllegalArgumentException("no view " + name + (n > 1 ? " " + n : "") + " on this screen");
        }
        View view = found.get(n - 1);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return view;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private void click(String name) throws Exception {
        if (name.equals("notification")) {
            List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            posted.get(posted.size() - 1).contentIntent.send();
            return;
        }
        String[] idAndNumber = name.split(" ");
        int n = 1;
        if (idAndNumber.length == 2 && id(idAndNumber[0]) != 0 && idAndNumber[1].matches("\\d+")) {
            name = idAndNumber[0];
            n = Integer.parseInt(idAndNumber[1]);
        }
        int id = id(name);
        NavigationView drawer = find(front(), NavigationView.class);
        if (drawer != null && id != 0 && drawer.getMenu().findItem(id) != null) {
            drawer.getMenu().performIdentifierAction(id, 0);
        } else {
            // As a touch does, the click goes to the view or the nearest one around it that takes
            // clicks, or to the list row it is in.
            View view = view(name, n);
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        }
    }

    /** The back key goes to the front window: a dialog or popup closes, else the screen handles it. */
    private void back() {
        View window = front();
        if (window == top().getWindow().getDecorView()) {
            top().onBackPressed();
        } else {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /**
     * A finger put down at x1,y1 of the front window (held there for a long press when hold), moved
     * to x2,y2 and lifted, as touch events through the window.
     */
    private void gesture(float x1, float y1, float x2, float y2, boolean hold) {
        View window = front();
        long down = SystemClock.uptimeMillis();
        int steps = x1 == x2 && y1 == y2 ? 0 : 10;
        // frames come with time while the finger is down (a drag's autoscroll asks for one each frame)
        ShadowChoreographer.setPaused(true);
        try {
            touch(window, down, MotionEvent.ACTION_DOWN, x1, y1);
            ShadowLooper.idleMainLooper(hold ? 2 * ViewConfiguration.getLongPressTimeout() : 20, TimeUnit.MILLISECONDS);
            for (int i = 1; i <= steps; i++) {
                touch(window, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
                ShadowLooper.idleMainLooper(hold ? 50 : 10, TimeUnit.MILLISECONDS);
            }
            touch(window, down, MotionEvent.ACTION_UP, x2, y2);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    private static void touch(View window, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A data message from Firebase, to the app's messaging service, with the front screen as the running task's top. */
    private void push(String pairs) throws Exception {
        Bundle data = new Bundle();
        for (String pair : pairs.split(" ")) {
            data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
        running.topActivity = task.isEmpty() ? null : top().getComponentName();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(
                task.isEmpty() ? Collections.emptyList() : Collections.singletonList(running));
        ResolveInfo service = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends FirebaseMessagingService> type =
                (Class<? extends FirebaseMessagingService>) Class.forName(service.serviceInfo.name);
        Robolectric.buildService(type).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Views shown with that id (or, for no id, that text) in tree order, in view or scrolled out of it. */
    private static void collect(View view, int id, String text, List<View> found) {
        if (!reachable(view)) {
            return;
        }
        if (id != 0 ? view.getId() == id : view instanceof TextView && text.equals(shownText((TextView) view))) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, text, found);
        }
    }

    /** The text field without id at x,y of that window's PNG, for type. */
    private static TextView fieldAt(View window, String[] point) {
        List<View> fields = new ArrayList<>();
        collect(window, View.NO_ID, null, fields);
        for (View field : fields) {
            int[] at = new int[2];
            field.getLocationInWindow(at);
            if (field instanceof EditText && new Rect(at[0], at[1], at[0] + field.getWidth(), at[1] + field.getHeight())
                    .contains(Integer.parseInt(point[0]), Integer.parseInt(point[1]))) {
                return (TextView) field;
            }
        }
        throw new IllegalArgumentException("no text field at " + point[0] + "," + point[1]);
    }

    /** Shown, and on screen or inside a scrolling view that is. */
    private static boolean reachable(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view.getGlobalVisibleRect(new Rect())) {
            return true;
        }
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof ScrollView || parent instanceof NestedScrollView || parent instanceof HorizontalScrollView) {
                return ((View) parent).getGlobalVisibleRect(new Rect());
            }
        }
        return false;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Prints the front screen's windows (texts, map, page), a new toast's and notifications' texts, and saves PNGs. */
    private void show() throws Exception {
        Activity activity = top();
        String name = activity.getClass().getSimpleName();
        for (View root : windows()) {
            String kind = root == activity.getWindow().getDecorView() ? ""
                    : root.getClass().getSimpleName().equals("DecorView") ? "-dialog" : "-popup";
            System.out.println("== " + name + kind + "  " + save(root, name + kind));
            print(root);
            NavigationView drawer = find(root, NavigationView.class);
            print("drawer menu", drawer == null ? null : drawer.getMenu());
            MapView mapView = find(root, MapView.class);
            if (mapView != null && mapView.isShown()) {
                AtomicReference<GoogleMap> map = new AtomicReference<>();
                mapView.getMapAsync(map::set);
                ShadowLooper.idleMainLooper();
                print(map.get());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Bundle extras = posted.get(notifications).extras;
            System.out.println("== notification: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void print(GoogleMap map) {
        if (map == null) {
            return;
        }
        System.out.println("  map: camera " + at(map.getCameraPosition().target) + " zoom " + map.getCameraPosition().zoom);
        for (Marker marker : map.getMarkers()) {
            System.out.println("  map marker " + at(marker.getPosition()));
        }
        for (GroundOverlay overlay : map.getGroundOverlays()) {
            System.out.println("  map ground overlay " + at(overlay.getPosition()));
        }
        for (Polyline polyline : map.getPolylines()) {
            StringBuilder points = new StringBuilder();
            for (LatLng point : polyline.getPoints()) {
                points.append(' ').append(at(point));
            }
            System.out.println("  map polyline" + points);
        }
    }

    private static String at(LatLng point) {
        return point == null ? "-" : String.format(Locale.ROOT, "%.5f,%.5f", point.latitude, point.longitude);
    }

    private String save(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return "(not laid out)";
        }
        Bitmap bitmap = draw(root);
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private Bitmap draw(View root) {
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        }
        frame.eraseColor(0);
        root.draw(new Canvas(frame));
        return frame;
    }

    /**
     * Each text on screen, with the view's id name where it has one (for type and click), each
     * clickable view without text and each text field without id at its centre (for tap and type),
     * and a WebView's page.
     */
    private void print(View view) {
        // a text field without id is typed into at its centre, as such a button is tapped
        String name = idName(view.getId()) != null ? "[" + idName(view.getId()) + "] "
                : view instanceof EditText && view.getId() == View.NO_ID ? "(field) " + centre(view) + " " : "";
        if (view instanceof WebView && view.isShown()) {
            // shown with no size: no page is drawn here
            System.out.println("  " + name + "page: " + ((WebView) view).getUrl());
        }
        if (!reachable(view)) {
            return;
        }
        String out = view.getGlobalVisibleRect(new Rect()) ? "" : " (scrolled out of view)";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean hint = textView.getText().length() == 0 && textView.getHint() != null;
            CharSequence text = hint ? textView.getHint() : shownText(textView);
            if (text.length() > 0 || view instanceof EditText) {
                System.out.println("  " + name + String.valueOf(text).replace('\n', ' ') + (hint ? " (hint)" : "")
                        + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : "")
                        + (view.isEnabled() ? "" : " (disabled)") + out);
            }
        } else if (view.isClickable() && !(view instanceof AdapterView) && texts(view).trim().isEmpty()) {
            System.out.println("  " + name + "(button" + (view.getContentDescription() == null ? "" : " " + view.getContentDescription())
                    + ") " + centre(view) + out);
        }
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println("  " + name + "choice " + i + ":" + texts(spinner.getAdapter().getDropDownView(i, null, spinner)));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A view's centre in its window's PNG pixels, x,y. */
    private static String centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return (at[0] + view.getWidth() / 2) + "," + (at[1] + view.getHeight() / 2);
    }

    /** A text view's text as printed: its text, else its content description. */
    private static String shownText(TextView view) {
        return (view.getText().length() > 0 ? view.getText().toString()
                : String.valueOf(view.getContentDescription() == null ? "" : view.getContentDescription())).replace('\n', ' ');
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(' ').append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private void print(String label, Menu menu) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && idName(menu.getItem(i).getItemId()) != null) {
                items.append(' ').append(idName(menu.getItem(i).getItemId()))
                        .append(" (").append(menu.getItem(i).getTitle()).append(')');
            }
        }
        if (items.length() > 0) {
            System.out.println("  " + label + ":" + items);
        }
    }

    /** The resource name of an id, or null for an id that code set (no resource). */
    private String idName(int id) {
        try {
            return id != View.NO_ID && (id >>> 24) != 0 ? app.getResources().getResourceEntryName(id) : null;
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }
}
