/*
 * Shows saved order templates in a RecyclerView with a swipe layout on each row. onBindViewHolder
 * fills a row from an OrderTemplate: route points, tariff, payment method, optional equipment,
 * passenger phone and comment. It also wires taps to the three callbacks given to the constructor.
 * The adapter tracks which row's swipe layout is open, so opening another row or touching a
 * different one through onItemTouch closes the previous one.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.rambler.libs.swipe_layout.SwipeLayout;
import ru.ixsalia.R;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;

import rx.functions.Action1;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {

    Context context;
    List<OrderTemplate> data;
    LayoutInflater inflater;
    /**
     * Callbacks for a plain tap on the row and for edit and delete, which are reached both from
     * the swipe buttons and from the actions dialog.
     */
    private final Action1<OrderTemplate> onClick, onEdit, onDelete;
    /**
     * -1 means no row is open; it is set together with openedSwipeLayout and cleared together with
     * it.
     */
    private int openedSwipePosition = -1;
    private SwipeLayout openedSwipeLayout;

    public TemplateAdapter(List<OrderTemplate> data, Context context, Action1<OrderTemplate> onClick, Action1<OrderTemplate> onEdit, Action1<OrderTemplate> onDelete) {
        this.data = data;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onClick = onClick;
        this.onEdit = onEdit;
        this.onDelete = onDelete;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_item, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llHeader;
        LinearLayout vPoints;
        TextView tvTitle;
        View vActions;
        TextView tvBased;
        TextView tvPayType;
        SwipeLayout swipe;
        TextView tvEdit;
        TextView tvDelete;
        View vRoot;
        View vEquipments;
        TextView tvEquipments;
        View vComment;
        TextView tvComment;
        View vPassenger;
        TextView tvPassenger;

        public ViewHolder(View itemView) {
            super(itemView);
            llHeader = itemView.findViewById(R.id.llHeader);
            vPoints = itemView.findViewById(R.id.v_points);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            vActions = itemView.findViewById(R.id.vActions);
            tvBased = itemView.findViewById(R.id.tvBased);
            tvPayType = itemView.findViewById(R.id.tvPayType);
            swipe = itemView.findViewById(R.id.swipe);
            tvEdit = itemView.findViewById(R.id.tvEdit);
            tvDelete = itemView.findViewById(R.id.tvDelete);
            vRoot = itemView.findViewById(R.id.v_root);
            vEquipments = itemView.findViewById(R.id.vEquipments);
            tvEquipments = itemView.findViewById(R.id.tvEquipments);
            vComment = itemView.findViewById(R.id.vComment);
            tvComment = itemView.findViewById(R.id.tvComment);
            vPassenger = itemView.findViewById(R.id.vPassenger);
            tvPassenger = itemView.findViewById(R.id.tvPassenger);
            // Registered once per holder, so getAdapterPosition is read when the swipe happens
            // rather than captured at bind time.
            swipe.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {
                @Override
                public void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight) {
                    // Closes any other open row first, keeping at most one row swiped open.
                    closeOpenedSwipeLayout();
                    openedSwipeLayout = swipeLayout;
                    openedSwipePosition = getAdapterPosition();
                }

                @Override
                public void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight) {

                }

                @Override
                public void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                }

                @Override
                public void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                    // Clears the record only if the layout returning to the edge is the tracked
                    // one, so a different row settling back does not forget the open row.
                    if (openedSwipeLayout == swipeLayout) {
                        openedSwipeLayout = null;
                        openedSwipePosition = -1;
                    }
                }
            });
        }
    }

    /**
     * animateReset returns the tracked row to its closed state; with nothing open the call does
     * nothing.
     */
    public void closeOpenedSwipeLayout() {
        if (openedSwipeLayout != null) {
            openedSwipeLayout.animateReset();
            openedSwipeLayout = null;
            openedSwipePosition = -1;
        }
    }

    /**
     * Touching the row that is already open keeps it open; with row 3 open, onItemTouch(3) leaves
     * it alone and onItemTouch(5) closes it.
     */
    public void onItemTouch(int position) {
        // Игнорируем touch на уже открытом элементе
        if (openedSwipePosition != position) {
            closeOpenedSwipeLayout();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final OrderTemplate item = data.get(position);

        // Holders are recycled, so point rows left from the previous template must be removed
        // before this one's are added.
        holder.vPoints.removeAllViews();
        for (int i = 0; i < item.getPoints().size(); i++) {
            ClientAddress clientAddress = item.getPoints().get(i);
            View view = inflater.inflate(R.layout.item_template_point, null);
            TextView tvLabel = view.findViewById(R.id.tv_label);
            TextView tvValue = view.findViewById(R.id.tv_value);
            String label;
            // The first point is labelled "От ", the last "До " and any between "Через "; a single
            // point only gets "От " because i == 0 is checked first, and two points give От and
            // До.
            if (i == 0)
                label = "От ";
            else if (i == item.getPoints().size() - 1)
                label = "До ";
            else
                label = "Через ";
            tvLabel.setText(label);
            tvValue.setText(getAddressText(clientAddress));
            // Only the first point gets the red marker; the rest use the gray one.
            tvValue.setCompoundDrawablesWithIntrinsicBounds(i == 0 ? R.drawable.ic_marker_small_red : R.drawable.ic_marker_small_gray, 0, 0, 0);
            holder.vPoints.addView(view);
        }
        holder.tvTitle.setText(item.getTemplateName());
        holder.tvBased.setText(item.getTariffName());
        holder.tvPayType.setText(item.getPayMethodName());
        if (item.getAdditionalEquip().isEmpty()) {
            holder.vEquipments.setVisibility(View.GONE);
        } else {
            holder.vEquipments.setVisibility(View.VISIBLE);
            StringBuilder stringBuilder = new StringBuilder();
            // Each equipment value is followed by a newline, so the text ends with a line break;
            // two items A and B give "A\nB\n".
            for (String s : item.getAdditionalEquip().values()) {
                stringBuilder.append(s);
                stringBuilder.append("\n");
            }
            holder.tvEquipments.setText(stringBuilder.toString());
        }
        // Each optional section is hidden with GONE when empty so it takes no space, and set
        // VISIBLE again because a recycled holder may have hidden it.
        if (TextUtils.isEmpty(item.getClientPhone())) {
            holder.vPassenger.setVisibility(View.GONE);
        } else {
            holder.vPassenger.setVisibility(View.VISIBLE);
            holder.tvPassenger.setText(item.getClientPhone());
        }
        if (TextUtils.isEmpty(item.getComment())) {
            holder.vComment.setVisibility(View.GONE);
        } else {
            holder.vComment.setVisibility(View.VISIBLE);
            holder.tvComment.setText(item.getComment());
        }
        holder.vRoot.setOnClickListener(v -> {
            onClick.call(item);
        });
        // Returning true consumes the long press so it does not also fire the click listener.
        holder.vRoot.setOnLongClickListener(v -> {
            showActionsDialog(item);
            return true;
        });
        holder.tvEdit.setOnClickListener(v -> {
            onEdit.call(item);
        });
        holder.tvDelete.setOnClickListener(v -> {
            onDelete.call(item);
        });
        holder.vActions.setOnClickListener(v -> {
            showActionsDialog(item);
        });
    }

    /**
     * Dialog index 0 is edit and 1 is delete, matching the order of the two strings; any other
     * index is ignored.
     */
    private void showActionsDialog(OrderTemplate item) {
        new AlertDialog.Builder(context)
            .setItems(new CharSequence[]{
                    context.getResources().getString(R.string.common_edit),
                    context.getResources().getString(R.string.common_delete)
                }, (dialog, which) -> {
                if (which == 0) {
                    onEdit.call(item);
                } else if (which == 1) {
                    onDelete.call(item);
                }
            })
            .show();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Builds up to two lines: the institution type and name as "Type [Name]" when both are set, or
     * the name alone, then the street and house number joined by ", ". Street "Lenina" with house
     * "5" gives "Lenina, 5"; an empty street with house "5" gives ", 5".
     */
    private String getAddressText(ClientAddress clientAddress) {
        StringBuilder address = new StringBuilder();
        ClientAddress.InstitutionInfo institutionInfo = clientAddress.getInstitutionInfo();
        if (!institutionInfo.getTypeName().isEmpty() && !institutionInfo.getInstName().isEmpty()) {
            address.append(String.format("%s [%s]", institutionInfo.getTypeName(), institutionInfo.getInstName()));
            address.append("\n");
        } else if (!institutionInfo.getInstName().isEmpty()) {
            address.append(institutionInfo.getInstName());
            address.append("\n");
        }

        if (!clientAddress.getStreetName().isEmpty()) {
            address.append(clientAddress.getStreetName());
        }
        if (!clientAddress.getHomeNum().isEmpty()) {
            address.append(", ");
            address.append(clientAddress.getHomeNum());
        }
        return address.toString();
    }

    /**
     * Returns the position itself, so ids shift when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
