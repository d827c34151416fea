/*
 * Wraps android.util.Log and adds f, which appends a timestamped line to a per-day text file when
 * the log directory exists.
 */
package net.cyneria.android.wsleep;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Formatter;

public class Log {
  public static void e(String tipo, String msg){
    android.util.Log.e(tipo,msg);
  }
  public static void v(String tipo, String msg){
    android.util.Log.v(tipo,msg);
  }  
  public static void i(String tipo, String msg){
    android.util.Log.i(tipo,msg);
  }
  
  public static void f(String tipo, String msg){
    File path = new File("/sdcard/wsleep");  
    // Nothing is written when the directory is missing, so file logging stays off until the
    // directory is created.
    if (path.isDirectory()) {

      long tick = System.currentTimeMillis();
      // Times come from epoch millis, so they are UTC. For example, 90061001 ms gives day 1 and
      // 01:01:01:001. A day is 86400000 ms, which fits in an int.
      int day = (int)(tick / (1000*60*60*24));
      int resto = (int)(tick % (1000*60*60*24));
      int milis = resto % 1000;
      resto /= 1000;
      int secun = resto % 60;
      resto /= 60;
      int minut = resto % 60;
      resto /= 60;
      int hora = resto;
      
      try {
        // The true argument opens the file in append mode, and each day number gets its own file.
        FileOutputStream file = new FileOutputStream("/sdcard/wsleep/" + day + ".txt",true);
        Formatter fm = new Formatter(file);
        fm.format("%02d:%02d:%02d:%03d %s %s\n", hora, minut, secun, milis, tipo, msg);
        fm.flush();
        fm.close();
        file.close();

      } catch (Exception e) {
        // Write failures are only logged to logcat, so the caller never sees them.
        Log.e("LOG_FMTO", e.toString());
      }
    }
  }

  
}
