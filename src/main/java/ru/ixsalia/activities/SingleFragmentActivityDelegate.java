/*
 * Keeps a single fragment in the activity's content frame and swaps it on request. A fragment
 * class and argument bundle come either from the launching intent or from callers. The fragment is
 * built at once, while each transaction and back-stack pop is handed to the activity's state-aware
 * executor to run later. Top-level launches empty the back stack and tag the fragment so
 * getFragment can find it, while stacked launches push onto the back stack so that a pop returns
 * to the previous screen.
 */
package ru.ixsalia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.ixsalia.R;

import timber.log.Timber;

public class SingleFragmentActivityDelegate {

    /**
     * Only top-level fragments get this tag. getFragment looks fragments up by it, so a fragment
     * launched under any other tag is not returned.
     */
    public static final String FRAGMENT_TAG = "container";
    public static final String KEY_FRAGMENT_CLASS = "FRAGMENT";
    public static final String KEY_FRAGMENT_ARGS = "ARGS";
    private final FragmentActivity activity;
    private final ActivityStateAwareExecutor stateAwareExecutor;

    /**
     * Takes a BaseActivity rather than any FragmentActivity because the executor comes from it.
     */
    public SingleFragmentActivityDelegate(BaseActivity activity) {
        this.activity = activity;
        this.stateAwareExecutor = activity.getStateAwareExecutor();
    }

    public void launchFragmentFromIntent() {
        // Obtain fragment's class and arguments ...
        final Class fragmentClass = getFragmentClass();
        final Bundle fragmentArgs = activity.getIntent().getBundleExtra(KEY_FRAGMENT_ARGS);

        // ... and launch it
        launchFragment(fragmentClass, fragmentArgs, false);
    }

    /**
     * Returns null when the intent has no such extra, and the later newInstance call in
     * createNewInstanceSafe then throws NullPointerException.
     */
    private Class getFragmentClass() {
        return (Class)activity.getIntent().getSerializableExtra(KEY_FRAGMENT_CLASS);
    }

    /**
     * The fragment is created and given its arguments on the calling thread, and only the
     * transaction waits for the executor. With addToBackStack the fragment is stacked. Otherwise a
     * non-null tag replaces the current fragment under that tag and leaves the back stack as it
     * is. With neither, the top-level path clears the back stack and uses FRAGMENT_TAG.
     */
    public void launchFragment(final Class<? extends Fragment> fragmentClass, final Bundle fragmentArgs, final boolean addToBackStack, final String tagToSet) {
        final Fragment fragment = createNewInstance(fragmentClass, fragmentArgs);

        stateAwareExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (addToBackStack) {
                    showFragmentOnTopOfPrevious(fragment, tagToSet);
                } else {
                    if (tagToSet != null) {
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content_frame, fragment, tagToSet)
                                .commitAllowingStateLoss();
                    } else {
                        showTopLevelFragment(fragment);
                    }

                }
            }
        });
    }

    public void launchFragment(final Class<? extends Fragment> fragmentClass, final Bundle fragmentArgs, final boolean addToBackStack) {
        Timber.d("Launching fragment %s, args %s, addToBackStack=%b", fragmentClass, fragmentArgs, addToBackStack);
        launchFragment(fragmentClass, fragmentArgs, addToBackStack, null);
    }

    private Fragment createNewInstance(Class fragmentClass, Bundle fragmentArgs) {
        Fragment fragment = createNewInstanceSafe(fragmentClass);
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    /**
     * The class needs a public no-argument constructor. Reflection's checked exceptions are
     * rethrown unchecked, and a class that is not a Fragment fails the cast with
     * ClassCastException.
     */
    private Fragment createNewInstanceSafe(Class fragmentClass) {
        try {
            return (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void showTopLevelFragment(Fragment fragment) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Clear the whole back stack before showing a top-level fragment
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        // The count is read once before the loop and each pop removes one entry, so three stacked
        // entries take three pops.
        for (int i = 0; i < backStackEntryCount; i++) {
            fragmentManager.popBackStackImmediate();
        }

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    private void showFragmentOnTopOfPrevious(Fragment fragment, String tagToSet) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();



        // If a fragment with this tag is already in the manager, the topmost entry is popped once
        // before the replace. Repeating a tagged launch from that screen therefore leaves one
        // entry instead of two. A null tag skips the lookup.
        if ((tagToSet != null ? fragmentManager.findFragmentByTag(tagToSet) : null) != null) {

            fragmentManager.popBackStackImmediate();
        }

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, tagToSet)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public Fragment getFragment() {
        return activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    public void popCurrentFragment() {
        stateAwareExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // popBackStack only queues the pop, whereas closeCurrentTopFragment pops
                // immediately inside the executor's run.
                activity.getSupportFragmentManager().popBackStack();
            }
        });
    }

    public void hideTopFragments() {
        stateAwareExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // Re-reads the count on each pass until it reaches zero, leaving only the fragment
                // shown before any stacked launch.
                while (fragmentManager.getBackStackEntryCount()>0){
                    fragmentManager.popBackStackImmediate();
                }

            }
        });
    }

    public void closeCurrentTopFragment() {
        stateAwareExecutor.execute(new Runnable() {
            @Override
            public void run() {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        });
    }

}
