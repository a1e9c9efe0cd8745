/*
 * Carries schedule data from the web layer into native background notifications. configure stores
 * the queue, lead times and per-date outage ranges in the preferences file that
 * ScheduleAlarmHelper reads, schedules alarms from them, and keeps a network-bound periodic
 * WorkManager job and a SyncTickReceiver tick running. Disabling tears all three down.
 * notifyIfChanged compares signatures stored under "sig:queue:date" keys, the same keys configure
 * seeds, to decide whether to post a schedule-change notification. Two more methods report whether
 * the app is exempt from battery optimization and ask the user to grant that exemption.
 */
package dalrezo.pl.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Capacitor-плагін для фонової синхронізації графіка.
 *
 *  configure(enabled, queue, label, offLead, onLead, todayPeriods, tomorrowPeriods, todaySig, tomorrowSig)
 *      Зберігає чергу, лід-таймінги й розклад у SharedPreferences і переплановує
 *      будильники на сьогодні + завтра. Якщо вимкнено або черга порожня —
 *      скасовує будильники, tick і періодичну задачу.
 *
 *  notifyIfChanged(queue, iso, signature, title, body, isToday, available)
 *      Запам'ятовує сигнатуру графіка; якщо вона змінилась і графік на сьогодні
 *      або вже доступний — показує сповіщення про зміну графіка.
 */
@CapacitorPlugin(name = "BackgroundSync")
public class BackgroundSyncPlugin extends Plugin {

  @PluginMethod
  public void configure(PluginCall call) {
    Context context = getContext();
    SharedPreferences prefs = context.getSharedPreferences(
        ScheduleAlarmHelper.PREFS, Context.MODE_PRIVATE);

    // Boolean.TRUE.equals treats a null result as disabled.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    String queue = call.getString("queue", "");
    String label = call.getString("label", "");
    int offLead = call.getInt("offLead", 30);
    int onLead = call.getInt("onLead", 30);

    // Only the enabled flag is cleared; queue, ranges and signatures stay in preferences, and
    // rescheduleFromPrefs checks this flag before doing anything.
    if (!enabled || queue == null || queue.isEmpty()) {
      // Синхронізацію вимкнено або черга порожня.
      prefs.edit().putBoolean("enabled", false).apply();
      ScheduleAlarmHelper.cancelAllAlarms(context);
      SyncTickReceiver.cancelTick(context);
      // This unique work name must match the one used in enqueueUniquePeriodicWork below, or the
      // periodic job would survive disabling.
      WorkManager.getInstance(context).cancelUniqueWork(ScheduleSyncWorker.WORK_NAME);
      JSObject result = new JSObject();
      result.put("scheduled", 0);
      call.resolve(result);
      return;
    }

    // The two ISO dates become suffixes of the "ranges:" and "sig:" keys, so each day's data is
    // stored separately and can later be found by date.
    Calendar today = Calendar.getInstance();
    String todayIso = ScheduleAlarmHelper.isoDate(today);
    Calendar tomorrow = (Calendar) today.clone();
    tomorrow.add(Calendar.DATE, 1);
    String tomorrowIso = ScheduleAlarmHelper.isoDate(tomorrow);

    JSArray todayArr = call.getArray("todayPeriods");
    JSArray tomorrowArr = call.getArray("tomorrowPeriods");
    List<ScheduleAlarmHelper.Range> todayRanges = extractRanges(todayArr);
    List<ScheduleAlarmHelper.Range> tomorrowRanges = extractRanges(tomorrowArr);

    // Signatures default to null, so a missing value writes nothing.
    String todaySig = call.getString("todaySig", null);
    String tomorrowSig = call.getString("tomorrowSig", null);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("enabled", true);
    editor.putString("queue", queue);
    editor.putString("label", label != null ? label : "");
    editor.putInt("offLead", offLead);
    editor.putInt("onLead", onLead);
    editor.putString("ranges:" + todayIso, ScheduleAlarmHelper.rangesToJson(todayRanges));
    editor.putString("ranges:" + tomorrowIso, ScheduleAlarmHelper.rangesToJson(tomorrowRanges));

    // A signature is stored only when none exists for that queue and date, so configure never
    // overwrites one. This gives notifyIfChanged a baseline, and the first real change it sees
    // produces a notification instead of just being recorded.
    if (todaySig != null && !prefs.contains("sig:" + queue + ":" + todayIso)) {
      editor.putString("sig:" + queue + ":" + todayIso, todaySig);
    }
    if (tomorrowSig != null && !prefs.contains("sig:" + queue + ":" + tomorrowIso)) {
      editor.putString("sig:" + queue + ":" + tomorrowIso, tomorrowSig);
    }
    editor.apply();

    // scheduleAlarms cancels earlier alarms itself, so repeated configure calls replace alarms
    // rather than add to them. count is the number actually set, capped by its slot limit.
    int count = ScheduleAlarmHelper.scheduleAlarms(context, queue, label, offLead, onLead,
        todayRanges, tomorrowRanges);

    // 1) Періодична WorkManager-задача раз на 15 хв за наявності мережі.
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    // 15 minutes is the smallest period WorkManager accepts for periodic work.
    PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
            ScheduleSyncWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build();
    // KEEP leaves an already queued job and its timing untouched, so frequent configure calls do
    // not restart the period.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        ScheduleSyncWorker.WORK_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        work
    );
    // 2) Планування наступного tick-а SyncTickReceiver.
    SyncTickReceiver.scheduleNextTick(context);

