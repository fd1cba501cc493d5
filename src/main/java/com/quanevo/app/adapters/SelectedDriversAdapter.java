/*
 * Shows a list of drivers by box name and marks one of them as selected. Each bind enlarges and
 * fully shows the row at the selected position and fades the rest. A click moves the selection,
 * refreshes every row so the highlight follows, and then reports the driver and its index to the
 * listener.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Interfaces.SelectedDriversListInterface;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.R;

import java.util.List;

public class SelectedDriversAdapter extends RecyclerView.Adapter<SelectedDriversAdapter.ViewHolder> {

    private List<Driver> selectedDrivers;
    private LayoutInflater mInflater;
    /**
     * Index of the highlighted row. The constructor replaces the default 0 with the caller's
     * value, and clearDrivers leaves it unchanged.
     */
    private int selectedPosition = 0;
    private SelectedDriversListInterface listener;
    private SharedPreferences prefs;

    public SelectedDriversAdapter(Context context, List<Driver> selectedDrivers, SelectedDriversListInterface listener, int selectedPosition) {
        this.mInflater = LayoutInflater.from(context);
        this.selectedDrivers = selectedDrivers;
        this.listener = listener;
        this.selectedPosition = selectedPosition;
        this.prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    // inflates the row layout from xml when needed
    @Override
    public SelectedDriversAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.selected_drivers_list_item, parent, false);
        SelectedDriversAdapter.ViewHolder viewHolder = new SelectedDriversAdapter.ViewHolder(view);
        return viewHolder;
    }

    // binds the data to the view object in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Both branches set alpha and scale, so a recycled holder never keeps the look of the row
        // it showed before.
        if (selectedPosition == position) {
            holder.itemView.setAlpha(1.0f);
            holder.itemView.setScaleX(1.07f);
            holder.itemView.setScaleY(1.07f);
        } else {
            holder.itemView.setAlpha(0.3f);
            holder.itemView.setScaleX(1);
            holder.itemView.setScaleY(1);
        }

        // The click uses the position from this bind. The full refresh moves the highlight to the
        // clicked row and fades the old one before the listener hears of the choice.
        holder.itemView.setOnClickListener(v -> {
            selectedPosition = position;
            notifyDataSetChanged();
            listener.onDriverClick(selectedDrivers.get(selectedPosition), selectedPosition);
        });
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return selectedDrivers.size();
    }

    public void clearDrivers() {
        if (selectedDrivers != null) {
            // Empties the very list the caller passed in, since the field holds that reference
            // rather than a copy.
            selectedDrivers.clear();
            notifyDataSetChanged();
        }

    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView numInWheelTV;
        TextView driverInfoTV;

        ViewHolder(View itemView) {
            super(itemView);
            numInWheelTV = itemView.findViewById(R.id.num_in_wheel_tv);
            driverInfoTV = itemView.findViewById(R.id.driver_name_and_no);
        }

        void bind(int position) {
            Driver item = selectedDrivers.get(position);
            String boxNameText = "";
            // The language is read again on each bind, so a change shows on the next refresh.
            // Non-English uses the alternate box name with no fallback to the English one, and a
            // null name becomes empty text.
            String languageToLoad = prefs.getString("langSelected", "en");

            if (languageToLoad.equalsIgnoreCase("en")) {
                boxNameText = item.getBoxName();
            } else {
                boxNameText = item.getBoxNameH();
            }

            if (boxNameText == null) {
                boxNameText = "";
            }

            driverInfoTV.setText(boxNameText);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
