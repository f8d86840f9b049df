/*
 * Shows a route's client addresses as lettered stops. Each row gets a letter and a label (from,
 * via or to) according to its position, address text chosen by whether the address belongs to an
 * institution, and a favourite toggle. The favourite state lives in AppSettings: a click flips it
 * there and rebinds the row, so the icon is redrawn from the stored state. The list is held as
 * passed to the constructor.
 */
package ru.ixsalia.activities.details;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;

public class HistoryAddressesAdapter extends RecyclerView.Adapter<HistoryAddressesAdapter.ViewHolder> {

    private final List<ClientAddress> addresses;

    public HistoryAddressesAdapter(List<ClientAddress> addresses) {
        this.addresses = addresses;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_history_address, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ClientAddress clientAddress = addresses.get(position);
        bindMarker(holder, position);
        bindAddress(holder, clientAddress);
        bindFavorite(holder, position, clientAddress);
    }

    private void bindFavorite(@NonNull ViewHolder holder, int position, ClientAddress clientAddress) {
        holder.ivFavorite.setImageResource(
                AppSettings.isFavorite(clientAddress) ? R.drawable.ic_fav_selected : R.drawable.ic_fav_empty);
        holder.ivFavorite.setOnClickListener(v -> {
            if (AppSettings.isFavorite(clientAddress)) {
                AppSettings.removeFavoriteAddress(clientAddress);
            } else {
                AppSettings.addFavoriteAddress(clientAddress);
            }
            // The position captured at bind time is rebound; onBindViewHolder runs again and
            // re-reads the favourite state from AppSettings to pick the icon.
            this.notifyItemChanged(position);
        });
    }

    private void bindMarker(@NonNull ViewHolder holder, int position) {
        // The first row is "from", the last is "to" and all others are "via"; in a one-item list
        // the row is "from", because position 0 is tested first.
        int labelResource = position == 0 ? R.string.order_details_screen_addresses_from
                : position == getItemCount() - 1 ? R.string.order_details_screen_addresses_to
                : R.string.order_details_screen_addresses_via;
        holder.tvMarkerLabel.setText(labelResource);
        // Position 0 gives code point 0x410, position 1 gives 0x411, and so on.
        holder.tvMarkerLetter.setText(String.valueOf((char) (0x410 + position))); // Rus/Cyrillic alphabet
    }

    private void bindAddress(@NonNull ViewHolder holder, ClientAddress clientAddress) {
        // An address with a non-empty institution id shows the institution as the primary line, as
        // "type [name]" when a type name exists. The secondary line shows street and house number,
        // the street alone, or the institution name when the street is empty.
        if (!clientAddress.getInstitutionInfo().getInstId().isEmpty()) {
            holder.tvAddressPrimary.setText(clientAddress.getInstitutionInfo().getInstName());
            if (!clientAddress.getInstitutionInfo().getTypeName().isEmpty()) {
                holder.tvAddressPrimary.setText(clientAddress.getInstitutionInfo().getTypeName() + " [" + clientAddress.getInstitutionInfo().getInstName() + "]");
            }
            if (clientAddress.getStreetName().isEmpty()) {
                holder.tvAddressSecondary.setText(clientAddress.getInstitutionInfo().getInstName());
            } else if (!clientAddress.getStreetName().isEmpty()) {
                holder.tvAddressSecondary.setText(clientAddress.getStreetName());
                if (!clientAddress.getHomeNum().isEmpty()) {
                    holder.tvAddressSecondary.setText(clientAddress.getStreetName() + ", " + clientAddress.getHomeNum());
                }
            }
            // Visibility is set on every bind because a recycled holder may still have the
            // secondary line hidden from an earlier non-institution row.
            holder.tvAddressPrimary.setVisibility(View.VISIBLE);
            holder.tvAddressSecondary.setVisibility(View.VISIBLE);
        } else {
            if (clientAddress.isPoint()) {
                holder.tvAddressPrimary.setText(clientAddress.getStreetName());
            } else {
                holder.tvAddressPrimary.setText(clientAddress.getStreetName() + ", " + clientAddress.getHomeNum());
            }
            holder.tvAddressSecondary.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMarkerLetter;
        TextView tvMarkerLabel;
        TextView tvAddressPrimary;
        TextView tvAddressSecondary;
        ImageView ivFavorite;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMarkerLetter = itemView.findViewById(R.id.tvMarkerLetter);
            tvMarkerLabel = itemView.findViewById(R.id.tvMarkerLabel);
            tvAddressPrimary = itemView.findViewById(R.id.tvAddressPrimary);
            tvAddressSecondary = itemView.findViewById(R.id.tvAddressSecondary);
            ivFavorite = itemView.findViewById(R.id.ivFavorite);
        }
    }
}