    JSObject result = new JSObject();
    result.put("scheduled", count);
    call.resolve(result);
  }

  @PluginMethod
  public void notifyIfChanged(PluginCall call) {
    Context context = getContext();
    SharedPreferences prefs = context.getSharedPreferences(
        ScheduleAlarmHelper.PREFS, Context.MODE_PRIVATE);

    String queue = call.getString("queue", "");
    String iso = call.getString("iso", "");
    String signature = call.getString("signature", "");
    String title = call.getString("title", "");
    String body = call.getString("body", "");
    boolean isToday = Boolean.TRUE.equals(call.getBoolean("isToday", true));
    boolean available = Boolean.TRUE.equals(call.getBoolean("available", false));

    JSObject result = new JSObject();
    // A missing queue or date resolves with notified false. The signature only has to be non-null,
    // so an empty string is compared like any other value.
    if (queue == null || queue.isEmpty() || iso == null || iso.isEmpty() || signature == null) {
      result.put("notified", false);
      call.resolve(result);
      return;
    }

    String key = "sig:" + queue + ":" + iso;
    String prev = prefs.getString(key, null);
    // The first signature seen for a queue and date is stored as the baseline and nothing is
    // shown.
    if (prev == null) {
      prefs.edit().putString(key, signature).apply();
      result.put("notified", false);
      call.resolve(result);
      return;
    }
    if (prev.equals(signature)) {
      result.put("notified", false);
      call.resolve(result);
      return;
    }
    // The new signature is saved before the availability and title checks, so a change suppressed
    // by them is used up. Example: stored "A", then a call with "B", isToday false and available
    // false stores "B" and returns false; a later call with "B" and available true finds them
    // equal and does not notify.
    prefs.edit().putString(key, signature).apply();

    if (!isToday && !available) {
      // Графік на завтра ще недоступний — не сповіщаємо.
      result.put("notified", false);
      call.resolve(result);
      return;
    }
    if (title == null || title.isEmpty()) {
      result.put("notified", false);
      call.resolve(result);
      return;
    }

    // Fixed ids, 9101 for today and 9102 for tomorrow, plus a tag built from the date and queue,
    // make a newer change for the same date and queue replace the older notification. They are
    // distinct from the 10000-based ids used by alarm notifications.
    AlarmReceiver.showNotification(
        context,
        isToday ? 9101 : 9102,
        title,
        body != null ? body : "",
        "schedule-change:" + iso + ":" + queue
    );
    result.put("notified", true);
    call.resolve(result);
  }

  @PluginMethod
  public void isBatteryOptimizationIgnored(PluginCall call) {
    Context context = getContext();
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager is reported as ignored=true, so the caller is not prompted.
    boolean ignored = pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    JSObject result = new JSObject();
    result.put("ignored", ignored);
    call.resolve(result);
  }

  /**
   * Відкриває системний діалог дозволу ігнорувати оптимізацію батареї.
   * Якщо його не вдається відкрити — відкриває загальні налаштування
   * оптимізації батареї.
   */
  @PluginMethod
  public void requestIgnoreBatteryOptimization(PluginCall call) {
    Context context = getContext();
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // Nothing is opened when the app is already exempt. The call always resolves empty and never
    // reports what the user chose.
    if (pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
      try {
        Intent intent = new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.getPackageName())
        );
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      } catch (Exception ex) {
        try {
          Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
          fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(fallback);
        } catch (Exception ignored) {
          // пристрій без settings-секції, нічого вдіяти
        }
      }
    }
    call.resolve();
  }

  /**
   * Keeps only entries whose start and end are both two-digit HH:MM strings. A malformed or
   * non-object entry is skipped by itself without dropping the rest. "24:00" passes and Range
   * clamps it to 1440, while "7:30" is rejected.
   */
  private static List<ScheduleAlarmHelper.Range> extractRanges(JSArray arr) {
    List<ScheduleAlarmHelper.Range> out = new ArrayList<>();
    if (arr == null) return out;
    for (int i = 0; i < arr.length(); i++) {
      try {
        JSONObject obj = arr.getJSONObject(i);
        String start = obj.optString("start", "");
        String end = obj.optString("end", "");
        if (!start.matches("\\d{2}:\\d{2}") || !end.matches("\\d{2}:\\d{2}")) continue;
        out.add(new ScheduleAlarmHelper.Range(start, end));
      } catch (Exception ignored) {
        // пропускаємо битий запис
      }
    }
    return out;
  }
}
