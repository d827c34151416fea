/*
 * Screen for the proximity sensor options. It shows the Cfg values, and on accept it copies the
 * checkboxes and spinner positions back into Cfg, saves them and restarts the sensor so the new
 * values apply.
 */
package net.cyneria.android.wsleep;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SensorCfg extends Activity {
  
  /*--------------------------------------------------------------------------------------*
   * Variables
   *--------------------------------------------------------------------------------------*/
  CheckBox lock;
  CheckBox unlock;
  Spinner tout;
  Spinner times;
  Spinner taps;
  
  /*--------------------------------------------------------------------------------------*
   * Activity
   *--------------------------------------------------------------------------------------*/
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.sensorcfg );
    lock = (CheckBox) findViewById(R.id.SensorLock);
    unlock = (CheckBox) findViewById(R.id.SensorUnlock);
    tout = (Spinner) findViewById(R.id.Timeout );
    taps = (Spinner) findViewById(R.id.Sensible );
    times = (Spinner) findViewById(R.id.Tiempos );
  }
  
  @Override
  protected void onDestroy(){ super.onDestroy(); }
  @Override
  protected void onPause(){ super.onPause(); }
  
  @Override
  protected void onResume(){
    // The views are filled on each resume, so the screen always shows the current Cfg values.
    lock.setChecked(Cfg.sensor_lock);
    unlock.setChecked(Cfg.sensor_unlock);
    // Spinner positions are stored as plain indices. Pasma uses sensor_time to index Cfg.minutos,
    // so the timeout list must keep the same order and length as that array.
    tout.setSelection(Cfg.sensor_time);
    taps.setSelection(Cfg.sensible);
    times.setSelection(Cfg.tiempos);
    super.onResume();
  }

  /*--------------------------------------------------------------------------------------*
   * Pulsar un boton
   *--------------------------------------------------------------------------------------*/
  public void onClickButton(View v){
    if( v.getId() == R.id.Aceptar ){
      // The sensor is stopped before the values change and started again after they are saved, so
      // it never runs with a half-updated setting.
      Servicio.stopSensor(this);
      Cfg.sensor_lock = lock.isChecked();
      Cfg.sensor_unlock = unlock.isChecked();
      Cfg.sensor_time = tout.getSelectedItemPosition();
      Cfg.sensible = taps.getSelectedItemPosition();
      Cfg.tiempos = times.getSelectedItemPosition();
      Cfg.saveCfg(this);
      Servicio.startSensor(this);
    }
    // Any other button, such as cancel, closes the screen without saving.
    finish();
  }

}
