/*
 * Tests the background side without the web layer: ScheduleAlarmHelper setting and rescheduling
 * warnings and building the timeline, SyncTickReceiver's self-rearming tick with its WorkManager
 * fallback, and ScheduleSyncEngine.syncNow fetching pages from a PoeSite server on loopback. setUp
 * starts that server on a free port over a temporary schedule file, points the engine at it
 * through the dalrezo.poe.url system property, and stores enabled with queue 3.1, so every test
 * begins enabled. Because the server reads the file again on each request, tests rewrite it
 * between syncs and then check preference keys, alarms and notification tags and ids. tearDown
 * stops the server and clears the property.
 */
package dalrezo.pl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import poe.PoeSite;

/** Warnings, the sync tick and work, the sync against the stand-in page, and rescheduling. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSyncTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Context context;
  private SharedPreferences prefs;
  private NotificationManager notifications;
  private Path scheduleFile;
  private HttpServer site;
  private String todayIso;
  private String tomorrowIso;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    // With the synchronous test WorkManager, queued work shows its state immediately, and
    // getTestDriver() in workerSucceedsOrRetries needs this test setup.
    WorkManagerTestInitHelper.initializeTestWorkManager(context,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    prefs = context.getSharedPreferences(ScheduleAlarmHelper.PREFS, Context.MODE_PRIVATE);
    notifications = context.getSystemService(NotificationManager.class);
    Calendar now = Calendar.getInstance();
    todayIso = ScheduleAlarmHelper.isoDate(now);
    // now is moved a day only after todayIso has been taken from it.
    now.add(Calendar.DATE, 1);
    tomorrowIso = ScheduleAlarmHelper.isoDate(now);
    scheduleFile = folder.newFile("schedule.txt").toPath();
    // Port 0 lets the system pick a free port, which pointEngineAt reads back from the server.
    site = PoeSite.start(scheduleFile, 0);
    pointEngineAt(site);
    // commit() writes before it returns, so the settings are in place before any receiver or
    // engine call reads them.
    prefs.edit().putBoolean("enabled", true).putString("queue", "3.1").commit();
  }

  @After
  public void tearDown() {
    site.stop(0);
    // Cleared so that the property does not carry a stopped server's port into the next test.
    System.clearProperty("dalrezo.poe.url");
  }

  private static void pointEngineAt(HttpServer server) {
    System.setProperty("dalrezo.poe.url",
        "http://127.0.0.1:" + server.getAddress().getPort() + "/customs/newgpv-info.php");
  }

  /**
   * With no lines the file is empty and every date is served as unpublished.
   */
  private void schedule(String... lines) throws Exception {
    Files.write(scheduleFile, Arrays.asList(lines), StandardCharsets.UTF_8);
  }

  private List<ScheduledAlarm> alarms(Class<?> receiver) {
    return Device.alarms(context, receiver);
  }

  /**
   * fireAlarm sends the alarm's PendingIntent; idling the main looper runs the receiver before the
   * test goes on.
   */
  private void fire(ScheduledAlarm alarm) {
    shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Notification notice(String iso, int id) {
    return shadowOf(notifications).getNotification("schedule-change:" + iso + ":3.1", id);
  }

  /**
   * The fallback work the tick queues under its own unique name; get(0) throws when none was ever
   * queued.
   */
  private WorkInfo tickFallback() throws Exception {
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork("dalrezo_schedule_sync_tick").get().get(0);
  }

  /** A fired warning alarm is posted in channel tryvoha, and its tap opens MainActivity. */
  @Test
  public void firedWarningIsPostedAndOpensApp() {
    // Empty label, both leads 30, no periods today, and one off tomorrow from 08:00 to 12:00.
    ScheduleAlarmHelper.scheduleAlarms(context, "3.1", "", 30, 30, new ArrayList<>(),
        Collections.singletonList(new ScheduleAlarmHelper.Range("08:00", "12:00")));

    fire(alarms(AlarmReceiver.class).get(0));

    // The tag holds the date and the off start in minutes (08:00 = 480); 10000 is the first
    // warning's id.
    Notification posted = shadowOf(notifications).getNotification("off:" + tomorrowIso + ":480", 10000);
    assertEquals(AlarmReceiver.CHANNEL_ID, posted.getChannelId());
    assertEquals("Світло вимкнуть о 08:00", shadowOf(posted).getContentTitle());
    // The first part takes the place of the empty label, and the last gives the 30-minute lead.
    assertEquals("Черга 3.1 · черга 3.1 · за 30 хв", shadowOf(posted).getContentText());
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
  }

  /** The tick re-arms itself and syncs against the page off the main thread. */
  @Test
  public void tickReArmsAndSyncs() throws Exception {
    schedule(todayIso + " 3.1 08:00-12:00");
    Device.goOnline(context);
    SyncTickReceiver.scheduleNextTick(context);

    fire(alarms(SyncTickReceiver.class).get(0));

    List<ScheduledAlarm> ticks = alarms(SyncTickReceiver.class);
    assertEquals(1, ticks.size());
    // The re-armed tick is set more than four minutes ahead.
    assertTrue(ticks.get(0).getTriggerAtMs() > System.currentTimeMillis() + 4 * 60_000L);
    // The sync runs off the main thread, so the test waits up to 1000 × 10 ms for tomorrow's
    // signature before reading today's.
    for (int i = 0; i < 1000 && !prefs.contains("sig:3.1:" + tomorrowIso); i++) {
      Thread.sleep(10);
    }
    assertEquals("08:00-12:00", prefs.getString("sig:3.1:" + todayIso, null));
  }

  /** The tick's other branches: offline it queues the fallback work; disabled it ends the chain. */
  @Test
  public void tickOfflineQueuesFallbackAndDisabledCancels() throws Exception {
    // Without goOnline, Robolectric's default network lacks internet, so the tick queues the
    // fallback work instead of syncing.
    SyncTickReceiver.scheduleNextTick(context);
    fire(alarms(SyncTickReceiver.class).get(0));
    assertEquals(WorkInfo.State.ENQUEUED, tickFallback().getState());

    prefs.edit().putBoolean("enabled", false).commit();
    // Fires the tick that the first firing re-armed; with sync disabled it arms no next one.
    fire(alarms(SyncTickReceiver.class).get(0));
    assertTrue(alarms(SyncTickReceiver.class).isEmpty());
  }

  /** WorkManager runs the queued ScheduleSyncWorker: success, or a retry while the page is down. */
  @Test
  public void workerSucceedsOrRetries() throws Exception {
    schedule(todayIso + " 3.1 08:00-12:00");
    SyncTickReceiver.scheduleNextTick(context);
    fire(alarms(SyncTickReceiver.class).get(0)); // offline: the fallback is queued
    Device.goOnline(context);

    // Marking the constraints met runs the worker at once on the synchronous executor.
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(tickFallback().getId());
    assertEquals(WorkInfo.State.SUCCEEDED, tickFallback().getState());
    assertEquals("08:00-12:00", prefs.getString("sig:3.1:" + todayIso, null));

    site.stop(0);
    fire(alarms(SyncTickReceiver.class).get(0)); // online, but the page is down: queued again
    // The tick's failed sync runs off the main thread; the loop waits until the work under the
    // unique name is no longer the finished one.
    for (int i = 0; i < 1000 && tickFallback().getState() == WorkInfo.State.SUCCEEDED; i++) {
      Thread.sleep(10);
    }
    // The worker still can't reach the page and asks for a retry, so the work is back to ENQUEUED
    // after one attempt.
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(tickFallback().getId());
    assertEquals(WorkInfo.State.ENQUEUED, tickFallback().getState());
    assertEquals(1, tickFallback().getRunAttemptCount());
  }

  /** Two syncs with the schedule changed in between. */
  @Test
  public void syncStoresNotifiesReschedulesAndPrunes() throws Exception {
    Device.goOnline(context);
    // Keys for a long-past date, seeded so that the loop below can check that the sync removes all
    // keys naming that date.
    prefs.edit().putString("ranges:2000-01-01", "[]").putString("sig:3.1:2000-01-01", "x")
        .putBoolean("fired:off:2000-01-01:60", true).commit();
    schedule(todayIso + " 3.1 08:00-12:00");

    assertTrue(ScheduleSyncEngine.syncNow(context));
    assertEquals("[{\"start\":\"08:00\",\"end\":\"12:00\"}]", prefs.getString("ranges:" + todayIso, null));
    // An unpublished tomorrow is stored as the signature empty, not left absent.
    assertEquals("empty", prefs.getString("sig:3.1:" + tomorrowIso, null));
    // The first sync only lays down baselines, so nothing is posted.
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    for (String key : prefs.getAll().keySet()) {
      assertFalse(key, key.contains("2000-01-01"));
    }

    // Today's off now ends an hour later, and tomorrow gets published.
    schedule(todayIso + " 3.1 08:00-13:00", tomorrowIso + " 3.1 10:00-14:00");
    assertTrue(ScheduleSyncEngine.syncNow(context));

    Notification today = notice(todayIso, 9101);
    assertEquals("Графік змінився · черга 3.1", shadowOf(today).getContentTitle());
    // +1 is the hour added to today's outage, 12:00 to 13:00; the rest of the text is not checked.
    assertTrue(shadowOf(today).getContentText().toString()
        .startsWith("Черга 3.1: 08:00–13:00 · +1 г без світла · "));
    Notification tomorrow = notice(tomorrowIso, 9102);
    // Tomorrow's stored signature was empty, so this notice reads as a first publication, not a
    // change.
    assertEquals("Опубліковано графік на завтра", shadowOf(tomorrow).getContentTitle());
    assertEquals("Черга 3.1: 10:00–14:00", shadowOf(tomorrow).getContentText());
    assertEquals("10:00-14:00", prefs.getString("sig:3.1:" + tomorrowIso, null));
    // The alarms were set again from the new ranges: the last is for the window after tomorrow's
    // off ends at 14:00.
    List<ScheduledAlarm> warnings = alarms(AlarmReceiver.class);
    assertEquals("Світло повернеться близько 14:00", shadowOf(warnings.get(warnings.size() - 1).operation)
        .getSavedIntent().getStringExtra(AlarmReceiver.EXTRA_TITLE));
  }

  /** Alarms set again from stored settings and ranges, and cancelled when disabled. */
  @Test
  public void rescheduleFromPrefsSetsOrCancels() {
    // Only ranges for tomorrow are stored; enabled and the queue come from setUp.
    prefs.edit().putString("ranges:" + tomorrowIso, "[{\"start\":\"08:00\",\"end\":\"12:00\"}]").commit();

    // One off gives two warnings, one for the off and one for its maybe.
    assertEquals(2, ScheduleAlarmHelper.rescheduleFromPrefs(context));
    assertEquals(2, alarms(AlarmReceiver.class).size());

    prefs.edit().putBoolean("enabled", false).commit();
    assertEquals(0, ScheduleAlarmHelper.rescheduleFromPrefs(context));
    assertTrue(alarms(AlarmReceiver.class).isEmpty());
  }

  /** A changed tomorrow tells the hours taken off; tomorrow turning unpublished is stored, not shown. */
  @Test
  public void tomorrowChangeNoticeRules() throws Exception {
    Device.goOnline(context);
    schedule(tomorrowIso + " 3.1 10:00-14:00");
    ScheduleSyncEngine.syncNow(context);
    // Tomorrow's off shrinks from four hours to two between the two syncs.
    schedule(tomorrowIso + " 3.1 10:00-12:00");
    ScheduleSyncEngine.syncNow(context);

    Notification changed = notice(tomorrowIso, 9102);
    assertEquals("Графік на завтра змінився · черга 3.1", shadowOf(changed).getContentTitle());
    // -2 counts the two hours taken off, 12:00 to 14:00.
    assertEquals("Черга 3.1: 10:00–12:00 · -2 г без світла", shadowOf(changed).getContentText());

    // An empty file makes tomorrow unpublished.
    schedule();
    ScheduleSyncEngine.syncNow(context);
    assertEquals("empty", prefs.getString("sig:3.1:" + tomorrowIso, null));
    // The earlier notice is left as it was, and no new one replaces it.
    assertEquals("Черга 3.1: 10:00–12:00 · -2 г без світла", shadowOf(notice(tomorrowIso, 9102)).getContentText());
  }

  /** A published day that leaves the queue out is a day without outages, not an unpublished one. */
  @Test
  public void queueAbsentFromPublishedDayHasNoOutages() throws Exception {
    Device.goOnline(context);
    schedule(todayIso + " 4.1 08:00-12:00");

    assertTrue(ScheduleSyncEngine.syncNow(context));
    // A published day without the queue stores the signature as an empty string and the ranges as
    // an empty list, unlike the word empty stored for an unpublished day.
    assertEquals("", prefs.getString("sig:3.1:" + todayIso, null));
    assertEquals("[]", prefs.getString("ranges:" + todayIso, null));
  }

  /** A page headed with another date is asked for again; three such pages fail that day's fetch. */
  @Test
  public void pageForAnotherDateIsAskedAgain() throws Exception {
    Device.goOnline(context);
    // The second line gives the old-dated page its list.
    List<String> lines = Arrays.asList(todayIso + " 3.1 08:00-12:00", "2000-01-01 3.1 09:00-10:00");
    AtomicInteger requests = new AtomicInteger();
    HttpServer stale = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The first answer is an old page, then always today's.
    stale.createContext("/", exchange -> PoeSite.send(exchange, 200,
        PoeSite.page(requests.incrementAndGet() == 1 ? "2000-01-01" : todayIso, lines)));
    stale.start();
    pointEngineAt(stale);
    // finally stops this extra server even when the sync throws.
    try {
      assertTrue(ScheduleSyncEngine.syncNow(context));
    } finally {
      stale.stop(0);
    }
    assertEquals("08:00-12:00", prefs.getString("sig:3.1:" + todayIso, null));
    // Every later answer is today's page, so each of tomorrow's three tries gets a page for
    // another date and tomorrow stays unset.
    assertNull(prefs.getString("sig:3.1:" + tomorrowIso, null));
    // Two requests for today (the old page, then today's) and three for tomorrow.
    assertEquals(2 + 3, requests.get());
  }

  /** The timeline merges touching offs, clips overlapping and nested offs, drops inverted ranges, fits maybes. */
  @Test
  public void timelineMergesAndFitsMaybeWindows() {
    // The input is out of order: 09:00-10:00 sits inside 08:00-12:00, 12:20-14:00 overlaps
    // 13:00-15:00, and 22:00-02:00 ends before it starts.
    List<ScheduleAlarmHelper.Segment> segments = ScheduleAlarmHelper.buildTimeline(Arrays.asList(
        new ScheduleAlarmHelper.Range("13:00", "15:00"), new ScheduleAlarmHelper.Range("08:00", "12:00"),
        new ScheduleAlarmHelper.Range("12:20", "14:00"), new ScheduleAlarmHelper.Range("22:00", "02:00"),
        new ScheduleAlarmHelper.Range("23:00", "24:00"), new ScheduleAlarmHelper.Range("09:00", "10:00")));

    StringBuilder text = new StringBuilder();
    for (ScheduleAlarmHelper.Segment s : segments) {
      text.append(s.kind).append(' ').append(s.start).append('-').append(s.end).append(';');
    }
    // The 480-720 off takes in 09:00-10:00, and 740-900 joins the two overlapping ranges; the
    // 20-minute gap at 720 stays on, while a 30-minute maybe follows 900; 22:00-02:00 is gone, and
    // 23:00-24:00 ends the day at 1440.
    assertEquals("on 0-480;off 480-720;on 720-740;off 740-900;maybe 900-930;on 930-1380;off 1380-1440;",
        text.toString());
  }
}
