/*
 * Renames a saved order template whose id arrives in the KEY_TEMPLATE_ID extra, as set by
 * createIntent. It loads the template from AppSettings, fills the text field with its name, and
 * enables Save only while the trimmed text is non-empty. Saving removes the stored template by id,
 * stores it again with the new name, and closes the screen.
 */
package ru.ixsalia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.BaseActivity;
import ru.ixsalia.structures.OrderTemplate;

public class EditTemplateNameActivity extends BaseActivity {
	private static final String KEY_TEMPLATE_ID = "KEY_TEMPLATE_ID";

	public static Intent createIntent(Activity activity, String templateId) {
		Intent intent = new Intent(activity, EditTemplateNameActivity.class);
		intent.putExtra(KEY_TEMPLATE_ID, templateId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_edit_template_name);
		String templateId = getIntent().getStringExtra(KEY_TEMPLATE_ID);
		OrderTemplate template = AppSettings.getTemplate(templateId);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.edit_template_name_title);

		final Button btnSave = (Button) findViewById(R.id.btnSave);
		final ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
		final EditText etTemplateName = (EditText) findViewById(R.id.etTemplateName);
		// Emptying the field also disables Save, through the watcher below.
		ivClose.setOnClickListener(v -> etTemplateName.setText(""));
		etTemplateName.addTextChangedListener(new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {

          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count,
                                        int after) {

          }

          @Override
          public void afterTextChanged(Editable s) {
              // Whitespace-only names count as empty: "  " has length 0 after trim, so Save is
              // disabled and the gray icon shown; the name that is saved is stored untrimmed.
              boolean isActive = s.toString().trim().length() > 0;
              ivClose.setImageResource(isActive ? R.drawable.ic_close_active : R.drawable.ic_close_gray);
              btnSave.setEnabled(isActive);

          }
      });

		// Set after the watcher is added so the button and icon start in the state matching the
		// current name.
		etTemplateName.setText(template.getTemplateName());

		btnSave.setOnClickListener(v -> {
              // The old entry is removed by id before the renamed template is stored.
              AppSettings.deleteTemplate(templateId);
              template.setTemplateName(etTemplateName.getText().toString());
              AppSettings.setTemplate(template);
              finish();
          });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The toolbar's up arrow acts like the back button.
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
