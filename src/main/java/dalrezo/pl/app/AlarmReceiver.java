/*
 * Turns alarm broadcasts into visible notifications, and the static display path is also used
 * directly by other callers. onReceive reads the id, title, body and tag extras and passes them to
 * showNotification. showNotification first makes sure the channel exists, then builds a
 * notification whose tap reopens MainActivity. The id serves as both the PendingIntent request
 * code and part of the notification key, so a later post with the same tag and id replaces the
 * earlier one instead of stacking.
 */
package dalrezo.pl.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Отримує будильник з ScheduleAlarmHelper і показує сповіщення
 * в каналі tryvoha (high importance).
 */
public class AlarmReceiver extends BroadcastReceiver {
  public static final String CHANNEL_ID = "tryvoha";
  public static final String EXTRA_ID = "notif_id";
  public static final String EXTRA_TITLE = "notif_title";
  public static final String EXTRA_BODY = "notif_body";
  public static final String EXTRA_TAG = "notif_tag";

  @Override
  public void onReceive(Context context, Intent intent) {
    // When there is no id extra, the fallback is the current time modulo 100000, which gives a
    // value in 0..99999.
    int id = intent.getIntExtra(EXTRA_ID, (int) (System.currentTimeMillis() % 100000));
    String title = intent.getStringExtra(EXTRA_TITLE);
    String body = intent.getStringExtra(EXTRA_BODY);
    String tag = intent.getStringExtra(EXTRA_TAG);
    // Intents with no title or no body are dropped silently, so no empty notification is posted.
    if (title == null || body == null) return;
    showNotification(context, id, title, body, tag);
  }

  public static void ensureChannel(Context context) {
    // Notification channels exist only from Android O; older versions take their priority from the
    // builder's setPriority.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // The channel is created only once, and an existing channel is left unchanged.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Відключення світла",
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Попередження про відключення та заживлення");
    channel.enableVibration(true);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(channel);
  }

  public static void showNotification(Context context, int id, String title, String body, String tag) {
    ensureChannel(context);
    NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
    // Nothing is built when the user has turned notifications off for the app.
    if (!nmc.areNotificationsEnabled()) return;

    Intent openIntent = new Intent(context, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(
        context,
        id,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_bolt)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setAutoCancel(true)
        .setContentIntent(pi);

    try {
      nmc.notify(tag, id, builder.build());
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS не виданий — нічого не робимо.
    }
  }
}
