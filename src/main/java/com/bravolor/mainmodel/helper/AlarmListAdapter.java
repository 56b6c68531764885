package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmUtils;

import java.util.List;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * Lists the reminders: title, time, weekdays and an on/off switch. A tap on a row opens it for
 * editing, the switch turns it on or off.
 */
public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.AlarmViewHolder> {

    public interface AlarmActionListener {
        void onAlarmToggled(AlarmItem alarmItem, boolean enabled);

        void onAlarmSelected(int position);
    }

    private final Context context;
    private final AlarmActionListener listener;
    private final List items;

    public AlarmListAdapter(Context context, AlarmActionListener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @NonNull
    @Override
    public AlarmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.alarmListItem, parent, false);
        return new AlarmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmViewHolder holder, int position) {
        final AlarmItem item = (AlarmItem) items.get(position);
        holder.title.setText(item.title);
        holder.time.setText(formatTime(item));
        holder.days.setText(formatDays(item.selectedDays));

        // The listener is cleared while the state is set, so binding does not report a toggle.
        holder.enabledSwitch.setOnCheckedChangeListener(null);
        holder.enabledSwitch.setChecked(item.enabled);
        holder.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onAlarmToggled(item, isChecked);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getBindingAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onAlarmSelected(pos);
                }
            }
        });
    }

    private String formatTime(AlarmItem item) {
        if (item.is24hours) {
            return item.getHour() + ":" + item.getMinute();
        }
        int hour = item.hour % 12 == 0 ? 12 : item.hour % 12;
        return hour + ":" + item.getMinute() + (item.hour < 12 ? " AM" : " PM");
    }

    private String formatDays(List<Integer> days) {
        if (days == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Monday first, Sunday last, whatever order the days were stored in.
        int[] order = {2, 3, 4, 5, 6, 7, 1};
        for (int day : order) {
            if (days.contains(day)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(AlarmUtils.getWeekdayShortName(day, context));
            }
        }
        return builder.toString();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class AlarmViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView time;
        final TextView days;
        final SwitchCompat enabledSwitch;

        AlarmViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(IdRes.alarmItemTitle);
            time = itemView.findViewById(IdRes.alarmItemTime);
            days = itemView.findViewById(IdRes.alarmItemDays);
            enabledSwitch = itemView.findViewById(IdRes.alarmItemSwitch);
        }
    }
}
