/*
 * Drives the app through broadcasts and sensor events, then checks the effects on the keyguard,
 * alarms, wake locks, receivers and started activities. Most tests first prepare Cfg and save it
 * so the service reads it when created, then build Servicio and send events, calling idle() so the
 * main looper delivers them. The tap tests feed timed proximity readings through readings(), which
 * alternates near and far using one counter kept across calls. lockRequests() counts the Main
 * launches that stand for a lock request when no admin is active.
 */
package net.cyneria.android.wsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The widget, the broadcasts, the service and the tap gesture. */
public class EventsTest extends AppTest {

  @Test
  public void widgetUpdateDrawsTheImageThatSendsClick() {
    int widget = bindWidget();
    Cfg.loadCfg(app);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
    idle();
    View image = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
    assertEquals(R.id.Imagen, image.getId());
    // Clicking the drawn image must broadcast the CLICK action.
    image.performClick();
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ReceiverAll.CLICK.equals(i.getAction())));
  }

  @Test
  public void clickLocksWithAdminElseOpensMain() {
    Robolectric.buildService(Servicio.class).create();
    app.sendBroadcast(new Intent(ReceiverAll.CLICK));
    idle();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Main.class.getName(), opened.getComponent().getClassName());
    // Main is started from a broadcast, not an activity, which Android allows only with
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertFalse(keyguard().isKeyguardLocked());

    // With the admin active, the same click locks the screen instead of opening Main.
    shadowOf(policy()).setActiveAdmin(admin);
    app.sendBroadcast(new Intent(ReceiverAll.CLICK));
    idle();
    assertTrue(keyguard().isKeyguardLocked());
  }

  @Test
  public void bootStartsTheServiceWhichGetsTheParkedEvent() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    assertEquals(Servicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // A click sent before Servicio exists starts nothing; the test expects it to be kept and acted
    // on once the service is created, which then opens Main.
    app.sendBroadcast(new Intent(ReceiverAll.CLICK));
    idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    Robolectric.buildService(Servicio.class).create();
    idle();
    assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void serviceSetsUpAndTearsDownItsParts() {
    addProximity();
    Cfg.loadCfg(app);
    Cfg.override_lock = true;
    Cfg.saveCfg(app);
    // Only the saved value is true, so the assertion after create shows that the service loaded
    // override_lock from the preferences.
    Cfg.override_lock = false;
    ServiceController<Servicio> service = Robolectric.buildService(Servicio.class).create();
    assertTrue(Servicio.isRunning());
    assertTrue(Cfg.override_lock);
    assertFalse(keyguardEnabled());
    // The service must register for screen on, screen off and its own ALARM action.
    for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Servicio.ALARM}) {
      assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
    }
    assertTrue(shadowOf(sensorManager()).hasListener(TapTap.get()));

    // Destroy must undo each part: the keyguard is re-enabled, and the screen receiver and the tap
    // listener are removed.
    service.destroy();
    assertFalse(Servicio.isRunning());
    assertTrue(keyguardEnabled());
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    assertFalse(shadowOf(sensorManager()).hasListener(TapTap.get()));
  }

  @Test
  public void screenAndUnlockEventsDriveTheSensorAndItsTimeout() {
    addProximity();
    Cfg.loadCfg(app);
    Cfg.sensor_time = 2;
    Cfg.saveCfg(app);
    Robolectric.buildService(Servicio.class).create();
    TapTap tap = TapTap.get();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    screen(Intent.ACTION_USER_PRESENT);
    assertEquals(Pasma.EN_USO, Pasma.getUso());
    assertFalse(tap.isRunning());
    long before = System.currentTimeMillis();
    screen(Intent.ACTION_SCREEN_OFF);
    assertEquals(Pasma.APAGADA, Pasma.getUso());
    assertTrue(tap.isRunning());
    // With sensor_time 2, the timeout alarm is expected 45 minutes (45 * 60000 ms) after screen
    // off, so subtracting that must give a time between the clock readings taken before and after
    // the broadcast.
    long alarm = alarms.peekNextScheduledAlarm().triggerAtTime - 45 * 60000L;
    assertTrue(alarm >= before && alarm <= System.currentTimeMillis());
    screen(Intent.ACTION_SCREEN_ON);
    assertEquals(Pasma.BLOQUEO, Pasma.getUso());
    screen(Intent.ACTION_USER_PRESENT);
    // Unlocking cancels the pending alarm and stops the sensor.
    assertNull(alarms.peekNextScheduledAlarm());
    assertFalse(tap.isRunning());

    screen(Intent.ACTION_SCREEN_OFF);
    // The alarm firing while the screen is off stops the sensor, as a timeout would.
    screen(Servicio.ALARM);
    assertFalse(tap.isRunning());
    // This is set only in memory, not saved, so the test expects the service to read the live
    // field; with sensor_lock on, the sensor keeps running after unlock.
    Cfg.sensor_lock = true;
    screen(Intent.ACTION_USER_PRESENT);
    assertTrue(tap.isRunning());
  }

  @Test
  public void tapGestureLocksWithScreenOnAndWakesWithScreenOff() throws Exception {
    Sensor sensor = addProximity();
    Cfg.loadCfg(app);
    Cfg.sensor_lock = true;
    Cfg.saveCfg(app);
    shadowOf(policy()).setActiveAdmin(admin);
    Robolectric.buildService(Servicio.class).create();
    // near, far 1.5 s (arms), near, then one short far and near: sensible 0 fires on it
    readings(sensor, 1000, 1100, 2600, 2800, 3000);
    idle();
    assertTrue(keyguard().isKeyguardLocked());

    screen(Intent.ACTION_SCREEN_OFF);
    readings(sensor, 10000, 11500, 11700, 11900);
    idle();
    // With the screen off, the same gesture wakes the device. These readings start far because
    // five readings went before: far at 10000 to near at 11500 arms, then a 200 ms far is the tap.
    assertTrue(awaitWakeLock(true).isHeld());
  }

  @Test
  public void tapRulesArmCountResetAndIgnoreBlips() {
    Sensor sensor = addProximity();
    Cfg.loadCfg(app);
    Cfg.sensor_lock = true;
    Cfg.sensible = 1;
    Cfg.saveCfg(app);
    Robolectric.buildService(Servicio.class).create();
    // far for 800 ms does not arm (1000 needed), so short taps do nothing
    readings(sensor, 1000, 1100, 1900, 2100, 2300, 2500, 2700);
    assertEquals(0, lockRequests());
    // far 1.6 s arms; with sensible 1 the second short far fires
    readings(sensor, 2900, 4500, 4700, 4900, 5100, 5300);
    assertEquals(1, lockRequests());
    // far 700 ms (over 500) resets the count, so one tap does not fire
    readings(sensor, 5500, 6200, 6400, 6600);
    assertEquals(0, lockRequests());
    // near 800 ms disarms: taps do nothing
    readings(sensor, 7400, 7600, 7800, 8000);
    assertEquals(0, lockRequests());
    // armed again; a far blip of 8 ms is no tap, so one real tap does not fire
    readings(sensor, 8200, 9800, 9808, 9816, 10000, 10200);
    assertEquals(0, lockRequests());
  }

  @Test
  public void watchButtonHoldsAFullWakeLockForFiveSeconds() throws Exception {
    Robolectric.buildService(Servicio.class).create();
    app.sendBroadcast(new Intent(ReceiverAll.PLAYPAUSE));
    idle();
    PowerManager.WakeLock lock = awaitWakeLock(true);
    // WakeLock has no public getter for its flags, so the field is read by reflection.
    int flags = ReflectionHelpers.getField(lock, "mFlags");
    assertEquals(PowerManager.FULL_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);
    assertTrue((flags & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0);
    // After 4 of the five seconds the lock must still be held; awaitWakeLock(false) then waits for
    // the release.
    Thread.sleep(4000);
    assertTrue(lock.isHeld());
    assertFalse(awaitWakeLock(false).isHeld());
  }

  private void screen(String action) {
    app.sendBroadcast(new Intent(action));
    idle();
  }

  private int readingsSent;

  /** Proximity readings at the given times in ms, each the opposite of the last: near first, then far. */
  private void readings(Sensor sensor, long... ms) {
    for (long at : ms) {
      // The counter is not reset between calls, so each call continues the alternation. In
      // tapRulesArmCountResetAndIgnoreBlips, the second call follows seven readings and so begins
      // far at 2900.
      float value = readingsSent++ % 2 == 0 ? 0f : 5f;
      shadowOf(sensorManager()).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder(sensor, new float[] {value}).setTimestamp(at * 1000000L).build());
    }
    idle();
  }

  /** How many times Task.dn has opened Main (no admin) since the last call. */
  private int lockRequests() {
    int n = 0;
    while (shadowOf(app).getNextStartedActivity() != null) n++;
    return n;
  }

  private PowerManager.WakeLock awaitWakeLock(boolean held) throws InterruptedException {
    // Polls up to 200 times at 50 ms, about 10 s, then returns the latest lock whatever its state,
    // so a timeout shows up as a failed isHeld assertion rather than an exception.
    for (int i = 0; i < 200; i++) {
      PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
      if (lock != null && lock.isHeld() == held) return lock;
      Thread.sleep(50);
    }
    return ShadowPowerManager.getLatestWakeLock();
  }
}
