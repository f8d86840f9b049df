/*
 * Lists the stored order templates in a RecyclerView through TemplateAdapter, showing an empty
 * label instead when there are none. Each resume rebuilds the list from the ids in AppSettings,
 * reverses it and creates a new adapter. Adapter callbacks open a template in SetupOrderActivity,
 * open it in EditTemplateActivity, or delete it after confirmation. The add menu item makes a
 * template with a random UUID id and opens it in the editor. listOrder is the same list the
 * adapter displays, and deleteTemplate removes items from it in place before telling the adapter
 * to redraw.
 */
package ru.ixsalia.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.EditTemplateActivity;
import ru.ixsalia.activities.SetupOrderActivity;
import ru.ixsalia.adapters.TemplateAdapter;
import ru.ixsalia.structures.OrderTemplate;

/**
 * Все шаблоны заказов.
 */
public class TemplateFragment extends Fragment {

    /**
     * Templates shown on screen; the adapter holds this same instance, so in-place removals appear
     * after notifyDataSetChanged.
     */
    private ArrayList<OrderTemplate> listOrder = new ArrayList<>();
    private ArrayList<String> listOrderId = new ArrayList<>();

    /**
     * Recreated on each resume; deleteTemplate and the touch listener use the current one.
     */
    public TemplateAdapter adapter;
    private RecyclerView rvTemplate;
    /**
     * Kept so the listener added on the previous resume can be removed before a new one is added.
     */
    private RecyclerView.OnItemTouchListener itemTouchListener;

    private RecyclerView.LayoutManager mLayoutManager;
    private AppSettings appSettings;
    private TextView tvNoTemplates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the add item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_template,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appSettings = new AppSettings(getContext());
        rvTemplate = view.findViewById(R.id.rvTemplate);
        tvNoTemplates = view.findViewById(R.id.tvNoTemplates);
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvTemplate.setLayoutManager(mLayoutManager);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        rvTemplate.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_template, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_add:
                // A random UUID gives the new template its own id; here the template is only built
                // and passed to the editor.
                String orderId = UUID.randomUUID().toString();
                OrderTemplate template = OrderTemplate.newBuilder()
                        .setOrderId(orderId)
                        .build();

                editTemplate(template);
                break;
        }

        // Every item, including add, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();

        listOrderId.clear();
        // Cleared so each resume rebuilds the list from storage without duplicates.
        listOrder.clear();

        listOrderId = AppSettings.getListOrderId();
        for (String id : listOrderId) {

            OrderTemplate orderTemplate = AppSettings.getTemplate(id);

            // Ids whose stored template has a null or empty order id are left out.
            if (!TextUtils.isEmpty(orderTemplate.getOrderId())) {
                listOrder.add(orderTemplate);
            }
        }

        // Returns before an adapter is created when nothing is left to show.
        if (listOrder.isEmpty()) {
            rvTemplate.setVisibility(View.GONE);
            tvNoTemplates.setVisibility(View.VISIBLE);
            return;
        }

        rvTemplate.setVisibility(View.VISIBLE);
        tvNoTemplates.setVisibility(View.GONE);

        // Reversed so the last id in the stored order appears at the top, e.g. stored ids a, b, c
        // are shown as c, b, a.
        Collections.reverse(listOrder);

        // The adapter gets three callbacks: open, edit and delete.
        adapter = new TemplateAdapter(listOrder, getContext(), TemplateFragment.this::openTemplateDetails, this::editTemplate, this::deleteTemplate);
        rvTemplate.setAdapter(adapter);

        // On each ACTION_DOWN the row under the finger is reported to the adapter. Returning false
        // leaves the gesture to the RecyclerView.
        // The listener of an earlier resume is taken off first, so each touch is reported once.
        rvTemplate.removeOnItemTouchListener(itemTouchListener);
        rvTemplate.addOnItemTouchListener(itemTouchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                if(e.getActionMasked()==MotionEvent.ACTION_DOWN){
                    View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    int adapterPosition = recyclerView.getChildAdapterPosition(view);
                    adapter.onItemTouch(adapterPosition);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    private void openTemplateDetails(OrderTemplate template) {
        // The fragment must have been created with arguments. When "FinishActivity" is true the
        // hosting activity is closed before SetupOrderActivity is started, so back does not return
        // to this list.
        if (getArguments().getBoolean("FinishActivity")) {
            getActivity().finish();
        }

        startActivity(new Intent(getActivity(), SetupOrderActivity.class)
                .putExtra("data", template));
    }

    private void editTemplate(OrderTemplate template) {
        // The template is passed under "template" for the editor.
        startActivity(new Intent(getActivity(), EditTemplateActivity.class).putExtra("template", template));
    }

    private void deleteTemplate(OrderTemplate template) {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.template_details_delete_confirm, template.getTemplateName()))
                .setPositiveButton(R.string.confirmation_yes, (dialog, which) -> {
                    // Removes the template from storage, then the entry with the same id from the
                    // in-memory list, stopping at the first match.
                    AppSettings.deleteTemplate(template.getOrderId());
                    for (Iterator<OrderTemplate> it = listOrder.iterator(); it.hasNext(); ) {
                        OrderTemplate tpl = it.next();
                        if (tpl.getOrderId().equals(template.getOrderId())) {
                            it.remove();
                            break;
                        }
                    }

                    // Any row left swiped open is closed before the list is redrawn without the
                    // deleted item.
                    adapter.closeOpenedSwipeLayout();
                    adapter.notifyDataSetChanged();
                    // With the last template gone, the empty label shows as it does on resume.
                    if (listOrder.isEmpty()) {
                        rvTemplate.setVisibility(View.GONE);
                        tvNoTemplates.setVisibility(View.VISIBLE);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.confirmation_no, (dialog, which) -> dialog.dismiss())
                .show();

    }
}
