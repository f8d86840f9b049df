package ru.ixsalia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ru.ixsalia.R;

/**
 * Shows one fragment under a toolbar. The fragment class, its arguments and the title come from
 * the intent that GlobalNavigator builds ("FRAGMENT", "ARGS", "Title").
 */
public class SingleFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        Toolbar toolbar = findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("Title");
        getSupportActionBar().setTitle(title == null ? "" : title);

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            new SingleFragmentActivityDelegate(this).launchFragmentFromIntent();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
