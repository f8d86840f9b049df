/*
 * Shows a list of tariffs with a mark beside the currently chosen one and lets the user pick
 * another. The list and the chosen id travel in the arguments bundle built by create, and the view
 * setup reads them back to feed the adapter. Tapping a row removes this fragment and hands the
 * tariff to the map fragment found by its tag. The back icon only removes it.
 */
package ru.ixsalia.tariffs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.List;

import ru.ixsalia.R;
import ru.ixsalia.fragments.MapFragment;
import ru.ixsalia.structures.Tariff;

public class SelectTariffFragment extends Fragment {
    public static final String TAG = "SelectTariffFragment";

    public static SelectTariffFragment create(List<Tariff> tariffs, String selectedTariffId) {
        Bundle bundle = new Bundle();

        // The cast throws ClassCastException when the list's class does not implement
        // Serializable, so callers must pass one that does.
        bundle.putSerializable("Tariffs", (Serializable)tariffs);
        bundle.putString("SelectedTariffId", selectedTariffId);

        SelectTariffFragment fragment = new SelectTariffFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tariffs,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvTariffs = view.findViewById(R.id.rv_tariffs);
        rvTariffs.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false));
        rvTariffs.setAdapter(new TariffsAdapter(getTariffs(), getSelectedTariffId()));
        ImageView ivBack = view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    private void goBack() {
        // commit() schedules the removal rather than running it at once, so the fragment stays
        // attached for the rest of the calling method.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    private List<Tariff> getTariffs(){
        return (List<Tariff>)getArguments().getSerializable("Tariffs");
    }

    private String getSelectedTariffId(){
        return getArguments().getString("SelectedTariffId");
    }

    private void onTariffSelected(Tariff tariff){
        // Closing before notifying still works because the removal only runs after this method
        // returns.
        goBack();

        Fragment mapFragment = getActivity().getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        // When no fragment has that tag, or it is of another type, the choice is dropped but this
        // screen still closes.
        if (mapFragment!= null && mapFragment instanceof MapFragment) {
            ((MapFragment)mapFragment).onTariffSelected(tariff);
        }
    }

    /**
     * Non-static so that a row click can reach the enclosing fragment's onTariffSelected.
     */
    private class TariffsAdapter extends RecyclerView.Adapter<TariffViewHolder> {

        private final List<Tariff> tariffs;
        private final String selectedId;

        public TariffsAdapter(List<Tariff> tariffs, String selectedId) {
            this.tariffs = tariffs;
            this.selectedId = selectedId;
        }

        @Override
        public TariffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tariff, parent, false);
            return new TariffViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TariffViewHolder holder, int position) {
            final Tariff tariff = tariffs.get(position);
            // Set on every bind so that a recycled holder gets a listener for its current tariff
            // instead of the one it showed before.
            holder.vContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTariffSelected(tariff);
                }
            });
            holder.tvName.setText(tariff.getName());
            int minOrderTime = tariff.getMinOrderTime();
            // Integer.MAX_VALUE is shown as a dash and any other value as minutes, so 15 gives "15
            // мин.".
            holder.tvTiming.setText(Integer.MAX_VALUE == minOrderTime ? "-" : minOrderTime + " мин.");
            // Zero hides the text, and INVISIBLE rather than GONE keeps its space in the row.
            holder.tvTiming.setVisibility(minOrderTime == 0 ? View.INVISIBLE : View.VISIBLE);
            // selectedId must not be null, since a null id passed to create makes every bind throw
            // here.
            holder.ivSelected.setVisibility(selectedId.equals(tariff.getId()) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return tariffs.size();
        }
    }

    /**
     * Looks up each child view once per inflated row, so binding only assigns values.
     */
    private static class TariffViewHolder extends RecyclerView.ViewHolder{
        View vContent;
        TextView tvName;
        TextView tvTiming;
        ImageView ivSelected;

        TariffViewHolder(View itemView) {
            super(itemView);
            vContent = itemView.findViewById(R.id.v_content);
            tvName = itemView.findViewById(R.id.tv_title);
            tvTiming = itemView.findViewById(R.id.tv_timing);
            ivSelected = itemView.findViewById(R.id.iv_selected);
        }
    }
}
