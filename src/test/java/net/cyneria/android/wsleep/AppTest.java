/*
 * Base for the Robolectric tests. Before each test it clears the static singletons and the screen
 * flag, which would otherwise carry over between tests that run in one JVM. It also provides
 * helpers that start Main through its launcher intent, install a proximity sensor, bind a widget,
 * drain the main looper and reach the system services the tests check.
 */
package net.cyneria.android.wsleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** The app as Android runs it, each test in what a fresh process would give. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  Application app;
  ComponentName admin;

  @Before
  public void freshProcess() {
    // Statics live as long as the JVM, not the test, so without this reset a test would see the
    // previous test's instances; screen_on goes back to true.
    Pasma.single = null;
    TapTap.single = null;
    Servicio.single = null;
    Servicio.screen_on = true;
    app = RuntimeEnvironment.getApplication();
    admin = new ComponentName(app, DeviceAdmin.class);
  }

  Main launchMain() {
    // Going through the launcher intent checks that Main is the package's launcher entry, not only
    // that the class can start.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(Main.class, launch).setup().get();
  }

  Sensor addProximity() {
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    // Range 5 matches the far value 5f that the tests send as readings.
    shadowOf(sensor).setMaximumRange(5f);
    shadowOf(sensorManager()).addSensor(sensor);
    return sensor;
  }

  int bindWidget() {
    shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, new ComponentName(app, ReceiverWidget.class));
    return 7;
  }

  /**
   * Broadcasts and posted work only run when the main looper is drained, so the tests call this
   * after each send.
   */
  void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static String text(TextView view) { return view.getText().toString(); }

  SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app); }
  SensorManager sensorManager() { return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE); }
  DevicePolicyManager policy() { return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE); }
  KeyguardManager keyguard() { return (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE); }
  boolean keyguardEnabled() { return shadowOf(keyguard().newKeyguardLock("test")).isEnabled(); }
}
