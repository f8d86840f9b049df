/*
 * Shows the messages of one order in a list. onCreate first builds the toolbar and list and fills
 * the request inputs from the intent (a user id and the order id), then starts the request on an
 * I/O thread and handles its result on the main thread. A code of "1" with a non-empty
 * MessagesArray hands the messages to the adapter; any other code shows the server's description,
 * or a general error text, as a toast.
 */
package ru.ixsalia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.adapters.OrderMessagesAdapter;
import ru.ixsalia.commands.GetMessagesListRequest;
import ru.ixsalia.models.MessageItem;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OrderMessagesActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private OrderMessagesAdapter orderMessagesListAdapter;
    private HashMap<String, Object> response;
    private Subscription subscription;
    /**
     * Filled in setStaticInputs before the request is built from this map.
     */
    private final HashMap<String, Object> inputs = new HashMap<>();
    /**
     * The empty list given to the adapter at first; a successful response replaces it.
     */
    private List<MessageItem> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_messages);
        initView();
        initListeners();
    }

    private void initListeners() {
        GetMessagesListRequest getMessagesListRequest = new GetMessagesListRequest(inputs);
        // onNext only stores the latest response; onCompleted acts on it. The request is started
        // only here from onCreate, and is unsubscribed only in onDestroy, so a pause while it loads
        // does not lose it.
        subscription = getMessagesListRequest.getMessagesList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, Object>>() {
                    @Override
                    public void onCompleted() {
                        // Assumes onNext delivered a response holding "code"; the value is
                        // compared with the String "1", so only a string value counts as success.
                        if (response.get("code").equals("1")) {
                            if (response.get("MessagesArray") != null) {
                                // Unchecked cast; an empty list leaves the adapter as it was.
                                list = (List<MessageItem>) response.get("MessagesArray");
                                if (list != null && !list.isEmpty()) {
                                    parseOrderMessages(list);
                                }
                            }
                        } else {
                            String description = response.get("description") == null ? "Произошла ошибка" : response.get("description").toString();
                            Toast.makeText(OrderMessagesActivity.this, description, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Under the Rx contract onCompleted does not follow onError, so the
                        // response is not read in this case.
                        Toast.makeText(OrderMessagesActivity.this, "Произошла ошибка", Toast.LENGTH_SHORT).show();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onNext(HashMap<String, Object> val) {
                        response = val;
                    }
                });

    }

    private void parseOrderMessages(List<MessageItem> list) {

        // The adapter gets the list from the response, not the initial empty one it was built
        // with.
        orderMessagesListAdapter.setMessageItems(list);

    }

    private void initView() {
        setupToolbar();
        Intent intent = getIntent();
        ActionBar actionBar = getSupportActionBar();
        // The title comes from the "trip_date" extra and is null when the caller omits it.
        actionBar.setTitle(intent.getStringExtra("trip_date"));
        // Must come before initListeners, which builds the request from inputs.
        setStaticInputs(intent);
        recyclerView = findViewById(R.id.rv_messages);
        orderMessagesListAdapter = new OrderMessagesAdapter(list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(orderMessagesListAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView iVlogo = toolbar.findViewById(R.id.iVlogo);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        iVlogo.setVisibility(View.GONE);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        tvTitle.setText("");
        ViewCompat.setElevation(toolbar, 6f); //TODO ВОЗМОЖНО ЛУЧШЕ ИСПОЛЬЗОВАТЬ AppBarLayout см OderInfoActivity
    }

    private void setStaticInputs(Intent intent) {
        if (AppSettings.getUserId() != 0) {
            // UserId is sent only when non-zero; OrderId is always put, and is null if the extra
            // is missing.
            inputs.put("UserId", AppSettings.getUserId());
        }
        inputs.put("OrderId", intent.getStringExtra("OrderId"));
    }

    @Override
    protected void onDestroy() {
        // Stops a request still in flight, so its callbacks never touch a destroyed screen.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home finishes the screen and still falls through to the base handling.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the base implementation.
        finish();
    }
}
