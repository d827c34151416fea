/*
 * Diagnostic screen for the proximity sensor. It stops the service's sensor and shows the sensor's
 * details. One button steps through start, stop, send and finish, and while recording, each
 * reading is logged as near or far with the time since the previous entry. The collected text is
 * then handed to a mail app. The listener is removed in onPause, and onResume restarts the text
 * with the sensor details, so readings from before a pause are not kept.
 */
package net.cyneria.android.wsleep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SensorMister extends Activity implements SensorEventListener {
  
  /*--------------------------------------------------------------------------------------*
   * Variables
   *--------------------------------------------------------------------------------------*/
  SensorManager sm=null;
  Sensor sp = null;
  private long timet=0;
  TextView CountText;
  int cnt;
  String msg;
  /**
   * Half the maximum range. Readings above it log 1, and readings at or below it log 0.
   */
  float ref;
  /**
   * The next button action: 0 start, 1 stop, 2 send, 3 finish.
   */
  int estado = 0;
  static final String[] titles = {"Iniciar", "Detener", "Enviar", "Terminar", ""};
  
  /*--------------------------------------------------------------------------------------*
   * Lanzar
   *--------------------------------------------------------------------------------------*/
  public static void launch( Context p )
  {
    Intent it = new Intent( p, SensorMister.class);
    p.startActivity(it);
  }
  
  /*--------------------------------------------------------------------------------------*
   * Activity
   *--------------------------------------------------------------------------------------*/
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.mister );
    // The service's sensor is stopped so it does not compete with the readings taken here.
    Servicio.stopSensor(this);
    sm = (SensorManager)getSystemService(SENSOR_SERVICE);
    if (sm != null){
      sp = sm.getDefaultSensor( Sensor.TYPE_PROXIMITY );
    }
  }
  @Override
  protected void onDestroy(){ super.onDestroy(); }
  @Override
  protected void onPause(){ 
    if (sp != null) sm.unregisterListener(this);
    super.onPause(); 
  }
  @Override
  protected void onResume(){ 
    super.onResume(); 
    if (sp != null){
      String text = "Datos del sensor\n" +
                    "Name = " + sp.getName()         + "\n" +
                    "Vendor = " + sp.getVendor()       + "\n" +
                    "Version = " + sp.getVersion()      + "\n" +
                    "Resolution = " + sp.getResolution()   + "\n" +
                    "Power = " + sp.getPower()        + "  ma.\n" +
                    "Range = " + sp.getMaximumRange() + "\n";
      msg = text;
      timet = 0;
      // For example, a maximum range of 5.0 gives 2.5, so a reading of 5.0 logs 1 and 0.0 logs 0.
      ref = sp.getMaximumRange() / 2;
      TextView tv = (TextView) findViewById(R.id.Sinfo);
      tv.setText(text);
      CountText = (TextView)findViewById(R.id.Scount);
    }
  }
  
  /*--------------------------------------------------------------------------------------*
   * Sensor Listener 
   *--------------------------------------------------------------------------------------*/
  public void onAccuracyChanged( Sensor sensor, int accuracy ){}
  public void onSensorChanged( SensorEvent evt ) {
    log( evt.values[0] > ref ?   "1" : "0" );
    // cnt counts every event since the activity was created and is not reset on resume.
    cnt ++;
    CountText.setText("Cuenta = "+ cnt);
  }
  
  /*--------------------------------------------------------------------------------------*
   * Registrar una entrada en el log
   *--------------------------------------------------------------------------------------*/
  private void log(String str){
    // t is the time since the previous entry. With timet at 0, the first entry records the current
    // epoch millis; later entries record deltas, such as 250 for a reading 250 ms after the last
    // one.
    long t = System.currentTimeMillis() - timet;
    timet += t;
    msg = msg + t + " " + str + "\n";
  }
  
  /*--------------------------------------------------------------------------------------*
   * Pulsa un boton
   *--------------------------------------------------------------------------------------*/
  public void onClickAction(View v){
    Button btn = (Button) v;
    // estado advances on every press, so each press runs the next step once.
    switch(estado++){
    case 0:
      timet = 0;
      // Zeroing timet makes this entry hold absolute time, which gives a starting point for the
      // deltas that follow.
      log("Register");
      sm.registerListener(this, sp, SensorManager.SENSOR_DELAY_NORMAL );
      break;
    case 1:
      log("Unregister");
      sm.unregisterListener(this);
      break;
    case 2:
      sendEmail();
      break;
    case 3:
      finish();
      break;
    }
    // The label then names the following step; after finish, titles[4] is empty.
    btn.setText(titles[estado]);
  }
  
  private void sendEmail() 
  { 
    // The recipient, subject and collected log go out as extras, and whichever app handles
    // ACTION_SEND receives them.
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
    String[] aEmailList = { "datos@correo.example" }; 
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  aEmailList);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[WSLEEP] Datos del sensor"); 
    emailIntent.setType("text/plain"); 
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg); 

    startActivity(emailIntent); 
  }
}
