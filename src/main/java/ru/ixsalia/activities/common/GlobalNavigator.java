/*
 * Builds an intent that opens a given BaseActivity subclass and passes it the fragment class,
 * argument bundle and title under the extras "FRAGMENT", "ARGS" and "Title"; openFragmentActivity
 * starts that intent from an existing activity. The receiving activity has to read the same keys.
 */
package ru.ixsalia.activities.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.ixsalia.activities.BaseActivity;

public class GlobalNavigator {

    public static Intent createActivityIntent(
            Context context, Class<? extends BaseActivity> activity, Class<? extends Fragment> fragment, Bundle args, String title) {
        Intent intent = new Intent(context, activity);
        // The fragment is passed as its Class object, which is Serializable, so it goes in as a
        // serializable extra.
        intent.putExtra("FRAGMENT", fragment);
        intent.putExtra("ARGS", args);
        intent.putExtra("Title", title);
        return intent;
    }

    public static void openFragmentActivity(
            Activity sourceActivity, Class<? extends BaseActivity> activity, Class<? extends Fragment> fragment, Bundle args, String title) {
        sourceActivity.startActivity(createActivityIntent(sourceActivity, activity, fragment, args, title));
    }

}
