/*
 * Edits the list of map shortcut buttons that AppSettings stores: the user can tick buttons on or
 * off and drag rows into a new order. The fragment loads the saved list into its own buttons list,
 * the adapter shows that list, and both the drag callback and the check box listeners change it in
 * place and write the whole list back to AppSettings.
 */
package ru.ixsalia.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;

/**
 * Lets the user choose which shortcut buttons the main map shows and in which order. Every change
 * is saved at once; MapFragment builds its buttons from the saved list when its view is created.
 */
public class HomeSettingsFragment extends Fragment {

    /**
     * The order of the constants is not the display order; that comes from the saved list. Each
     * constant carries the string resource used as its check box label.
     */
    public enum HomeButton {
        WHEEL_CHAIR(R.string.home_settings_screen_button_wheel_chair),
        QUICK_ORDER(R.string.home_settings_screen_button_quick_order),
        HISTORY(R.string.home_settings_screen_button_history),
        TEMPLATES(R.string.home_settings_screen_button_templates),
        FAVORITES(R.string.home_settings_screen_button_favorites);

        @StringRes
        private final int title;

        HomeButton(@StringRes int title) {
            this.title = title;
        }
    }

    /**
     * Stored as a list with Hawk, so the fields stay plain.
     */
    public static class HomeButtonItem {
        /**
         * Whether the button is shown on the map. Items are never changed in place; a toggle puts
         * a new item at the same position.
         */
        private boolean checked;
        private HomeButton type;

        public HomeButtonItem(boolean checked, HomeButton type) {
            this.checked = checked;
            this.type = type;
        }

        public boolean isChecked() {
            return checked;
        }

        public HomeButton getType() {
            return type;
        }
    }

    /**
     * Working copy of the saved list. Row positions in the RecyclerView are indexes into this
     * list.
     */
    private final List<HomeButtonItem> buttons = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_settings, container, false);

        // Cleared first because the fragment object can outlive its view; if onCreateView ran
        // again without this, the saved buttons would be appended a second time.
        buttons.clear();
        buttons.addAll(AppSettings.getHomeButtons());

        RecyclerView rvButtons = view.findViewById(R.id.rvHomeButtons);
        rvButtons.setLayoutManager(new LinearLayoutManager(getContext()));
        ButtonsAdapter adapter = new ButtonsAdapter();
        rvButtons.setAdapter(adapter);

        // A long press picks a row up; dropping it elsewhere changes the order.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                // ItemTouchHelper reports a drag one neighbouring row at a time, so a swap per
                // step moves the row along. For example, dragging row 0 down to row 2 gives two
                // calls, 0↔1 then 1↔2, and the list is saved after each one.
                Collections.swap(buttons, from.getAdapterPosition(), to.getAdapterPosition());
                adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                AppSettings.setHomeButtons(buttons);
                return true;
            }

            // Swipe directions are 0 in the constructor, so this is never triggered.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(rvButtons);

        return view;
    }

    private class ButtonsAdapter extends RecyclerView.Adapter<ButtonsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_home_button, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            HomeButtonItem item = buttons.get(position);
            // The old listener is removed before setChecked. Otherwise a recycled holder would
            // fire its previous row's listener and save that row with this row's state.
            holder.cbButton.setOnCheckedChangeListener(null);
            holder.cbButton.setText(item.getType().title);
            holder.cbButton.setChecked(item.isChecked());
            holder.cbButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The position is read when the click happens, not taken from the bind. Dragging
                // moves rows without binding them again, so the bound position can be out of date.
                int pos = holder.getAdapterPosition();
                buttons.set(pos, new HomeButtonItem(isChecked, buttons.get(pos).getType()));
                AppSettings.setHomeButtons(buttons);
            });
        }

        @Override
        public int getItemCount() {
            return buttons.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final CheckBox cbButton;

            ViewHolder(View itemView) {
                super(itemView);
                cbButton = itemView.findViewById(R.id.cbHomeButton);
            }
        }
    }
}
