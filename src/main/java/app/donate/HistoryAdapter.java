/*
 * Shows a numbered list of PageRef entries in a RecyclerView. Each row gives its place in the list
 * and a date formatted by how recent the entry is. onCreateViewHolder inflates the row, the
 * private ViewHolder caches its two TextViews, and onBindViewHolder fills them from the item at
 * the bound position.
 */
package app.donate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.resources.IdRes;
import app.resources.LayoutRes;

import app.dictionary.PageRef;

/**
 * Holds the caller's list as given. Every element is cast to PageRef when it is bound, so an
 * element of any other type fails with a ClassCastException.
 */
public class HistoryAdapter extends RecyclerView.Adapter {
    Context context;
    List items;

    public HistoryAdapter(Context context, List list) {
        this.context = context;
        this.items = list;
    }

    public int getItemCount() {
        return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageRef item = (PageRef) this.items.get(position);
        ViewHolder holder2 = (ViewHolder) holder;
        // item.timestamp is taken as seconds. The long literal makes the product a long, so 90
        // seconds becomes 90000 ms and the value cannot overflow int.
        Date netDate = new Date(item.timestamp * 1000L);
        long timestamp = System.currentTimeMillis();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(new Date(netDate.getTime()));

        // cal2 holds the current moment, so the year, month and day comparisons below choose the
        // format relative to today in the default time zone.
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(timestamp));

        int year1 = cal1.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        int day1 = cal1.get(Calendar.DAY_OF_MONTH);

        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH);
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);

        // Today shows the time, this year the day and month, older entries the full date.
        String dateStr = year1 == year2 ? month1 == month2 ? day1 == day2 ?
                new SimpleDateFormat(AppUtils.is24HourFormat(context)
                        ? "HH:mm" : "hh:mm a").format(cal1.getTime()).toLowerCase(Locale.ENGLISH)
                : new SimpleDateFormat("dd MMMM").format(cal1.getTime()).toLowerCase(Locale.ENGLISH) :
                new SimpleDateFormat("dd MMMM").format(cal1.getTime()).toLowerCase(Locale.ENGLISH) :
                new SimpleDateFormat("MMMM dd, yyyy").format(cal1.getTime()).toLowerCase(Locale.ENGLISH);

        holder2.dateText.setText(dateStr);
        // Positions start at 0, so the first row reads "1. ".
        holder2.indexText.setText((position + 1) + ". ");
        holder2.itemView.setClickable(true);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies the layout parameters.
        return new ViewHolder(LayoutInflater.from(this.context).inflate(LayoutRes.itemHistory, parent, false));
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView indexText;
        public TextView dateText;

        ViewHolder(View itemView) {
            super(itemView);
            this.indexText = (TextView) itemView.findViewById(IdRes.itemIndex);
            this.dateText = (TextView) itemView.findViewById(IdRes.itemDate);
        }
    }
}
