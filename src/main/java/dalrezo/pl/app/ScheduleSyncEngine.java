/*
 * Fetches today's and tomorrow's outage schedule for the saved queue from the provider's web page,
 * caches it in the "dalrezo_bg_sync" preferences, notifies when a day's schedule changes, and
 * reschedules the outage alarms. syncNow drives everything: it reads settings and cached ranges,
 * calls fetchDay for each day (postSeldate, then parseHeadlineDate and parsePeriods), passes each
 * result to handleDayResult, and then hands the newest ranges to ScheduleAlarmHelper. Change
 * detection compares a per-day signature string kept under "sig:queue:date" against the one from
 * the new fetch. pruneOldPrefs runs last, so that only keys for today's and tomorrow's dates
 * survive.
 */
package dalrezo.pl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ScheduleSyncEngine {

    private static final String POE_URL = "https://www.poe.pl.ua/customs/newgpv-info.php";
    private static final String UA = "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";

    /**
     * Maps month names in the genitive case, as they appear after a day number in the page
     * headline, to month numbers 1–12 for parseHeadlineDate.
     */
    private static final Map<String, Integer> MONTHS_GEN = new HashMap<>();

    static {
        MONTHS_GEN.put("січня", 1);
        MONTHS_GEN.put("лютого", 2);
        MONTHS_GEN.put("березня", 3);
        MONTHS_GEN.put("квітня", 4);
        MONTHS_GEN.put("травня", 5);
        MONTHS_GEN.put("червня", 6);
        MONTHS_GEN.put("липня", 7);
        MONTHS_GEN.put("серпня", 8);
        MONTHS_GEN.put("вересня", 9);
        MONTHS_GEN.put("жовтня", 10);
        MONTHS_GEN.put("листопада", 11);
        MONTHS_GEN.put("грудня", 12);
    }

    /**
     * A missing ConnectivityManager counts as online, so the sync is still attempted. An active
     * network counts only if it reports internet capability.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Static synchronized, so calls from the worker and from the tick receiver's executor run one
     * at a time on the class lock. Returns true when no retry is needed (sync disabled, no queue,
     * notifications off, or today fetched). Returns false when offline or when today's fetch
     * failed; a failed tomorrow fetch does not affect the result.
     */
    public static synchronized boolean syncNow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ScheduleAlarmHelper.PREFS, Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        String queue = prefs.getString("queue", "");
        String label = prefs.getString("label", "");
        int offLead = prefs.getInt("offLead", 30);
        int onLead = prefs.getInt("onLead", 30);

        if (!enabled || queue == null || queue.isEmpty()) {
            return true;
        }
        // With notifications blocked, the sync is skipped and true is returned, so no retry is
        // queued.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return true;
        }
        if (!isOnline(context)) {
            return false;
        }

        Calendar today = Calendar.getInstance();
        String todayIso = ScheduleAlarmHelper.isoDate(today);
        String todaySite = ScheduleAlarmHelper.siteDate(today);
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrowIso = ScheduleAlarmHelper.isoDate(tomorrow);
        String tomorrowSite = ScheduleAlarmHelper.siteDate(tomorrow);

        // Cached ranges are loaded first, so alarms can still be scheduled from the last good data
        // if a fetch below fails.
        List<ScheduleAlarmHelper.Range> todayRanges = ScheduleAlarmHelper.parseRangesJson(
                prefs.getString("ranges:" + todayIso, ""));
        List<ScheduleAlarmHelper.Range> tomorrowRanges = ScheduleAlarmHelper.parseRangesJson(
                prefs.getString("ranges:" + tomorrowIso, ""));

        boolean success = true;
        // An empty label falls back to a generic queue name built from the queue id.
        String queueLabel = label != null && !label.isEmpty() ? label : ("Черга " + queue);

        DayFetch todayFetch = fetchDay(todayIso, todaySite, queue);
        if (todayFetch != null) {
            todayRanges = todayFetch.ranges;
            handleDayResult(context, prefs, queue, queueLabel, todayIso, true, todayFetch);
        } else {
            success = false;
        }

        DayFetch tomorrowFetch = fetchDay(tomorrowIso, tomorrowSite, queue);
        if (tomorrowFetch != null) {
            tomorrowRanges = tomorrowFetch.ranges;
            handleDayResult(context, prefs, queue, queueLabel, tomorrowIso, false, tomorrowFetch);
        }

        // Runs whether or not the fetches succeeded, using fresh ranges where available and cached
        // ones otherwise.
        ScheduleAlarmHelper.scheduleAlarms(
                context, queue, label, offLead, onLead, todayRanges, tomorrowRanges);
        pruneOldPrefs(prefs, todayIso, tomorrowIso);
        return success;
    }

    /**
     * Always stores the fetched ranges and signature before deciding whether to notify, so the
     * next sync compares against this result. No notification is shown on the first sync for a
     * date (no old signature) or when the signature is unchanged.
     */
    private static void handleDayResult(Context context, SharedPreferences prefs, String queue, String queueLabel,
                                        String iso, boolean today, DayFetch fetch) {
        String sigKey = "sig:" + queue + ":" + iso;
        String oldSig = prefs.getString(sigKey, null);
        // Stores an empty string for an unpublished day, which the next syncNow parses back as no
        // ranges.
        prefs.edit()
                .putString("ranges:" + iso,
                        fetch.available ? ScheduleAlarmHelper.rangesToJson(fetch.ranges) : "")
                .putString(sigKey, fetch.signature)
                .apply();

        if (oldSig == null || oldSig.equals(fetch.signature)) return;
        // Tomorrow's schedule turning unpublished is not announced; today's is.
        if (!today && !fetch.available) {
            return;
        }

        String title = (today ? "Графік змінився" : "Графік на завтра змінився") + " · черга " + queue;
        String scope = today ? "сьогодні" : "завтра";
        String summary = formatRangesSummary(fetch.ranges, fetch.available);
        String diff = buildChangeDetail(oldSig, fetch.ranges, fetch.available, today);
        String body = queueLabel + ": " + summary;
        if (!diff.isEmpty()) {
            body += " · " + diff;
        }
        // A change from the "empty" signature to a published schedule gets a "published" title
        // instead of a "changed" title.
        if ("empty".equals(oldSig) && fetch.available) {
            title = "Опубліковано графік на " + scope;
        }

        // Today and tomorrow use different notification ids, so one day's notice does not replace
        // the other's.
        AlarmReceiver.showNotification(context, today ? 9101 : 9102, title, body,
                "schedule-change:" + iso + ":" + queue);
    }

    /**
     * Builds the extra text after the summary. When the old signature holds ranges, it adds the
     * change in total off-time; for today it also adds the current or next outage. Example: old
     * off total 240 min and new 300 min gives delta 60, which becomes "+1 г без світла". Returns
     * "" when the day is unpublished.
     */
    private static String buildChangeDetail(String oldSig, List<ScheduleAlarmHelper.Range> newRanges,
                                            boolean available, boolean today) {
        if (!available) return "";
        List<String> parts = new ArrayList<>();
        if (oldSig != null && !"empty".equals(oldSig)) {
            List<ScheduleAlarmHelper.Range> oldRanges = parseSignatureRanges(oldSig);
            int oldMin = totalOffMinutes(oldRanges);
            int newMin = totalOffMinutes(newRanges);
            int delta = newMin - oldMin;
            if (delta > 0) {
                parts.add("+" + formatDuration(delta) + " без світла");
            } else if (delta < 0) {
                parts.add("-" + formatDuration(-delta) + " без світла");
            } else {
                parts.add("тривалість без змін");
            }
        }
        if (today) {
            Calendar now = Calendar.getInstance();
            // Minutes since midnight, e.g. 14:30 gives 870, compared against segment starts and
            // ends from buildTimeline.
            int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            List<ScheduleAlarmHelper.Segment> timeline = ScheduleAlarmHelper.buildTimeline(newRanges);
            ScheduleAlarmHelper.Segment current = null;
            ScheduleAlarmHelper.Segment nextOff = null;
            for (ScheduleAlarmHelper.Segment seg : timeline) {
                if (nowMin >= seg.start && nowMin < seg.end) current = seg;
                // Keeps the first "off" segment that starts after now; the timeline is assumed to
                // be in time order.
                if (nextOff == null && "off".equals(seg.kind) && seg.start > nowMin) nextOff = seg;
            }
            if (current != null && "off".equals(current.kind)) {
                parts.add("зараз без світла до " + ScheduleAlarmHelper.fromMinutes(current.end));
            } else if (nextOff != null) {
                int waitMin = nextOff.start - nowMin;
                parts.add("до відключення " + formatDuration(Math.max(0, waitMin))
                        + " (о " + ScheduleAlarmHelper.fromMinutes(nextOff.start) + ")");
            } else {
                parts.add("відключень більше немає");
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(" · ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Reverses the DayFetch signature format "HH:MM-HH:MM|HH:MM-HH:MM". Pieces that are not
     * exactly two HH:MM halves are skipped, and null, "" or "empty" yield an empty list.
     */
    private static List<ScheduleAlarmHelper.Range> parseSignatureRanges(String sig) {
        List<ScheduleAlarmHelper.Range> result = new ArrayList<>();
        if (sig == null || sig.isEmpty() || "empty".equals(sig)) return result;
        for (String part : sig.split("\\|")) {
            String[] halves = part.split("-");
            if (halves.length == 2 && halves[0].matches("\\d{2}:\\d{2}") && halves[1].matches("\\d{2}:\\d{2}")) {
                result.add(new ScheduleAlarmHelper.Range(halves[0], halves[1]));
            }
        }
        return result;
    }

    /**
     * Sums the lengths of "off" segments from the timeline, not of the raw ranges, so the timeline
     * decides how overlaps or gaps are counted.
     */
    private static int totalOffMinutes(List<ScheduleAlarmHelper.Range> ranges) {
        int total = 0;
        for (ScheduleAlarmHelper.Segment seg : ScheduleAlarmHelper.buildTimeline(ranges)) {
            if ("off".equals(seg.kind)) total += seg.end - seg.start;
        }
        return total;
    }

    /**
     * Negative input is clamped to zero. Examples: 45 gives "45 хв", 60 gives "1 г", 90 gives "1 г
     * 30 хв".
     */
    private static String formatDuration(int minutes) {
        int m = Math.max(0, minutes);
        int h = m / 60;
        int r = m % 60;
        if (h == 0) return r + " хв";
        if (r == 0) return h + " г";
        return h + " г " + r + " хв";
    }

    private static String formatRangesSummary(List<ScheduleAlarmHelper.Range> ranges, boolean available) {
        if (!available) return "графік на цю дату ще не опубліковано";
        if (ranges.isEmpty()) return "відключень не заплановано";
        StringBuilder sb = new StringBuilder();
        // At most the first four ranges are listed; the rest are silently left out of the summary.
        int limit = Math.min(4, ranges.size());
        for (int i = 0; i < limit; i++) {
            if (i > 0) sb.append(", ");
            sb.append(ranges.get(i).startStr).append("–").append(ranges.get(i).endStr);
        }
        return sb.toString();
    }

    /**
     * Result of one day's fetch. available is false when the page had no schedule, and ranges is
     * then empty.
     */
    private static class DayFetch {
        final boolean available;
        final List<ScheduleAlarmHelper.Range> ranges;
        final String signature;

        DayFetch(boolean available, List<ScheduleAlarmHelper.Range> ranges) {
            this.available = available;
            this.ranges = ranges;
            // The signature is "empty" for an unpublished day. Otherwise it joins ranges in order,
            // e.g. 08:00–12:00 and 16:00–20:00 give "08:00-12:00|16:00-20:00". A published day
            // with no outages for this queue gives "".
            if (!available) {
                this.signature = "empty";
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ranges.size(); i++) {
                    if (i > 0) sb.append('|');
                    sb.append(ranges.get(i).startStr).append('-').append(ranges.get(i).endStr);
                }
                this.signature = sb.toString();
            }
        }
    }

    /**
     * Returns null on an HTTP error, an exception, or three headline mismatches; syncNow treats
     * null as a failed fetch. A blank page, or one without "gpv-periods", counts as a successful
     * fetch of an unpublished day.
     */
    private static DayFetch fetchDay(String targetIso, String siteDate, String queue) {
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                String html = postSeldate(siteDate);
                if (html == null) return null;
                if (html.trim().isEmpty() || !html.contains("gpv-periods")) {
                    return new DayFetch(false, new ArrayList<>());
                }
                // The site may answer with another day's schedule; ask again in that case
                String actualIso = parseHeadlineDate(html);
                // A page whose headline date cannot be parsed is accepted as the requested day.
                if (actualIso != null && !actualIso.equals(targetIso)) continue;
                Map<String, List<ScheduleAlarmHelper.Range>> all = parsePeriods(html);
                // available depends on any queue having ranges, so a published day where this
                // queue is absent yields available with no outages.
                boolean available = !all.isEmpty();
                List<ScheduleAlarmHelper.Range> ranges = all.getOrDefault(queue, new ArrayList<>());
                return new DayFetch(available, ranges);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Posts a form field "seldate" whose value is URL-encoded JSON {"date_in": siteDate}. It
     * connects with a 6 s timeout and reads with a 7 s timeout. Returns null for any non-2xx
     * status and otherwise the body decoded as UTF-8, with each line ending in '\n'. Network
     * errors propagate to fetchDay.
     */
    private static String postSeldate(String siteDate) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("date_in", siteDate);
        String form = "seldate=" + URLEncoder.encode(payload.toString(), "UTF-8");
        // The system property "dalrezo.poe.url" points the engine at another copy of the page.
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("dalrezo.poe.url", POE_URL))
                .openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(7000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("User-Agent", UA);
        conn.setRequestProperty("Referer", "https://www.poe.pl.ua/disconnection/power-outages/");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        } finally {
            conn.disconnect();
        }
        return sb.toString();
    }

    /**
     * Looks only at text before the first "<style" tag, after removing tags and collapsing
     * whitespace. The first match of a day number, a genitive month name and a four-digit year
     * becomes yyyy-MM-dd, with day and month zero-padded. For example, day 5 with the third month
     * name gives "…-03-05".
     */
    private static String parseHeadlineDate(String html) {
        String head = html;
        int styleIdx = html.indexOf("<style");
        if (styleIdx > 0) head = html.substring(0, styleIdx);
        head = head.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        Pattern p = Pattern.compile(
                "(\\d{1,2})\\s+(січня|лютого|березня|квітня|травня|червня|липня|серпня|вересня|жовтня|листопада|грудня)\\s+(\\d{4})");
        Matcher m = p.matcher(head);
        if (!m.find()) return null;
        Integer month = MONTHS_GEN.get(m.group(2));
        if (month == null) return null;
        return String.format(Locale.US, "%s-%02d-%02d", m.group(3), month, Integer.parseInt(m.group(1)));
    }

    /**
     * Maps each queue id taken from an <li> whose text starts with <b>id</b> to the time ranges in
     * its <span> elements. Matching is limited to the first gpv-periods list if there is one, and
     * otherwise covers the whole page.
     */
    private static Map<String, List<ScheduleAlarmHelper.Range>> parsePeriods(String html) {
        Map<String, List<ScheduleAlarmHelper.Range>> out = new HashMap<>();
        Matcher ulm = Pattern.compile("<ul class=\"gpv-periods\">([\\s\\S]*?)</ul>").matcher(html);
        String scope = ulm.find() ? ulm.group(1) : html;
        Pattern liRe = Pattern.compile("<li[^>]*>\\s*<b>([\\d.]+)</b>([\\s\\S]*?)</li>");
        Pattern spanRe = Pattern.compile("<span>([^<]+)</span>");
        Matcher m = liRe.matcher(scope);
        while (m.find()) {
            String queue = m.group(1);
            String body = m.group(2);
            List<ScheduleAlarmHelper.Range> ranges = new ArrayList<>();
            Matcher sp = spanRe.matcher(body);
            while (sp.find()) {
                String text = sp.group(1);
                // Splits on an en dash, an em dash or a hyphen. A span is kept only if it has
                // exactly two parts that are each HH:MM.
                String[] parts = text.split("[–—-]");
                if (parts.length != 2) continue;
                String s = parts[0].trim();
                String e = parts[1].trim();
                if (s.matches("\\d{2}:\\d{2}") && e.matches("\\d{2}:\\d{2}")) {
                    ranges.add(new ScheduleAlarmHelper.Range(s, e));
                }
            }
            // Queues with no valid ranges are left out, so a later duplicate id overwrites an
            // earlier one only when it has ranges.
            if (!ranges.isEmpty()) out.put(queue, ranges);
        }
        return out;
    }

    /**
     * Removes "ranges:", "sig:" and "fired:" keys whose names contain neither given ISO date. All
     * other keys are left alone, and changes are written only if something was removed.
     */
    private static void pruneOldPrefs(SharedPreferences prefs, String todayIso, String tomorrowIso) {
        SharedPreferences.Editor ed = prefs.edit();
        boolean changed = false;
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("ranges:")
                    && !key.startsWith("sig:")
                    && !key.startsWith("fired:")) {
                continue;
            }
            if (!key.contains(todayIso) && !key.contains(tomorrowIso)) {
                ed.remove(key);
                changed = true;
            }
        }
        if (changed) ed.apply();
    }
}
