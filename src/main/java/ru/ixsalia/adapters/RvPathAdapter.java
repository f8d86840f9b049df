/*
 * Lists the points of a route in a RecyclerView and lets them be reordered, edited and removed.
 * Rows are built from the adapter's list of addresses, and each is labelled with a letter taken
 * from its position. Drags arrive through onItemMove, and taps and delete buttons arrive through
 * click listeners. Changes are reported to the hosting activity through OnItemListener, and the
 * first point has no delete button.
 */
package ru.ixsalia.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.ixsalia.R;
import ru.ixsalia.interfaces.DragDropHelper.ItemTouchHelperAdapter;
import ru.ixsalia.interfaces.DragDropHelper.ItemTouchHelperViewHolder;
import ru.ixsalia.structures.ClientAddress;

public class RvPathAdapter extends RecyclerView.Adapter<RvPathAdapter.ViewHolder>
        implements ItemTouchHelperAdapter
{
    private int pos;
    private RecyclerView recyclerView;
    /**
     * Held by reference, not copied, so clear, addAll, onItemMove and remove change the caller's
     * list too, and getAll returns it as is.
     */
    private List<ClientAddress> mValues;
    private final Context context;
    /**
     * Set from the activity in the constructor; it stays null when the activity does not implement
     * OnItemListener.
     */
    OnItemListener mCallback;

    public void clear()
    {
        mValues.clear();
    }

    public void addAll(List<ClientAddress> addresses)
    {
        if (addresses != null) {
            mValues.addAll(addresses);
            notifyDataSetChanged();
        }
    }

    // Перемещение точек маршрута
    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // Swaps the two entries, then rebinds both rows as well as moving them, because the letter
        // and the delete button's visibility depend on position: dragging row 0 to 1 must relabel
        // it Б and show its delete button.
        Collections.swap(mValues, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyItemChanged(fromPosition);
        notifyItemChanged(toPosition);
        mCallback.pointMoved();
        return true;
    }

    // Получить адрес
    public ClientAddress getValueAt(int position)
    {
        return mValues.get(position);
    }

    // Получить все точки маршрута
    public List<ClientAddress> getAll()
    {
        return mValues;
    }

    public RvPathAdapter(Activity activity, Context context, List<ClientAddress> items, RecyclerView recyclerView)
    {
        this.context = context;
        this.recyclerView = recyclerView;
        this.mValues = items;
        try {
            mCallback = (OnItemListener) activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.path_item, parent, false);
        return new RvPathAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RvPathAdapter.ViewHolder holder, final int position)
    {
        ClientAddress currentObject = mValues.get(position);

        // An empty institution id marks a plain address. The name line is hidden, and the address
        // is the street alone for a point or "street, house" otherwise.
        if (currentObject.getInstitutionInfo().getInstId().isEmpty()) {
            if (currentObject.isPoint()) {
                holder.tvAddress.setText(currentObject.getStreetName());
            } else {
                holder.tvAddress.setText(currentObject.getStreetName() + ", " + currentObject.getHomeNum());
            }
            holder.tvName.setVisibility(View.GONE);
        } else {
            // For an institution, the name becomes "Type [Name]" when a type name exists, so type
            // "Cafe" and name "Sun" give "Cafe [Sun]". The address falls back to the institution
            // name when the street is empty.
            holder.tvName.setText(currentObject.getInstitutionInfo().getInstName());
            if (!currentObject.getInstitutionInfo().getTypeName().isEmpty()) {
                holder.tvName.setText(currentObject.getInstitutionInfo().getTypeName() + " [" + holder.tvName.getText() + "]");
            }
            if (currentObject.getStreetName().isEmpty()) {
                holder.tvAddress.setText(currentObject.getInstitutionInfo().getInstName());
            } else if (!currentObject.getStreetName().isEmpty()) {
                holder.tvAddress.setText(currentObject.getStreetName());
                if (!currentObject.getHomeNum().isEmpty()) {
                    holder.tvAddress.setText(holder.tvAddress.getText().toString() + ", " + currentObject.getHomeNum());
                }
            }
            holder.tvAddress.setVisibility(View.VISIBLE);
            // Needed because a recycled holder may have had tvName hidden by the plain-address
            // branch.
            holder.tvName.setVisibility(View.VISIBLE);
        }

        // The position is stored in tags so the click handlers read the index of the row as it was
        // last bound.
        holder.itemView.setTag(position);
        holder.btnDeleteAddress.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int tag = (int) v.getTag();
                mCallback.pointEdited(tag);
            }
        });

        holder.btnDeleteAddress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int tag = (int) v.getTag();
                remove(tag);
            }
        });

        // скрываем кнопку удаления начальной точки маршрута
        holder.btnDeleteAddress.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        // Заполнение соответствующих букв
        holder.tvAddressLetter.setText(String.valueOf((char) (position + 0x410)));
    }


    @Override
    public void remove(int position)
    {
        // Removes the entry and reports the deletion to the activity through pointDeleted.
        mValues.remove(position);
        mCallback.pointDeleted();
    }


    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // There is a single row layout, so every position shares view type 0.
        return 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder
    {
        TextView tvName, tvAddress, tvAddressLetter;
        ImageView btnDeleteAddress;

        public ViewHolder(View itemView)
        {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvAddressLetter = itemView.findViewById(R.id.tv_address_letter);
            btnDeleteAddress = itemView.findViewById(R.id.btnDeleteAddress);
        }

        /**
         * Called through ItemTouchHelperViewHolder: a light gray background marks the selected
         * row, and onItemClear resets it to transparent.
         */
        @Override
        public void onItemSelected()
        {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear()
        {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }


    public interface OnItemListener
    {
        void pointEdited(int position);

        void pointMoved();

        void pointDeleted();
    }

}
