/*
 * A RecyclerView adapter for a drop-down list of drivers, using one row layout for every item.
 * Each row shows the driver's product type and a one-line summary. A tap on the row container
 * passes that Driver to DriversDropDownInterface.fetchAnotherDriverProducts.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Interfaces.DriversDropDownInterface;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.R;

import java.util.List;

public class DriversDropDownAdapter extends RecyclerView.Adapter<DriversDropDownAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private List<Driver> driversList;
    private DriversDropDownInterface listener;

    public DriversDropDownAdapter(Context context, List<Driver> driversList, DriversDropDownInterface listener) {
        this.mInflater = LayoutInflater.from(context);
        this.driversList = driversList;
        this.listener = listener;
    }
    @NonNull
    @Override
    public DriversDropDownAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.drivers_dropdown_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DriversDropDownAdapter.ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return driversList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView driverProductTypeTV, driverDetailsTV;
        LinearLayout containerLL;
        ViewHolder(View itemView) {
            super(itemView);
            containerLL = itemView.findViewById(R.id.driver_dropdown_item_container);
            driverProductTypeTV = itemView.findViewById(R.id.drvr_prdct_type_tv);
            driverDetailsTV = itemView.findViewById(R.id.drvr_details_tv);
            containerLL.setOnClickListener(this);
        }

        /**
         * The summary joins distance with a "km" suffix, driver name and box id using " | ". A
         * distance of 2.5 gives "2.5km | " followed by the name, " | " and the box id. The
         * distance is printed as the value converts to a string, with no rounding.
         */
        public void bind(int position) {
            Driver driver = driversList.get(position);
            driverProductTypeTV.setText(driver.getProductType());
            String driverDetails = driver.getDistance()+"km" + " | " + driver.getDriverName() + " | " + driver.getBoxId();
            driverDetailsTV.setText(driverDetails);
        }

        /**
         * The position is read at click time through getAdapterPosition rather than captured in
         * bind, so a holder reused for another row reports the driver it now shows.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == containerLL.getId()) {
                Driver driver = driversList.get(getAdapterPosition());
                listener.fetchAnotherDriverProducts(driver);
            }
        }
    }
}
