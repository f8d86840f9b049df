/*
 * Shows a trip's price, addresses and earlier rating taken from the launching intent, lets the
 * user set a star rating and optional comment, and sends them with SetOrderEvaluationRequest.
 * initView fills the views and seeds the shared inputs map with UserId and OrderId, and the click
 * listener then adds the rating and comment to that same map. The request runs on an IO thread and
 * reports on the main thread. onNext stores the server map in the response field, which
 * onCompleted then reads to either return the values with RESULT_OK or show a toast. The
 * subscription is kept so onPause can cancel it.
 */
package ru.ixsalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import java.util.HashMap;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.SetOrderEvaluationRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RatingActivity extends AppCompatActivity {

    /**
     * Held so onPause can cancel a request still in flight; replaced on each click.
     */
    private Subscription subscription;
    /**
     * Written by onNext and read by onCompleted of the same subscription, so the last emitted map
     * decides the outcome.
     */
    private HashMap<String, Object> response;
    /**
     * Entries persist across clicks. EvaluationText is put when non-blank and removed when the
     * field is blank, so a cleared comment is not sent again.
     */
    private final HashMap<String, Object> inputs = new HashMap<>();
    private Button btnGiveRating;
    private RatingBar ratingBar;
    private EditText editTextComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        // initView must run first because the listeners use the button, rating bar and comment
        // field it assigns.
        initView();
        initListeners();
    }


    private void initListeners() {
        // Any rating change reveals the comment field and send button, even when no comment was
        // loaded.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            editTextComment.setVisibility(View.VISIBLE);
            btnGiveRating.setVisibility(View.VISIBLE);
        });

        btnGiveRating.setOnClickListener(v -> {

            // The cast truncates the float rating, so 3.5 stars is sent as 3.
            inputs.put("EvaluationInt", (int) ratingBar.getRating());

            if (!editTextComment.getText().toString().trim().isEmpty()) {
                inputs.put("EvaluationText", editTextComment.getText().toString().trim());
            } else {
                inputs.remove("EvaluationText");
            }

            subscription = new SetOrderEvaluationRequest(inputs)
                    .setOrderEvaluation()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HashMap<String, Object>>() {
                        @Override
                        public void onCompleted() {
                            // The code is compared as a string, so a numeric 1 in the map would
                            // not match. When the code is "1" but the description differs from the
                            // expected text, no toast is shown and the activity stays open.
                            if (response.get("code").equals("1")) {
                                if (response.get("description").equals("Успех")) {
                                    Toast.makeText(RatingActivity.this, "Данные успешно изменены", Toast.LENGTH_SHORT).show();

                                    // Hands the sent rating and trimmed comment back to the caller
                                    // through the result intent.
                                    Intent intent = new Intent();
                                    intent.putExtra("EvaluationInt", (int) ratingBar.getRating());
                                    intent.putExtra("EvaluationText", editTextComment.getText().toString().trim());
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            } else {
                                Toast.makeText(
                                        RatingActivity.this,
                                        response.get("description") == null ? "Произошла ошибка" :
                                                response.get("description").toString(),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Network or parsing failures end here, and onCompleted is not called,
                            // so no result is set.
                            Toast.makeText(RatingActivity.this, "Произошла ошибка", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(HashMap<String, Object> response) {
                            RatingActivity.this.response = response;
                        }
                    });
        });
    }

    private void initView() {
        setupToolbar();

        Intent intent = getIntent();
        // This works only because setupToolbar has already installed the toolbar as the action
        // bar.
        getSupportActionBar().setTitle(intent.getStringExtra("trip_date"));

        TextView tvPrice = findViewById(R.id.tvPriceInRating);
        TextView tvFrom = findViewById(R.id.tvAddress1_rating);
        TextView tvTo = findViewById(R.id.tvAddress2_rating);

        tvPrice.setText("Стоимость " + intent.getStringExtra("price"));
        tvFrom.setText(intent.getStringExtra("from"));
        tvTo.setText(intent.getStringExtra("to"));

        btnGiveRating = findViewById(R.id.btnGiveRating);
        ratingBar = findViewById(R.id.ratingBar);
        editTextComment = findViewById(R.id.etxtComment);

        // The rating arrives as a string extra, for example "4" becomes 4.0 stars. A missing or
        // non-numeric extra makes this line throw.
        ratingBar.setRating(Float.parseFloat(intent.getStringExtra("EvaluationInt")));

        if (intent.getStringExtra("EvaluationText") != null
                && !intent.getStringExtra("EvaluationText").isEmpty()) {
            editTextComment.setText(intent.getStringExtra("EvaluationText"));
            // Puts the cursor after the preloaded comment so typing continues at its end.
            editTextComment.setSelection(editTextComment.getText().length());
            editTextComment.setVisibility(View.VISIBLE);
            btnGiveRating.setVisibility(View.VISIBLE);
        }

        setStaticInputs(intent);
    }

    private void setStaticInputs(Intent intent) {
        // UserId is sent only when a user id is set. A value of 0 omits the key entirely.
        if (AppSettings.getUserId() != 0) {
            inputs.put("UserId", AppSettings.getUserId());
        }

        // OrderId is stored once here and reused by every later send from this screen.
        inputs.put("OrderId", intent.getStringExtra("OrderId"));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarMain);
        ((ImageView) toolbar.findViewById(R.id.iVlogo)).setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        ((TextView) toolbar.findViewById(R.id.tvTitle)).setText("");

        ViewCompat.setElevation(toolbar, 6f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the system back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (subscription != null) {
            // Unsubscribing drops the pending result, so a send that finishes after the screen
            // pauses shows no toast and does not finish the activity.
            subscription.unsubscribe();
        }
        super.onPause();
    }
}
