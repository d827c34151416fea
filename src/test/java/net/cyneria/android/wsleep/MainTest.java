/*
 * Checks the settings screen Main, the SensorCfg dialog and the SensorMister diagnostics through
 * their views. The tests click buttons and check boxes, then read the saved preferences,
 * notifications, widget images, keyguard and device admin state that should change. Screens are
 * opened from the intents the previous screen started, so the wiring between them is exercised.
 * Cfg.loadCfg rereads the store to prove values were saved, not only held in memory.
 */
package net.cyneria.android.wsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** The screens. */
public class MainTest extends AppTest {

  @Test
  public void launcherOpensSettingsScreenAndBringsUpTheRest() {
    int widget = bindWidget();
    Main main = launchMain();
    // A first launch with no admin shows the settings label and usage_on. Granicon defaults to
    // checked, and with the status bar option on by default, notification 1 is posted, the bound
    // widget is drawn and Servicio is started.
    assertEquals(app.getString(R.string.app_name), text(main.findViewById(R.id.TextView01)));
    assertEquals(app.getString(R.string.settings), text(main.findViewById(R.id.Activar)));
    assertEquals(app.getString(R.string.usage_on), text(main.findViewById(R.id.Usage)));
    assertTrue(((CheckBox) main.findViewById(R.id.Granicon)).isChecked());
    assertNotNull(notifications().getNotification(1));
    assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget));
    assertEquals(Servicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void activarRequestsAdminAndShowsTheResult() {
    Main main = launchMain();
    main.findViewById(R.id.Activar).performClick();
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
    assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    assertEquals(app.getText(R.string.additional_on), request.intent.getCharSequenceExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    // The button follows the result code, not the policy manager: after RESULT_OK it reads disable
    // even though the shadow admin was never made active.
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
    assertEquals(app.getString(R.string.disable), text(main.findViewById(R.id.Activar)));
    assertEquals(app.getString(R.string.usage_off), text(main.findViewById(R.id.Usage)));
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertEquals(app.getString(R.string.settings), text(main.findViewById(R.id.Activar)));

    // With the admin already active, a fresh Main shows disable; clicking it removes the admin and
    // restores the settings and usage_on texts.
    shadowOf(policy()).setActiveAdmin(admin);
    main = launchMain();
    assertEquals(app.getString(R.string.disable), text(main.findViewById(R.id.Activar)));
    main.findViewById(R.id.Activar).performClick();
    assertFalse(policy().isAdminActive(admin));
    assertEquals(app.getString(R.string.settings), text(main.findViewById(R.id.Activar)));
    assertEquals(app.getString(R.string.usage_on), text(main.findViewById(R.id.Usage)));
  }

  @Test
  public void graniconIsSavedAndRedrawsWidgets() {
    int widget = bindWidget();
    CheckBox box = launchMain().findViewById(R.id.Granicon);
    // Granicon starts true, so the first click turns it off, saves false and redraws the bound
    // widget with the stop image; the second click brings back stop_g.
    box.performClick();
    assertFalse(prefs().getBoolean("granicon", true));
    assertEquals(R.drawable.stop, widgetImage(widget));
    box.performClick();
    assertTrue(prefs().getBoolean("granicon", false));
    assertEquals(R.drawable.stop_g, widgetImage(widget));
  }

  @Test
  public void statusbarOptionShowsOrRemovesTheNotification() {
    CheckBox box = launchMain().findViewById(R.id.Statusbar);
    // The status bar option starts on, so the first click cancels notification 1.
    box.performClick();
    assertNull(notifications().getNotification(1));
    assertFalse(prefs().getBoolean("statusbar", true));
    box.performClick();
    assertTrue(prefs().getBoolean("statusbar", false));
    Notification shown = notifications().getNotification(1);
    // The notification must be ongoing and not clearable, and tapping it broadcasts CLICK, the
    // same action the widget sends.
    int sticky = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    assertEquals(sticky, shown.flags & sticky);
    assertEquals(app.getText(R.string.statusbar_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    assertEquals(app.getText(R.string.statusbar_text), shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    assertTrue(shadowOf(shown.contentIntent).isBroadcast());
    assertEquals(ReceiverAll.CLICK, shadowOf(shown.contentIntent).getSavedIntent().getAction());
  }

  @Test
  public void overrideDisablesThenReenablesTheKeyguard() {
    Robolectric.buildService(Servicio.class).create();
    CheckBox box = launchMain().findViewById(R.id.Override);
    // Without a proximity sensor no sensor option is on, so the override box is usable; each click
    // toggles the keyguard and saves the choice.
    assertTrue(box.isEnabled());
    box.performClick();
    assertFalse(keyguardEnabled());
    assertTrue(prefs().getBoolean("override", false));
    box.performClick();
    assertTrue(keyguardEnabled());
    assertFalse(prefs().getBoolean("override", true));
  }

  @Test
  public void overrideIsOffAndLockedWhileASensorOptionIsOn() {
    addProximity();
    CheckBox box = launchMain().findViewById(R.id.Override);
    // With a sensor present, sensor_unlock defaults to true, and the box is then disabled and
    // unchecked.
    assertFalse(box.isEnabled());
    assertFalse(box.isChecked());
  }

  @Test
  public void sensorSettingsAcceptSavesAndCancelDiscards() {
    addProximity();
    ServiceController<Servicio> service = Robolectric.buildService(Servicio.class).create();
    Main main = launchMain();
    main.findViewById(R.id.Sensor).performClick();
    // SensorCfg is built from the intent Main started, so this also checks that the Sensor button
    // targets it.
    Intent open = shadowOf(main).getNextStartedActivity();
    SensorCfg screen = Robolectric.buildActivity(SensorCfg.class, open).setup().get();
    CheckBox unlock = screen.findViewById(R.id.SensorUnlock);
    assertTrue(unlock.isChecked());
    assertFalse(((CheckBox) screen.findViewById(R.id.SensorLock)).isChecked());
    unlock.setChecked(false);
    ((CheckBox) screen.findViewById(R.id.SensorLock)).setChecked(true);
    ((Spinner) screen.findViewById(R.id.Timeout)).setSelection(3);
    ((Spinner) screen.findViewById(R.id.Sensible)).setSelection(2);
    ((Spinner) screen.findViewById(R.id.Tiempos)).setSelection(1);
    screen.findViewById(R.id.Aceptar).performClick();
    assertTrue(screen.isFinishing());
    Cfg.loadCfg(app);
    assertFalse(Cfg.sensor_unlock);
    assertTrue(Cfg.sensor_lock);
    // The spinner positions are expected to be stored as the same numbers: position 3 gives
    // sensor_time 3, and position 2 gives sensible 2.
    assertEquals(3, Cfg.sensor_time);
    assertEquals(2, Cfg.sensible);
    assertEquals(1, Cfg.tiempos);
    // Turning sensor_lock on must make the running service register its tap listener at once.
    assertTrue(shadowOf(sensorManager()).hasListener(service.get().tap));

    screen = Robolectric.buildActivity(SensorCfg.class, open).setup().get();
    assertEquals(3, ((Spinner) screen.findViewById(R.id.Timeout)).getSelectedItemPosition());
    ((CheckBox) screen.findViewById(R.id.SensorLock)).setChecked(false);
    // Cancel must discard the unchecked SensorLock: after a reload, sensor_lock is still true.
    screen.findViewById(R.id.Cancelar).performClick();
    assertTrue(screen.isFinishing());
    Cfg.loadCfg(app);
    assertTrue(Cfg.sensor_lock);
  }

  @Test
  public void withoutProximitySensorTheSensorOptionsAreOff() {
    Main main = launchMain();
    assertFalse(main.findViewById(R.id.Sensor).isEnabled());
    // Because sensor_unlock defaults to true, Main must switch both options off when no proximity
    // sensor exists.
    assertFalse(Cfg.sensor_unlock);
    assertFalse(Cfg.sensor_lock);
  }

  @Test
  public void sensorDiagnosticsRecordThenMailTheReadings() {
    Sensor sensor = addProximity();
    Main main = launchMain();
    SensorMister.launch(main);
    SensorMister mister = Robolectric.buildActivity(SensorMister.class, shadowOf(main).getNextStartedActivity()).setup().get();
    // The info text shows the range 5 set by addProximity.
    assertTrue(text(mister.findViewById(R.id.Sinfo)).contains("Range = 5.0"));
    Button action = mister.findViewById(R.id.Action);
    // A single button steps through start, stop, send and finish, and its label changes at each
    // step.
    assertEquals("Iniciar", text(action));
    action.performClick();
    assertEquals("Detener", text(action));
    shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {5f}).build());
    shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f}).build());
    // Both readings arrive while recording, so the count is 2.
    assertEquals("Cuenta = 2", text(mister.findViewById(R.id.Scount)));
    action.performClick();
    assertEquals("Enviar", text(action));
    action.performClick();
    Intent mail = shadowOf(mister).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The mail body must end with timestamped lines for register, the far reading 5 written as 1,
    // the near reading 0 written as 0, and unregister.
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*\\d+ Register\n\\d+ 1\n\\d+ 0\n\\d+ Unregister\n"));
    assertEquals("Terminar", text(action));
    action.performClick();
    assertTrue(mister.isFinishing());
  }

  private ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private int widgetImage(int widget) {
    ImageView image = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
    // The shadow keeps the resource a drawable was loaded from, which tells stop apart from
    // stop_g.
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }
}
