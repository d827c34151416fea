/*
 * Settings screen that shows whether the app is a device administrator, toggles that role, and
 * binds the big-icon, status bar and override checkboxes to Cfg. On create it loads the
 * configuration, refreshes the notification and widgets, and starts the service, so opening the
 * screen also brings the background parts up. Sensor options are edited in SensorCfg. onResume
 * re-reads them each time the screen returns, and allows override only when neither sensor option
 * is on.
 */
package net.cyneria.android.wsleep;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class Main extends Activity{
  
  /*--------------------------------------------------------------------------------------*
   * Variables
   *--------------------------------------------------------------------------------------*/
  DevicePolicyManager mDPM;
  ComponentName mDeviceAdmin;
  CheckBox mGranicon;
  CheckBox mStatusbar;
  CheckBox mOverride;
  
  private static final int REQUEST_CODE=102;
  
  
  /*--------------------------------------------------------------------------------------*
   * Activity
   *--------------------------------------------------------------------------------------*/
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    
    mDeviceAdmin = new ComponentName( this, DeviceAdmin.class );
    mDPM = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
    setContentView( R.layout.main );
    // setContentView must come first, because setText looks up its views in that layout.
    setText(mDPM.isAdminActive(mDeviceAdmin));
    
    // Cfg must be loaded before the checkboxes below read its getters.
    Cfg.loadCfg(this);
    Cfg.updateStatusbar(this);
    ReceiverWidget.updateWidgets(this);
    Servicio.startService(this);

    // Granicon
    mGranicon = (CheckBox) findViewById(R.id.Granicon);
    // The box is checked before its listener is attached, so setting the initial state does not
    // call back into Cfg.
    mGranicon.setChecked(Cfg.getGranicon());
    mGranicon.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Cfg.setGranicon(Main.this, isChecked);
          }
        }
    );
    
    // Statusbar
    mStatusbar = (CheckBox) findViewById(R.id.Statusbar);
    mStatusbar.setChecked(Cfg.getStatusbar());
    mStatusbar.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Cfg.setStatusbar(Main.this,isChecked);
          }
        }
    );


    // Check Sensor existence
    SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
    // Without a proximity sensor, both sensor options are cleared in memory only and the sensor
    // settings button is disabled.
    if ( sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null ) {
      Cfg.sensor_unlock = false;
      Cfg.sensor_lock = false;
      Button b = (Button) findViewById(R.id.Sensor);
      b.setEnabled(false);
    }

    // Override
    mOverride = (CheckBox) findViewById(R.id.Override);
    // No initial state is set here; onResume sets it after applying the rule on sensor options.
    mOverride.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Cfg.setOverride(Main.this, isChecked);
          }
        }
    );

  }
  @Override
  protected void onDestroy(){
	  super.onDestroy();
  }
  @Override
  protected void onPause(){
	  super.onPause();
  }
  @Override
  protected void onResume(){
	  // Sobreescribir
      if ( Cfg.sensor_lock || Cfg.sensor_unlock ){
          Cfg.setOverride(this, false);
    	  mOverride.setEnabled(false);
      } else{
    	  mOverride.setEnabled(true);
      }
	  // The listener is already attached, so this calls setOverride with the current value, which
	  // Cfg ignores as unchanged.
	  mOverride.setChecked(Cfg.override_lock);
	  super.onResume();
  }

  /*--------------------------------------------------------------------------------------*
   * OnClick listeners
   *--------------------------------------------------------------------------------------*/
  public void onClickOk(View v){ finish(); }
  public void onClickSensor( View v ){
	  Intent it = new Intent( this, SensorCfg.class );
	  startActivity(it);
  }
  
  public void onClickActivar( View v ){
    // Removal takes effect at once, so the labels update directly. Granting goes through the
    // system screen and is reported in onActivityResult.
    boolean state = mDPM.isAdminActive(mDeviceAdmin);
    if (state){
      mDPM.removeActiveAdmin(mDeviceAdmin);
      setText(false);
    }else{
      Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
      intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
      intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getText(R.string.additional_on));
      startActivityForResult(intent,REQUEST_CODE);
    }
  }
  
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ){
    switch( requestCode ){
    case( REQUEST_CODE ):
      // Any result other than RESULT_OK, including cancelling the system screen, shows the
      // inactive labels.
      if( resultCode == Activity.RESULT_OK )  setText(true);
      else setText(false);
      break;
      default:
        super.onActivityResult( requestCode, resultCode, data );
          break;
    }
  }
  
  protected void setText(boolean active){
    Button btn = (Button) findViewById(R.id.Activar);
    // The button and the usage text both follow the admin state: when active, they show the
    // disable label and usage_off.
    btn.setText(active ? R.string.disable : R.string.settings);
    TextView txt = (TextView)findViewById(R.id.Usage);
    txt.setText(active ? R.string.usage_off : R.string.usage_on);
  }
}
