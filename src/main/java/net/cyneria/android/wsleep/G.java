/*
 * Small helpers: trace_ sends a message both to logcat and to the daily file log, and caduca_
 * always returns false.
 */
package net.cyneria.android.wsleep;

class G {
  
  public static void log(String tipo, String msg){
    Log.v(tipo,msg );
  }
  public static void trace_(String msg){
    log("TRACE_WSLEEP",msg);
    Log.f("TRACE", msg);
  }  
  static boolean caduca_(){
    return false;
  }
  
}
