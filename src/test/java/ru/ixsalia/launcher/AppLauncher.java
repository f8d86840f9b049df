package ru.ixsalia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's host for the start command (run.sh at the project's root; not a test, run.sh runs it
 * by name). As Android does for the manifest's MAIN/LAUNCHER entry it starts that activity
 * (Robolectric creates MyApplication from the manifest), runs the main looper along with real
 * time, and follows each activity that gets started or finishes, handing results back to the
 * activity that asked for one. For each screen it prints the texts shown and saves a PNG under
 * target/screens/. Between screens it passes on the user's input, read from stdin:
 * {@code type <id> <text>}, {@code click <id>} (a view, or a drawer menu item), {@code drawer}
 * (opens it), {@code back}, {@code start} (the launcher entry again, the app's data kept),
 * {@code wait <seconds>}, {@code quit}; ids by name as in R.id.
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
            try {
                long settle = SETTLE_MILLIS;
                if (words[0].equals("type") && words.length > 1) {
                    ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                } else if (words[0].equals("click") && words.length > 1) {
                    click(words[1]);
                } else if (words[0].equals("drawer")) {
                    find(top().getWindow().getDecorView(), DrawerLayout.class).openDrawer(GravityCompat.START, false);
                } else if (words[0].equals("start")) {
                    clear(0);
                    open(new ShadowActivity.IntentForResult(launch, -1, null));
                } else if (words[0].equals("back")) {
                    top().onBackPressed();
                } else if (words[0].equals("wait") && words.length > 1) {
                    settle = Long.parseLong(words[1]) * 1000;
                } else {
                    System.out.println("commands: type <id> <text>, click <id>, drawer, back, start, wait <seconds>, quit");
                    continue;
                }
                settle(settle);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    /** Runs the main looper for that long, its clock moving with real time, following the task. */
    private void settle(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
            follow();
        }
    }

    /** Opens each activity started since; closes each one that finished, the one below coming back. */
    private void follow() throws Exception {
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
                    below.controller.resume();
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
                Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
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

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first view on screen with that id name (the app's or android's ids), in a dialog shown or the screen. */
    private View view(String name) {
        int id = id(name);
        View view = dialog() != null ? shown(dialog().getWindow().getDecorView(), id) : null;
        view = view != null ? view : shown(top().getWindow().getDecorView(), id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on this screen");
        }
        return view;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        id = id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    private void click(String name) {
        int id = id(name);
        NavigationView drawer = find(top().getWindow().getDecorView(), NavigationView.class);
        if (drawer != null && drawer.getMenu().findItem(id) != null) {
            drawer.getMenu().performIdentifierAction(id, 0);
        } else {
            // As a touch does, the click goes to the view or the nearest one around it that takes
            // clicks, or to the list row it is in.
            View view = view(name);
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

    private static View shown(View view, int id) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    /** Prints the front screen's texts (and a dialog's, a new toast's) and saves PNGs of them. */
    private void show() throws Exception {
        Activity activity = top();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + "  " + save(root, activity.getClass().getSimpleName()));
        print(root);
        NavigationView drawer = find(root, NavigationView.class);
        print("drawer menu", drawer == null ? null : drawer.getMenu());
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            System.out.println("== dialog  " + save(dialogRoot, activity.getClass().getSimpleName() + "-dialog"));
            print(dialogRoot);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private String save(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return "(not laid out)";
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Each text on screen, with the view's id name where it has one (for type and click). */
    private void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String name = idName(view.getId()) != null ? "[" + idName(view.getId()) + "] " : "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean hint = textView.getText().length() == 0 && textView.getHint() != null;
            CharSequence text = hint ? textView.getHint() : textView.getText().length() > 0 ? textView.getText()
                    : String.valueOf(view.getContentDescription() == null ? "" : view.getContentDescription());
            if (text.length() > 0 || view instanceof EditText) {
                System.out.println("  " + name + String.valueOf(text).replace('\n', ' ') + (hint ? " (hint)" : "")
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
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
