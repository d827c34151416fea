/*
 * Checks that Cfg keeps every option across a save and a fresh load. It also checks that the daily
 * file log under /sdcard/wsleep is written only once that folder exists.
 */
package net.cyneria.android.wsleep;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings store and the daily file log. */
public class StorageTest extends AppTest {

  @Test
  public void everyOptionSurvivesANewLoadWithLoadCfgDefaults() {
    Cfg.loadCfg(app);
    assertTrue(Cfg.sensor_unlock);
    assertFalse(Cfg.sensor_lock);
    assertEquals(2, Cfg.sensor_count);
    assertEquals(0, Cfg.sensor_time + Cfg.sensible + Cfg.tiempos);
    assertTrue(Cfg.getStatusbar() && Cfg.getGranicon());
    assertFalse(Cfg.override_lock);

    Cfg.setStatusbar(app, false);
    Cfg.setGranicon(app, false);
    Cfg.sensor_unlock = false;
    Cfg.sensor_lock = true;
    Cfg.sensor_count = 4;
    Cfg.sensor_time = 3;
    Cfg.override_lock = true;
    Cfg.sensible = 2;
    Cfg.tiempos = 1;
    Cfg.saveCfg(app);
    // Each field is set to something other than its saved value, so the passing asserts prove that
    // loadCfg read the store rather than leaving the fields as they were.
    Cfg.sensor_unlock = true;
    Cfg.sensor_lock = false;
    Cfg.sensor_count = Cfg.sensor_time = Cfg.sensible = Cfg.tiempos = 0;
    Cfg.override_lock = false;
    Cfg.loadCfg(app);
    assertFalse(Cfg.sensor_unlock);
    assertTrue(Cfg.sensor_lock);
    assertEquals(4, Cfg.sensor_count);
    assertEquals(3, Cfg.sensor_time);
    assertTrue(Cfg.override_lock);
    assertEquals(2, Cfg.sensible);
    assertEquals(1, Cfg.tiempos);
    assertFalse(Cfg.getStatusbar() || Cfg.getGranicon());
  }

  @Test
  public void fileLogAppendsADailyLineOnlyWhenItsFolderExists() throws Exception {
    File sdcard = new File("/sdcard");
    File folder = new File(sdcard, "wsleep");
    // The test stops at once if a real log folder exists, since the finally block deletes its
    // files.
    assertFalse("a test must not touch a real log", folder.exists());
    // Records whether /sdcard was absent, so cleanup removes only what the test created.
    boolean madeSdcard = !sdcard.exists();
    G.trace_("before");
    // Logging while the folder is missing must not create it.
    assertFalse(folder.exists());
    assertTrue(folder.mkdirs());
    try {
      // Files are named by whole days since the epoch: at 216000000 ms (2.5 days) the name is
      // 2.txt.
      File day = new File(folder, System.currentTimeMillis() / 86400000L + ".txt");
      G.trace_("hello");
      Robolectric.buildService(Servicio.class).create();
      List<String> lines = Files.readAllLines(day.toPath());
      // Two lines are expected: the hello trace and the line Servicio writes on create, each
      // stamped with hours, minutes, seconds and milliseconds.
      assertEquals(2, lines.size());
      assertTrue(lines.get(0), lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d TRACE hello"));
      assertTrue(lines.get(1), lines.get(1).matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d SVR onCreate"));
    } finally {
      for (File f : folder.listFiles()) f.delete();
      folder.delete();
      if (madeSdcard) sdcard.delete();
    }
  }
}
