package com.quanevo.app.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.quanevo.app.Models.DurationDatum;
import com.quanevo.app.R;

import java.util.List;

/**
 * One row per entry, showing a name and a countdown of the time left.
 */
public class TimersListAdapter extends RecyclerView.Adapter<TimersListAdapter.ViewHolder> {

    private List<DurationDatum> timersList;
    private LayoutInflater mInflater;
    private Context context;
    // When the list's times arrived: each row counts down from then
    private final long createdAt = SystemClock.elapsedRealtime();

    public TimersListAdapter(Context context, List<DurationDatum> timersList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.timersList = timersList;

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.timers_list_rv_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view object in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return this.timersList.size();
    }


    // stores and recycles views as they are scrolled off screen

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView driverNameTV;
        CountdownView countDownView;

        ViewHolder(final View itemView) {
            super(itemView);

            driverNameTV = itemView.findViewById(R.id.driver_name_tv);
            countDownView = itemView.findViewById(R.id.count_down_view);

        }

        private void bind(int position) {
            DurationDatum durationData = timersList.get(position);
            driverNameTV.setText(durationData.getName());
            // getTimeLeft() is in minutes. A value of 5 gives 5 * 60 * 1000 = 300000 ms, less the
            // time since the list arrived.
            long millis = durationData.getTimeLeft() * 60 * 1000 - (SystemClock.elapsedRealtime() - createdAt);

            // A row scrolled back into view goes on from what is left; one whose time is up runs
            // down to zero at once.
            countDownView.start(Math.max(millis, 1));
        }

        @Override
        public void onClick(View view) {

        }
    }
}
