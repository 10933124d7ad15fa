package com.belreno.alertstar.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belreno.alertstar.R;

/**
 * Fired by the alarm MyUtils.setAgendaAlarm schedules; shows the agenda as a notification.
 */
public class AgendaAlarmReceiver extends BroadcastReceiver {
    static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra(EXTRA_CONTENT);
        MyUtils.sendNotification(context, context.getString(R.string.agenda_alert),
                context.getString(R.string.its_time_for_agenda_) + " " + (content == null ? "" : content),
                R.drawable.app_icon_round);
    }
}
