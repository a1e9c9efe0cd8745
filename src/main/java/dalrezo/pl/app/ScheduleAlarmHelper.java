/*
 * Turns daily lists of outage periods into AlarmManager broadcasts that AlarmReceiver shows as
 * warnings. Ranges arrive as HH:MM pairs and are stored per date as JSON in preferences.
 * buildTimeline expands them into on/off/maybe segments measured in minutes since midnight.
 * scheduleAlarms takes each future off or maybe segment, computes its warning time, sorts the
 * warnings and registers up to sixty under consecutive request codes starting at 10000.
 * cancelAllAlarms shares those codes and the "scheduled_count" key, and runs before every new
 * batch so alarms from a larger earlier batch do not linger. rescheduleFromPrefs repeats the whole
 * scheduling from stored data alone.
 */
package dalrezo.pl.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Планувальник AlarmManager-будильників для відключень і заживлення.
 *
 * Налаштування та розклад зберігаються в SharedPreferences `dalrezo_bg_sync`.
 */
public class ScheduleAlarmHelper {

  /** Назва файлу SharedPreferences. */
  public static final String PREFS = "dalrezo_bg_sync";

  /** Тривалість «maybe»-сегмента (хв) після off-періоду. */
  private static final int SWITCH_WINDOW = 30;

  /** Максимальна кількість запланованих будильників. */
  private static final int MAX_ALARM_SLOTS = 60;

  /**
   * Minutes in a day, 1440: the end of every timeline and the clamp for range ends and formatted
   * times.
   */
  private static final int DAY_END = 24 * 60;

  /** Період відключення HH:MM–HH:MM; кінець обмежено кінцем доби. */
  public static class Range {
    public final String startStr;
    public final String endStr;
    public final int start;
    public final int end;
    /**
     * Parsing happens in the constructor, so a malformed string throws here, and callers check the
     * HH:MM shape first. Only the end is clamped. A range that crosses midnight, such as
     * "22:00"–"02:00", gives start 1320 and end 120, and buildTimeline discards it.
     */
    public Range(String startStr, String endStr) {
      this.startStr = startStr;
      this.endStr = endStr;
      this.start = toMinutes(startStr);
      this.end = Math.min(DAY_END, toMinutes(endStr));
    }
  }

  /** Сегмент таймлайна, побудований із списку Range-ів. */
  public static class Segment {
    /**
     * Bounds are minutes since midnight, and neighbouring segments share an endpoint: one ends
     * where the next starts.
     */
    public final int start;
    public final int end;
    public final String kind; // "on" | "off" | "maybe"
    public Segment(int start, int end, String kind) {
      this.start = start;
      this.end = end;
      this.kind = kind;
    }
  }

  // ─── Conversion helpers ───────────────────────────────────────────────────

  public static int toMinutes(String hhmm) {
    // Expects "HH:MM". For example, "07:45" gives 7*60+45 = 465. Input without a colon throws
    // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
    String[] parts = hhmm.split(":");
    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
  }

  public static String fromMinutes(int min) {
    // Because of the clamp to 0..1440, 1440 formats as "24:00" rather than wrapping to "00:00",
    // and negative input gives "00:00".
    int clamped = Math.max(0, Math.min(DAY_END, min));
    int h = clamped / 60;
    int m = clamped % 60;
    return String.format(Locale.US, "%02d:%02d", h, m);
  }

  public static String isoDate(Calendar c) {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
    // keeps the digits ASCII, which matters because the output becomes part of preference keys.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
  }

  /** Дата у форматі dd-MM-yyyy. */
  public static String siteDate(Calendar c) {
    return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
  }

  // ─── Storage helpers ──────────────────────────────────────────────────────

