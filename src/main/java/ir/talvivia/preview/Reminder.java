package ir.talvivia.preview;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminders set by the page. The page sends {"at": epoch milliseconds, "text": text}; an inexact
 * alarm at that time reaches this receiver, which shows the text as a notification.
 */
public final class Reminder extends BroadcastReceiver {
    private static final String CHANNEL = "reminders";
    private static final String ID = "id";
    private static final String TEXT = "text";

    /** A value that is not such an object is ignored. */
    static void schedule(Context context, String value) {
        // A missing key, a value of the wrong type or text that is not JSON all end in the catch
        // below, and nothing is scheduled.
        long at;
        String text;
        try {
            JSONObject object = new JSONObject(value);
            at = object.getLong("at");
            text = object.getString("text");
        } catch (JSONException | RuntimeException ignored) {
            return;
        }
        // Each time and text gets its own request code, so waiting reminders do not replace each
        // other.
        int id = (at + "\n" + text).hashCode();
        Intent intent = new Intent(context, Reminder.class).putExtra(ID, id).putExtra(TEXT, text);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent. FLAG_IMMUTABLE
        // stops the sender from changing them.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // set() is inexact, so the alarm may fire after at. RTC_WAKEUP wakes the device. A time
        // already past fires at once.
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, at, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating it on every receive is harmless
        // because recreating an existing channel changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "یادآورها",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Every reminder shares this one pending intent, with request code 0 and no extras. It
        // only opens the app.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // A missing id extra falls back to 0.
        manager.notify(intent.getIntExtra(ID, 0), builder
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(label)
                .setContentText(intent.getStringExtra(TEXT))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
