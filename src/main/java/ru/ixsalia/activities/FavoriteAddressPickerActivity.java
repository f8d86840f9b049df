/*
 * Hosts FavoriteAddressesFragment under a toolbar, hands the tapped address back to the caller as
 * the activity result and closes.
 */
package ru.ixsalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import ru.ixsalia.R;
import ru.ixsalia.fragments.FavoriteAddressesFragment;
import ru.ixsalia.structures.ClientAddress;

/**
 * Lists the favourite addresses and returns the tapped one as the "ClientAddress" extra.
 */
public class FavoriteAddressPickerActivity extends BaseActivity implements FavoriteAddressesFragment.OnItemListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_address_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.favorite_address_picker_title);

        // After recreation the fragment manager has already restored the list, so the fragment is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            new SingleFragmentActivityDelegate(this).launchFragment(FavoriteAddressesFragment.class, new Bundle(), false);
        }
    }

    @Override
    public void onArticleSelected(ClientAddress address) {
        // setResult comes before finish so the caller gets RESULT_OK with the address; leaving
        // without a tap keeps the default cancelled result.
        setResult(RESULT_OK, new Intent().putExtra("ClientAddress", address));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, so no address is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