  /** Розпаковує JSON-список Range-ів, записаний rangesToJson(). */
  public static List<Range> parseRangesJson(String raw) {
    List<Range> out = new ArrayList<>();
    // Null or empty input gives an empty list. Entries are filtered by the same HH:MM check that
    // BackgroundSyncPlugin applies.
    if (raw == null || raw.isEmpty()) return out;
    try {
      JSONArray arr = new JSONArray(raw);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.getJSONObject(i);
        String start = o.optString("start", "");
        String end = o.optString("end", "");
        if (!start.matches("\\d{2}:\\d{2}") || !end.matches("\\d{2}:\\d{2}")) continue;
        out.add(new Range(start, end));
      }
    } catch (Exception ignored) {
      // пошкоджений JSON — повертаємо те, що встигли розібрати.
    }
    return out;
  }

  /**
   * The original strings are written, not the minute values, so parsing the result back rebuilds
   * identical ranges, clamp included.
   */
  public static String rangesToJson(List<Range> ranges) {
    JSONArray arr = new JSONArray();
    for (Range r : ranges) {
      try {
        JSONObject o = new JSONObject();
        o.put("start", r.startStr);
        o.put("end", r.endStr);
        arr.put(o);
      } catch (Exception ignored) { }
    }
    return arr.toString();
  }

  // ─── Time-line builder ────────────────────────────────────────────────────

  /**
   * Перетворює список off-Range-ів на timeline доби: on → off → maybe
   * (до SWITCH_WINDOW хв після, якщо не заходить на наступне відключення) → on.
   * Мерджить суміжні однакові сегменти.
   */
  public static List<Segment> buildTimeline(List<Range> offRanges) {
    List<Range> sorted = new ArrayList<>();
    for (Range r : offRanges) {
      // Empty and inverted ranges are dropped before sorting by start.
      if (r.end > r.start) sorted.add(r);
    }
    Collections.sort(sorted, Comparator.comparingInt((Range r) -> r.start));

    List<Segment> segs = new ArrayList<>();
    int cursor = 0;
    for (int i = 0; i < sorted.size(); i++) {
      Range r = sorted.get(i);
      Range next = i + 1 < sorted.size() ? sorted.get(i + 1) : null;
      // cursor marks the end of what has been emitted so far. An off range that starts before
      // cursor has its segment begin at cursor instead; one ending before cursor leaves it in place.
      if (r.start > cursor) segs.add(new Segment(cursor, r.start, "on"));
      segs.add(new Segment(Math.max(cursor, r.start), r.end, "off"));
      cursor = Math.max(cursor, r.end);
      // A maybe segment is added only when the whole window fits before the next outage, and it is
      // never shortened. Example: offs 08:00–12:00 and 12:20–14:00 give on 0–480 and off 480–720;
      // then maybeEnd 750 exceeds nextStart 740, so there is no maybe. Next come on 720–740, off
      // 740–840, maybe 840–870 and finally on 870–1440. An off range ending at 1440 gets no maybe
      // because maybeEnd is not greater than cursor.
      int maybeEnd = Math.min(DAY_END, cursor + SWITCH_WINDOW);
      int nextStart = next != null ? next.start : DAY_END;
      if (maybeEnd > cursor && maybeEnd <= nextStart && maybeEnd <= DAY_END) {
        segs.add(new Segment(cursor, maybeEnd, "maybe"));
        cursor = maybeEnd;
      }
    }
    if (cursor < DAY_END) segs.add(new Segment(cursor, DAY_END, "on"));

    // Merge adjacent same kind
    List<Segment> merged = new ArrayList<>();
    for (Segment s : segs) {
      // Empty or inverted segments produced by overlaps are dropped here. Merging needs the same
      // kind and exactly touching endpoints; for example, off 480–720 followed by off 720–800
      // becomes off 480–800.
      if (s.end <= s.start) continue;
      if (!merged.isEmpty()) {
        Segment last = merged.get(merged.size() - 1);
        if (last.kind.equals(s.kind) && last.end == s.start) {
          merged.set(merged.size() - 1, new Segment(last.start, s.end, last.kind));
          continue;
        }
      }
      merged.add(s);
    }
    return merged;
  }

  // ─── Schedule ─────────────────────────────────────────────────────────────

  /** Скасовує всі наші будильники й скидає лічильник. */
  public static void cancelAllAlarms(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Math.max probes at least all 60 slots, even when the stored count is lower or missing.
    // FLAG_NO_CREATE returns null for empty slots, so checking creates nothing. Matching depends
    // only on the receiver component and request code, because PendingIntent matching ignores
    // extras.
    int prev = Math.max(prefs.getInt("scheduled_count", 0), MAX_ALARM_SLOTS);
    for (int i = 0; i < prev; i++) {
      int requestCode = 10000 + i;
      Intent intent = new Intent(context, AlarmReceiver.class);
      PendingIntent existing = PendingIntent.getBroadcast(
          context,
          requestCode,
          intent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
      );
      if (existing != null) {
        am.cancel(existing);
        existing.cancel();
      }
    }
    prefs.edit().putInt("scheduled_count", 0).apply();
  }

  /**
   * Перечитує SharedPreferences і переплановує будильники на сьогодні й завтра;
   * якщо синхронізацію вимкнено — скасовує їх.
   */
  public static int rescheduleFromPrefs(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // These defaults match the ones configure uses: 30 minutes for both lead times.
    boolean enabled = prefs.getBoolean("enabled", false);
    String queue = prefs.getString("queue", "");
    String label = prefs.getString("label", "");
    int offLead = prefs.getInt("offLead", 30);
    int onLead = prefs.getInt("onLead", 30);
    if (!enabled || queue == null || queue.isEmpty()) {
      cancelAllAlarms(context);
      return 0;
    }
    // Ranges are looked up under today's and tomorrow's dates at the moment of the call. A missing
    // key parses to an empty list, and that day gets no alarms.
    Calendar now = Calendar.getInstance();
    String todayIso = isoDate(now);
    Calendar tomorrow = (Calendar) now.clone();
    tomorrow.add(Calendar.DATE, 1);
    String tomorrowIso = isoDate(tomorrow);
    List<Range> todayRanges = parseRangesJson(prefs.getString("ranges:" + todayIso, ""));
    List<Range> tomorrowRanges = parseRangesJson(prefs.getString("ranges:" + tomorrowIso, ""));
    return scheduleAlarms(context, queue, label, offLead, onLead, todayRanges, tomorrowRanges);
  }

  /**
   * Скасовує попередні будильники, будує timeline сьогодні + завтра і планує
   * будильник на кожен «off» та «maybe» сегмент, що починається в майбутньому,
   * за lead хвилин до старту. Якщо час попередження вже минув, а сегмент ще не
   * почався — сповіщення показується майже одразу (один раз на сегмент).
   */
  public static int scheduleAlarms(
      Context context,
      String queue,
      String label,
      int offLead,
      int onLead,
      List<Range> todayRanges,
      List<Range> tomorrowRanges
  ) {
    // Clearing every slot first means the loop below only has to fill slots 0..total-1.
    cancelAllAlarms(context);

    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return 0;

    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();

    Calendar todayCal = Calendar.getInstance();
    String todayIso = isoDate(todayCal);
    Calendar tomorrowCal = (Calendar) todayCal.clone();
    tomorrowCal.add(Calendar.DATE, 1);
    String tomorrowIso = isoDate(tomorrowCal);

    class PendingItem {
      long atMs;
      String title;
      String body;
      String tag;
    }
    List<PendingItem> items = new ArrayList<>();
    // Without a label, the queue is used instead; for example, queue "3" gives "Черга 3".
    String labelText = (label != null && !label.isEmpty()) ? label : ("Черга " + queue);

    for (int dayOffset = 0; dayOffset <= 1; dayOffset++) {
      List<Range> ranges = dayOffset == 0 ? todayRanges : tomorrowRanges;
      String dateIso = dayOffset == 0 ? todayIso : tomorrowIso;
      Calendar dayMidnight = dayOffset == 0 ? todayCal : tomorrowCal;
      if (ranges == null || ranges.isEmpty()) continue;

      List<Segment> segs = buildTimeline(ranges);
      for (Segment s : segs) {
        boolean isOff = "off".equals(s.kind);
        boolean isMaybe = "maybe".equals(s.kind);
        if (!isOff && !isMaybe) continue;

        int leadMin = isOff ? offLead : onLead;
        // The clone is set to the segment start's local clock time on its day, so a daylight-saving
        // change does not shift it. For example, start 870 on tomorrow's date gives 14:30 tomorrow.
        Calendar startTime = (Calendar) dayMidnight.clone();
        startTime.set(Calendar.HOUR_OF_DAY, s.start / 60);
        startTime.set(Calendar.MINUTE, s.start % 60);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        long startMs = startTime.getTimeInMillis();
        // Only segments that have not yet started are considered, so no warning is ever produced
        // for a segment already in progress.
        if (startMs <= now) continue; // повністю минулий

        Calendar notifyAt = (Calendar) startTime.clone();
        notifyAt.add(Calendar.MINUTE, -leadMin);

        // The tag names the day and start minute, so it identifies one segment across reschedules;
        // it is both the notification tag and the suffix of the fired key. Maybe segments use the
        // "on:" prefix and onLead because they mark the expected return of power.
        String tag = (isOff ? "off:" : "on:") + dateIso + ":" + s.start;
        String title = isOff
            ? "Світло вимкнуть о " + fromMinutes(s.start)
            : "Світло повернеться близько " + fromMinutes(s.start);

        // Example with offLead 30 and an off segment at 14:00: at 13:00 an alarm is set for 13:30.
        // At 13:45 the warning time has passed, so the else branch posts an almost immediate alarm
        // saying 15 minutes are left.
        if (notifyAt.getTimeInMillis() > now) {
          PendingItem item = new PendingItem();
          item.atMs = notifyAt.getTimeInMillis();
          item.title = title;
          item.body = labelText + " · черга " + queue + " · за " + leadMin + " хв";
          item.tag = tag;
          items.add(item);
        } else {
          // Час попередження вже минув — показуємо одразу, один раз.
          String fireKey = "fired:" + tag;
          // The fired flag makes the late warning one-shot, even though scheduling reruns on every
          // configure and rescheduleFromPrefs call.
          if (prefs.getBoolean(fireKey, false)) continue;
          prefs.edit().putBoolean(fireKey, true).apply();
          // Remaining time is rounded to whole minutes with a floor of 1. For example, 15 min 40 s
          // left gives 16, and 20 s left gives 1.
          long leftMin = Math.max(1L, Math.round((startTime.getTimeInMillis() - now) / 60000.0));
          PendingItem item = new PendingItem();
          // Even the late warning goes through AlarmManager like the others, so it shares their
          // slot numbering and is removed by cancelAllAlarms.
          item.atMs = now + 800L; // майже одразу
          item.title = title;
          item.body = labelText + " · черга " + queue + " · залишилось " + leftMin + " хв";
          item.tag = tag;
          items.add(item);
        }
      }
    }

    // Сортуємо за часом і обмежуємо кількістю слотів.
    Collections.sort(items, Comparator.comparingLong((PendingItem item) -> item.atMs));
    // Sorting before truncation keeps the 60 soonest warnings when there are more.
    int total = Math.min(items.size(), MAX_ALARM_SLOTS);

    // canScheduleExactAlarms exists only from Android S. Before S, exact alarms need no such
    // check; without permission, the inexact setAndAllowWhileIdle is used and the system may defer
    // it.
    boolean useExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || am.canScheduleExactAlarms();

    for (int i = 0; i < total; i++) {
      PendingItem item = items.get(i);
      int requestCode = 10000 + i;
      Intent intent = new Intent(context, AlarmReceiver.class);
      // The request code also becomes the notification id. FLAG_UPDATE_CURRENT replaces the extras
      // of any PendingIntent already in that slot.
      intent.putExtra(AlarmReceiver.EXTRA_ID, requestCode);
      intent.putExtra(AlarmReceiver.EXTRA_TITLE, item.title);
      intent.putExtra(AlarmReceiver.EXTRA_BODY, item.body);
      intent.putExtra(AlarmReceiver.EXTRA_TAG, item.tag);
      PendingIntent pending = PendingIntent.getBroadcast(
          context,
          requestCode,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      if (useExact) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.atMs, pending);
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.atMs, pending);
      }
    }

    // The stored count tells cancelAllAlarms how many slots were used, although it always probes
    // at least MAX_ALARM_SLOTS.
    prefs.edit().putInt("scheduled_count", total).apply();
    return total;
  }
}
