/*
 * A RecyclerView adapter that lists drivers with a round photo, distance, product type, box id and
 * location. The row layout depends on whether the list sits in a dialog. The language from shared
 * preferences picks the distance unit and whether a localized product type is preferred. A tap on
 * the photo passes the Driver to DriversListInterface.goBackToHomeScreenWithDriverId. When
 * attached under a LinearLayoutManager, a scroll listener hides an overlay view on the first fully
 * visible row.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quanevo.app.Interfaces.DriversListInterface;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.R;

import java.text.DecimalFormat;
import java.util.List;

public class DriversListAdapter extends RecyclerView.Adapter<DriversListAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private int noOfDrivers;
    private DriversListInterface listener;
    private List<Driver> driversList;
    private boolean isFromDialog;
    private Context mContext;
    private String languageToLoad;
    private SharedPreferences prefs;

    /**
     * noOfDrivers is kept apart from driversList and drives getItemCount, so callers must pass a
     * count no larger than the list size.
     */
    public DriversListAdapter(Context context, int noOfDrivers, List<Driver> driversList, DriversListInterface listener, boolean isFromDialog) {
        mInflater = LayoutInflater.from(context);
        this.noOfDrivers = noOfDrivers;
        this.driversList = driversList;
        this.listener = listener;
        this.isFromDialog = isFromDialog;
        this.mContext = context;
        prefs = context.getSharedPreferences(
                "my_prefs", Context.MODE_PRIVATE);
        languageToLoad = prefs.getString("langSelected", "en"); // en for default
    }

    @NonNull
    @Override
    public DriversListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // Both layouts must define every view id the ViewHolder looks up, since one holder class
        // serves both.
        if (isFromDialog) {
            view = mInflater.inflate(R.layout.driver_list_item_dialog, parent, false);
        } else {
            view = mInflater.inflate(R.layout.drivers_list_item, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DriversListAdapter.ViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * The row count comes from noOfDrivers, not driversList.size(). A larger count makes bind
     * throw IndexOutOfBoundsException at driversList.get.
     */
    @Override
    public int getItemCount() {
        return noOfDrivers;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView driverIV;
        TextView distanceTV, themeTV, driverInfoTV, locationTV;
        RelativeLayout rlDistance;

        ViewHolder(View itemView) {
            super(itemView);
            driverIV = itemView.findViewById(R.id.driver_ImgVw);
            distanceTV = itemView.findViewById(R.id.distance_TV);
            themeTV = itemView.findViewById(R.id.theme_txtVW);
            driverInfoTV = itemView.findViewById(R.id.driver_info_TxtVw);
            locationTV = itemView.findViewById(R.id.location_TxtVw);
            rlDistance = itemView.findViewById(R.id.rl_distance);
            driverIV.setOnClickListener(this);
        }

        void bind(int position) {
            Driver driver = driversList.get(position);
            // relative image paths are served by the admin server
            String imageUrl = "";
            // Any value starting with "http", including https, is used as is. Anything else is
            // treated as a path and appended to the server base URL. getImage() must not be null.
            if (driver.getImage().startsWith("http")) {
                imageUrl = driver.getImage();
            }else{
                imageUrl = "http://203.0.113.10:8000/" +driver.getImage();
            }
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_placeholder_white) //Image while loading
                    .error(R.drawable.ic_placeholder_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH); //Priority for glide to load image

            //CircularProgressDrawable is an indeterminate spinner that renders similar to MaterialProgressBar
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
            circularProgressDrawable.setStrokeWidth(5f); // set the circular progressbar stroke width
            circularProgressDrawable.setCenterRadius(30f); // set the circular progressbar radius
            circularProgressDrawable.start();

            // The spinner given after apply replaces the options' placeholder while loading, and
            // the placeholder icon still shows on error. circleCrop makes the photo round.
            Glide.with(itemView.getContext())
                    .load(Uri.parse(imageUrl))
                    .apply(options)
                    .circleCrop()
                    .placeholder(circularProgressDrawable) //Image while loading
                    .into(driverIV);
            String distance = "";
            try {
                String mSuffix = "";
                if (languageToLoad.equals("en"))
                    mSuffix = "km";
                else mSuffix = "ק\"מ";
                // "#.#" keeps at most one decimal and drops a trailing zero: 3.46 becomes "3.5 km"
                // and 2.0 becomes "2 km". If formatting throws, distance stays empty and the view
                // is cleared.
                distance += new DecimalFormat("#.#").format(driver.getDistance()) + " " + mSuffix;
            } catch (Exception e) {
                e.printStackTrace();
            }
            rlDistance.setVisibility(View.VISIBLE);
            distanceTV.setText(distance);
            String productType = "";
            // In any language other than English, the localized product type is used when present
            // and the default type otherwise. getProductType() must then be non-null for
            // toUpperCase.
            if (languageToLoad.equalsIgnoreCase("en")) {
                productType = driver.getProductType();
            }else{
                if (driver.getProductTypeH()!=null) {
                    productType = driver.getProductTypeH();
                }else{
                    productType = driver.getProductType();
                }
            }
            themeTV.setText(productType.toUpperCase());
            driverInfoTV.setText(driver.getBoxUniqueId());
            String location = "";
            // A real-location flag of "1" shows the driver's real address, and any other value
            // shows the box address. getRealLocation() must not be null. A null or empty address
            // clears the text so a reused row shows no stale location.
            if (driver.getRealLocation().equalsIgnoreCase("1")) {
                location = driver.getRealAddress();
            } else {
                location = driver.getBoxAddress();
            }
            if (location != null && !location.equals(""))
                locationTV.setText(location);
            else
                locationTV.setText("");
        }

        /**
         * Only the photo has a click listener, so taps elsewhere on the row do nothing.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == driverIV.getId()) {
                Driver driver = driversList.get(getAdapterPosition());
                listener.goBackToHomeScreenWithDriverId(driver);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The listener is added only when the manager is a LinearLayoutManager and the adapter
        // already has rows at attach time. An empty adapter attached first gets no listener.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            if (getItemCount() > 0) {
                final LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
                        // visible, and that case is skipped. Otherwise the row's transparent_view
                        // is set invisible on every scroll event.
                        int firstVisible = llm.findFirstCompletelyVisibleItemPosition();
                        if (firstVisible > -1) {
                            View child = llm.findViewByPosition(firstVisible);
                            View transparent_view = child.findViewById(R.id.transparent_view);
                            transparent_view.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
    }
}
