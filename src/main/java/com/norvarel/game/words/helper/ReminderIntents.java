/*
 * Hands reminders to other apps through system intents: an alarm through the AlarmClock set-alarm
 * action and a calendar event through the edit action for an event item. Both methods return
 * whether the intent was started and turn any exception into false.
 */
package com.norvarel.game.words.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.AlarmClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 用户提醒
 */
public class ReminderIntents {
    /**
     * 设置闹钟
     *
     * @param message    显示到通知栏的信息
     * @param time       触发时间(毫秒值)
     * @param daysOfWeek 逗号分隔的数字(1~7)
     * @param vibrate    是否需要振动
     * @param quiet      是否需要安静（不播放提醒声音）
     * @param skipUi     true - 不显示用户确认窗口;false - 显示确认
     * @see android.provider.AlarmClock
     */
    public static boolean setAlarm(Context context, String message, long time, String daysOfWeek,
                                   boolean vibrate, boolean quiet, boolean skipUi) {
        try {
            boolean canLaunch = false;
            Calendar calendar = Calendar.getInstance();
            // Only the local hour and minute of time are used; its date is dropped. Example: a
            // time falling at 07:30 in the default time zone gives hour 7 and minute 30.
            calendar.setTimeInMillis(time);

            final Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, calendar.get(Calendar.HOUR_OF_DAY))
                    .putExtra(AlarmClock.EXTRA_MINUTES, calendar.get(Calendar.MINUTE))
                    .putExtra(AlarmClock.EXTRA_MESSAGE, message);

            alarmIntent.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi);

            // The vibrate, ringtone and days extras are added only on API 19 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmIntent.putExtra(AlarmClock.EXTRA_VIBRATE, vibrate);
            }

            if (quiet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Quiet mode marks the alarm ringtone as silent instead of leaving the alarm app's
                // default sound.
                alarmIntent.putExtra(AlarmClock.EXTRA_RINGTONE, "silent");
            }

            if (!TextUtils.isEmpty(daysOfWeek) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ArrayList<Integer> days = new ArrayList<Integer>();
                // Example: "1,3,9,x" keeps 1 and 3, since 9 is out of range and x fails parsing; "
                // 3" with a space would also fail. If no entry survives, no days extra is sent.
                String[] dayNums = daysOfWeek.split(",");
                for (String str : dayNums) {
                    int num = -1;
                    try{
                        num = Integer.parseInt(str);
                    }catch (Exception e){}
                    if (num > 0 && num <= 7) {
                        days.add(num);
                    }
                }
                if (days.size() > 0) {
                    alarmIntent.putExtra(AlarmClock.EXTRA_DAYS, days);
                }
            }

            // Starts only when some app resolves the intent, so a device without an alarm app
            // returns false rather than throwing.
            if (alarmIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(alarmIntent);
                canLaunch = true;
            }
            return canLaunch;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 编辑日历事件
     *
     * @param title       标题
     * @param description 描述
     * @param location    地点
     * @param beginTime   开始时间(毫秒值)
     * @param endTime     结束时间(毫秒值)
     */
    public static boolean addCalendarEvent(Context context, String title, String description, String location,
                                           long beginTime, long endTime) {
        try {
            // Rejects only an untitled event that begins in the past; a titled past event or an
            // untitled future one proceeds.
            if (TextUtils.isEmpty(title) && beginTime < System.currentTimeMillis()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("title", title);
            intent.putExtra("beginTime", beginTime);
            // An end time at or before the start is left out.
            if (endTime > beginTime) {
                intent.putExtra("endTime", endTime);
            }
            if (!TextUtils.isEmpty(description)) {
                intent.putExtra("description", description);
            }
            if (!TextUtils.isEmpty(location)) {
                intent.putExtra("eventLocation", location);
            }
            // No resolve check here; a missing calendar app surfaces as an exception and returns
            // false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
