/*
 * Tests the cava:notify and cava:notify-ask prompts end to end. A JSON value schedules an alarm at
 * its time, and firing the alarm's PendingIntent runs Reminder, which shows the text. A non-JSON
 * value schedules nothing. The notification permission answer goes back to the page as a script
 * call.
 */
package ir.talvivia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTest {
    @Test
    public void notifySchedulesAnAlarmThatShowsTheText() throws Exception {
        start();
        // One minute ahead. The trigger time must equal it exactly, because Reminder.schedule
        // passes it straight to AlarmManager.
        long at = System.currentTimeMillis() + 60_000L;
        assertTrue(prompt("cava:notify", "{\"at\":" + at + ",\"text\":\"تمرین\"}"));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        // send() delivers the broadcast. Idling the main looper then runs Reminder.onReceive,
        // which posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("کاوا", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("تمرین", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notifyIgnoresAValueThatIsNotJson() throws Exception {
        start();
        // The prompt still reports itself handled, but schedule() returns on the JSON error before
        // setting any alarm.
        assertTrue(prompt("cava:notify", "tomorrow"));
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class))
                .getScheduledAlarms().isEmpty());
    }

    @Test
    public void askAnswersThePageWithTheSystemsAnswer() throws Exception {
        start();
        assertTrue(prompt("cava:notify-ask", ""));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = {"android.permission.POST_NOTIFICATIONS"};
        activity.onRequestPermissionsResult(code, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The window.CavaNotify guard makes the call do nothing on a page that does not define it.
        // Each later answer sends a new call, so a denial after a grant reports false.
        assertEquals("window.CavaNotify && CavaNotify.granted(true);",
                shadowOf(web).getLastEvaluatedJavascript());
        activity.onRequestPermissionsResult(code, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.CavaNotify && CavaNotify.granted(false);",
                shadowOf(web).getLastEvaluatedJavascript());
    }
}
