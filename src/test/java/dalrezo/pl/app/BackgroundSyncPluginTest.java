/*
 * Drives the BackgroundSync plugin as the web layer would: each test posts calls through WebLayer
 * to the bridge of a real MainActivity. It then checks what the plugin left in Robolectric's
 * shadow AlarmManager, NotificationManager and PowerManager, in the test WorkManager and in the
 * ScheduleAlarmHelper.PREFS preferences. launch() builds the activity and computes today's and
 * tomorrow's ISO dates and tomorrow's local midnight, which tomorrowAt() turns into expected
 * trigger times. Most tests go through configure(), which sends one fixed enabled setup for queue
 * 3.1 and varies only the off lead and tomorrow's periods.
 */
package dalrezo.pl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The web layer's calls through the real Capacitor bridge, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncPluginTest {
  private MainActivity activity;
  private WebLayer web;
  private SharedPreferences prefs;
  private String todayIso;
  private String tomorrowIso;
  /**
   * Local midnight at the start of tomorrow; every expected warning time in these tests is
   * measured from it.
   */
  private Calendar tomorrowMidnight;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The test WorkManager with a synchronous executor is installed before any plugin call, so
    // work the plugin enqueues or cancels shows its state at once in periodicWork().
    WorkManagerTestInitHelper.initializeTestWorkManager(activity,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    web = new WebLayer(activity.getBridge());
    prefs = activity.getSharedPreferences(ScheduleAlarmHelper.PREFS, Context.MODE_PRIVATE);
    Calendar now = Calendar.getInstance();
    todayIso = ScheduleAlarmHelper.isoDate(now);
    // Cloned so that now keeps today's date; tomorrowIso is read before the time fields are
    // zeroed, which does not change the date.
    tomorrowMidnight = (Calendar) now.clone();
    tomorrowMidnight.add(Calendar.DATE, 1);
    tomorrowIso = ScheduleAlarmHelper.isoDate(tomorrowMidnight);
    for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
      tomorrowMidnight.set(field, 0);
    }
  }

  /**
   * Sends an enabled setup with an on lead of 15 and no periods today, so every warning comes from
   * tomorrowPeriods; tomorrowSig is stored as tomorrow's baseline, and the reply's scheduled field
   * counts the warning alarms set.
   */
  private JSONObject configure(int offLead, JSONArray tomorrowPeriods) throws Exception {
    return web.call("configure", new JSONObject().put("enabled", true).put("queue", "3.1").put("label", "Дім")
        .put("offLead", offLead).put("onLead", 15).put("todayPeriods", new JSONArray())
        .put("tomorrowPeriods", tomorrowPeriods).put("tomorrowSig", "08:00-12:00"));
  }

  private static JSONObject period(String start, String end) throws Exception {
    return new JSONObject().put("start", start).put("end", end);
  }

  private List<ScheduledAlarm> alarms(Class<?> receiver) {
    return Device.alarms(activity, receiver);
  }

  /**
   * get() blocks until WorkManager answers; the list is empty if the work was never enqueued, and
   * get(0) then throws.
   */
  private List<WorkInfo> periodicWork() throws Exception {
    return WorkManager.getInstance(activity).getWorkInfosForUniqueWork("dalrezo_schedule_sync").get();
  }

  /**
   * Turns minutes after midnight into tomorrow's epoch time: 450 gives hour 7, minute 30, that is
   * 07:30.
   */
  private long tomorrowAt(int minutes) {
    Calendar at = (Calendar) tomorrowMidnight.clone();
    at.set(Calendar.HOUR_OF_DAY, minutes / 60);
    at.set(Calendar.MINUTE, minutes % 60);
    return at.getTimeInMillis();
  }

  /** Settings, ranges and baseline stored; an alarm per off/maybe segment at its lead; work and tick. */
  @Test
  public void configureSchedulesWarningsSyncWorkAndTick() throws Exception {
    JSONObject reply = configure(30, new JSONArray().put(period("08:00", "12:00")));

    // One off from 08:00 to 12:00 gives two warnings: one for the off and one for the maybe
    // segment that begins when it ends.
    assertEquals(2, reply.getInt("scheduled"));
    List<ScheduledAlarm> warnings = alarms(AlarmReceiver.class);
    assertEquals(2, warnings.size());
    // The off warning comes offLead before 08:00: 480 - 30 = 450, that is 07:30.
    assertEquals(tomorrowAt(8 * 60 - 30), warnings.get(0).getTriggerAtMs());
    // The second warning uses onLead instead: 720 - 15 = 705, that is 11:45.
    assertEquals(tomorrowAt(12 * 60 - 15), warnings.get(1).getTriggerAtMs());
    assertEquals("Світло вимкнуть о 08:00",
        shadowOf(warnings.get(0).operation).getSavedIntent().getStringExtra(AlarmReceiver.EXTRA_TITLE));
    assertEquals(1, alarms(SyncTickReceiver.class).size());
    assertEquals(WorkInfo.State.ENQUEUED, periodicWork().get(0).getState());
    assertTrue(prefs.getBoolean("enabled", false));
    // The periods are stored as JSON under ranges:<iso>, and the signature under
    // sig:<queue>:<iso>, both keyed by tomorrow's date.
    assertEquals("[{\"start\":\"08:00\",\"end\":\"12:00\"}]", prefs.getString("ranges:" + tomorrowIso, null));
    assertEquals("08:00-12:00", prefs.getString("sig:3.1:" + tomorrowIso, null));
  }

  /** Disabling cancels warnings, tick and periodic work. */
  @Test
  public void disablingCancelsEverything() throws Exception {
    configure(30, new JSONArray().put(period("08:00", "12:00")));

    // Only enabled is sent; the reply still carries scheduled, as 0.
    JSONObject reply = web.call("configure", new JSONObject().put("enabled", false));

    assertEquals(0, reply.getInt("scheduled"));
    assertFalse(prefs.getBoolean("enabled", true));
    assertTrue(alarms(AlarmReceiver.class).isEmpty());
    assertTrue(alarms(SyncTickReceiver.class).isEmpty());
    assertEquals(WorkInfo.State.CANCELLED, periodicWork().get(0).getState());
  }

  /** Baseline, a posted change, and a change for an unpublished tomorrow that is stored unseen. */
  @Test
  public void notifyIfChangedKeepsBaselineThenPostsChanges() throws Exception {
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    // put() changes this same object, so each later call sends the latest signature; the second
    // call still sends A.
    JSONObject today = new JSONObject().put("queue", "3.1").put("iso", todayIso).put("title", "Графік змінився")
        .put("body", "08:00–12:00").put("isToday", true).put("available", true);

    // With no signature stored for today, A becomes the baseline and nothing is posted.
    assertFalse(web.call("notifyIfChanged", today.put("signature", "A")).getBoolean("notified"));
    assertFalse(web.call("notifyIfChanged", today).getBoolean("notified"));
    // B differs from the stored A, so a notice is posted under tag schedule-change:<iso>:<queue>
    // with id 9101 for today; tomorrow's uses 9102.
    assertTrue(web.call("notifyIfChanged", today.put("signature", "B")).getBoolean("notified"));
    Notification posted = shadowOf(nm).getNotification("schedule-change:" + todayIso + ":3.1", 9101);
    assertNotNull(posted);
    assertEquals("Графік змінився", shadowOf(posted).getContentTitle());
    assertEquals(AlarmReceiver.CHANNEL_ID, posted.getChannelId());

    // Copied through toString so that the changes made to tomorrow leave today as it is.
    JSONObject tomorrow = new JSONObject(today.toString()).put("iso", tomorrowIso).put("isToday", false)
        .put("available", false);
    web.call("notifyIfChanged", tomorrow.put("signature", "empty"));
    // With tomorrow marked not available, the new signature C is stored but no notice is posted.
    assertFalse(web.call("notifyIfChanged", tomorrow.put("signature", "C")).getBoolean("notified"));
    assertEquals("C", prefs.getString("sig:3.1:" + tomorrowIso, null));
    assertNull(shadowOf(nm).getNotification("schedule-change:" + tomorrowIso + ":3.1", 9102));
  }

  /** The exemption is reported, and its request screen is opened only while not exempt. */
  @Test
  public void batteryOptimizationStatusAndRequest() throws Exception {
    assertFalse(web.call("isBatteryOptimizationIgnored", new JSONObject()).getBoolean("ignored"));
    web.call("requestIgnoreBatteryOptimization", new JSONObject());
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
    // The settings screen is aimed at this package through a package: URI.
    assertEquals("package:dalrezo.pl.app", started.getDataString());

    shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("dalrezo.pl.app", true);
    assertTrue(web.call("isBatteryOptimizationIgnored", new JSONObject()).getBoolean("ignored"));
    web.call("requestIgnoreBatteryOptimization", new JSONObject());
    // getNextStartedActivity() already removed the earlier intent, so null shows that the second
    // request started nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /** Periods that are not two-digit HH:MM objects are skipped one by one; the rest are kept. */
  @Test
  public void malformedPeriodsAreSkipped() throws Exception {
    // Of four periods, 7:30 lacks a two-digit hour, the second is a plain string and the fourth
    // has no end; only 10:00 to 11:00 is usable.
    JSONArray periods = new JSONArray().put(period("7:30", "09:00")).put("08:00-09:00")
        .put(period("10:00", "11:00")).put(new JSONObject().put("start", "12:00"));

    assertEquals(2, configure(30, periods).getInt("scheduled"));
    assertEquals("[{\"start\":\"10:00\",\"end\":\"11:00\"}]", prefs.getString("ranges:" + tomorrowIso, null));
  }

  /** More warnings than slots: the sixty soonest are set, under request codes 10000 to 10059. */
  @Test
  public void warningsAreCappedAtSixtySoonest() throws Exception {
    JSONArray periods = new JSONArray();
    // start runs 10, 50, ..., 1410, as 10 + 40k + 10 < 1440 allows k up to 35; each off leaves a
    // 30-minute gap before the next, so there are more than 60 warnings.
    for (int start = 10; start + 10 < 24 * 60; start += 40) { // 36 offs of 10 min, each with its maybe
      periods.put(period(ScheduleAlarmHelper.fromMinutes(start), ScheduleAlarmHelper.fromMinutes(start + 10)));
    }

    assertEquals(60, configure(5, periods).getInt("scheduled"));
    List<ScheduledAlarm> warnings = alarms(AlarmReceiver.class);
    assertEquals(60, warnings.size());
    // The soonest warning is the first off at 00:10 minus the 5-minute lead, that is 00:05.
    assertEquals(tomorrowAt(10 - 5), warnings.get(0).getTriggerAtMs());
    // Warnings alternate off and maybe, so index 59 is the 30th maybe: off k = 29 starts at 10 +
    // 1160 = 1170 and ends at 1180, and its maybe warning comes 15 earlier, at 1165 (19:25).
    assertEquals(tomorrowAt(29 * 40 + 20 - 15), warnings.get(59).getTriggerAtMs());
    // Ids count up from 10000 in time order, so the sixtieth warning carries 10059.
    assertEquals(10059, shadowOf(warnings.get(59).operation).getSavedIntent()
        .getIntExtra(AlarmReceiver.EXTRA_ID, -1));
  }

  /** A warning whose time has passed fires almost at once, and only once across reschedules. */
  @Test
  public void lateWarningIsShownOnce() throws Exception {
    JSONArray periods = new JSONArray().put(period("10:00", "12:00"));
    int lead = 48 * 60; // longer than any wait for tomorrow's 10:00

    // The off warning's time is already past, yet it still counts, beside the maybe warning at
    // 11:45.
    assertEquals(2, configure(lead, periods).getInt("scheduled"));
    ScheduledAlarm late = alarms(AlarmReceiver.class).get(0);
    // A past warning is set to fire within a minute of now instead of being dropped.
    assertTrue(late.getTriggerAtMs() < System.currentTimeMillis() + 60_000L);
    // The body reports the minutes actually left before the off starts, not the configured lead.
    assertTrue(shadowOf(late.operation).getSavedIntent().getStringExtra(AlarmReceiver.EXTRA_BODY)
        .matches("Дім · черга 3\\.1 · залишилось \\d+ хв"));

    // Configuring again sets only the maybe warning; the late off warning, set once already, is
    // not set again.
    assertEquals(1, configure(lead, periods).getInt("scheduled"));
    assertEquals(tomorrowAt(12 * 60 - 15), alarms(AlarmReceiver.class).get(0).getTriggerAtMs());
  }
}
