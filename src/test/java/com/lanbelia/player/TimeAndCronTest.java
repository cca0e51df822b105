/*
 * Robolectric tests for the true time and cron modules, run against an NtpResponder set one hour
 * ahead and against the shadow AlarmManager. Each test calls a module, checks the single alarm
 * left behind, and fires that alarm to get the service Intent. It then runs that service by hand
 * and reads the result: a new true time or a headless task on the React context.
 */
package com.lanbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.lorrazo.CJEventService;
import com.lorrazo.CJModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.NtpResponder;

@RunWith(RobolectricTestRunner.class)
public class TimeAndCronTest {
  /**
   * One hour is far beyond the 2000 ms tolerance used below, so synced and unsynced readings never
   * overlap.
   */
  private static final long NTP_OFFSET_MS = 3_600_000;
  private NtpResponder ntp;
  private ReactApplicationContext react;
  private ShadowAlarmManager alarms;

  @Before
  public void launch() throws Exception {
    ntp = new NtpResponder(NTP_OFFSET_MS);
    react = Host.react(Host.launch());
    alarms = shadowOf((AlarmManager) react.getSystemService(Context.ALARM_SERVICE));
  }

  @After
  public void stop() {
    ntp.stop();
  }

  private double trueTime(TrueTimeNTPModule module) {
    AtomicReference<Object> answer = new AtomicReference<>();
    // The answer is read right after the call, so the callback must run synchronously; otherwise
    // answer.get() is null and the lookup throws.
    module.getTrueTime(args -> answer.set(args[0]));
    return (Double) ((WritableMap) answer.get()).get("trueTime");
  }

  /** Fires the only alarm and starts the service it names, as Android does. */
  private Intent fireAlarm() {
    // Requiring exactly one alarm is also how the tests see that rescheduling replaces the alarm
    // rather than adding one.
    assertEquals(1, alarms.getScheduledAlarms().size());
    alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
    // Robolectric only records the Intent that the PendingIntent starts, so callers build and run
    // the service from that Intent themselves.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
  }

  @Test
  public void initSyncsWithNtpAndSchedulesOneRepeatingSyncAlarm() {
    TrueTimeNTPModule module = react.getNativeModule(TrueTimeNTPModule.class);
    assertEquals(System.currentTimeMillis(), trueTime(module), 2000);

    module.init();
    assertEquals(System.currentTimeMillis() + NTP_OFFSET_MS, trueTime(module), 2000);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    assertEquals(12 * 60 * 1000, alarm.getIntervalMs());

    module.resync();
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void initSchedulesTheSyncAlarmEvenWhenNtpDoesNotAnswer() {
    ntp.silent = true;
    react.getNativeModule(TrueTimeNTPModule.class).init();
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void syncAlarmStartsTheServiceWhichSyncsAndIgnoresAStartWhileSyncing() throws Exception {
    TrueTimeNTPModule module = react.getNativeModule(TrueTimeNTPModule.class);
    module.resync();
    Intent start = fireAlarm();
    assertEquals(TrueTimeSyncService.class.getName(), start.getComponent().getClassName());

    ntp.silent = true;
    // create() runs only onCreate; onStartCommand is then called by hand with rising start ids to
    // play repeated alarm deliveries.
    TrueTimeSyncService service = Robolectric.buildService(TrueTimeSyncService.class, start).create().get();
    service.onStartCommand(start, 0, 1);
    Host.waitFor("NTP request", () -> ntp.requests == 1);
    service.onStartCommand(start, 0, 2);
    // The wait gives a second request, had that start not been ignored, time to reach the
    // responder before the count is checked.
    Thread.sleep(3500);
    assertEquals(1, ntp.requests);

    ntp.silent = false;
    service.onStartCommand(start, 0, 3);
    // Half the offset, 30 minutes, tells a synced reading from the device clock with room for
    // timing noise.
    Host.waitFor("NTP sync", () -> trueTime(module) > System.currentTimeMillis() + NTP_OFFSET_MS / 2);
  }

  @Test
  public void cronJobAlarmHandsTheTaskWithJsValuesToReact() {
    CJModule cron = react.getNativeModule(CJModule.class);
    cron.scheduleCronJob("refresh", 3, 30);
    cron.scheduleCronJob("refresh", 4, 45);
    // Scheduling the same name twice still leaves one daily alarm, as fireAlarm checks next.
    assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).getIntervalMs());
    Intent start = fireAlarm();

    Robolectric.buildService(CJEventService.class, start).create().startCommand(0, 1);
    // An Intent without extras must still give a task, with empty data: a null config would record
    // nothing and tasks.get(1) would throw.
    Robolectric.buildService(CJEventService.class, new Intent()).create().startCommand(0, 2);
    List<HeadlessJsTaskConfig> tasks = react.getHeadlessTasks();
    assertEquals("CRONJOB", tasks.get(0).getTaskKey());
    // The data holds the second schedule, 4:45, with Integer hour and minute, since a Double 4.0
    // would not equal 4.
    assertEquals(Map.of("jobName", "refresh", "hour", 4, "minute", 45), tasks.get(0).getData());
    assertEquals(50000L, tasks.get(0).getTimeout());
    assertTrue(tasks.get(0).isAllowedInForeground());
    assertTrue(tasks.get(1).getData().isEmpty());
  }
}
