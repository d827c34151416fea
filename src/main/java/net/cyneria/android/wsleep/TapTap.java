/*
 * Detects taps on the proximity sensor and fires Pasma.TAPTAP events. The sensor callback turns
 * timestamps into the duration of each previous reading state, where a reading above 0.5 counts as
 * uno, and hands it to a small state machine. A long uno state arms it, short uno states count as
 * taps, a long uno state while armed resets the count, and a long non-uno state disarms it. One
 * shared instance, obtained through createTapTap, is started and stopped by Servicio.
 */
package net.cyneria.android.wsleep;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class TapTap implements SensorEventListener
{
	public static final String TAG = "TEST_SENSOR";
    static TapTap single;
	/**
	 * Stores the application context rather than the caller, so the shared instance does not keep
	 * the creating service referenced.
	 */
	private TapTap(Context ctx){ context = ctx.getApplicationContext(); }
	public static TapTap createTapTap(Context ctx) { if (single==null) single = new TapTap(ctx); return single; }
	public static TapTap get() { return single; }
	Context context;
	private boolean registrado = false;
    protected int contador = 0;
    protected boolean activado = false;
    protected boolean last_uno = false;
	protected long last_timestamp = 0;
	protected long timet = 0;
    
    public void start() {
		SensorManager sm = (SensorManager)context.getSystemService(android.content.Context.SENSOR_SERVICE);
       	Sensor sp = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sp == null)
            err("Sin sensor");
        else {
        	// Nothing is registered unless a sensor lock or unlock option is enabled; each call
        	// still clears the timing and disarms the detector, so a restart begins a fresh
        	// sequence.
        	if (Cfg.sensor_lock || Cfg.sensor_unlock) {
		        last_timestamp = 0;
		        activado = false;
		        // registrado keeps repeated start calls from registering the same listener twice.
		        if (!registrado) {
		        	registrado = true;
		        	sm.registerListener(this,sp, SensorManager.SENSOR_DELAY_NORMAL);
		        }
        	}
        }
    }
    
    public void stop() {
            if (registrado) {
                SensorManager sm = (SensorManager)context.getSystemService(android.content.Context.SENSOR_SERVICE);
	            sm.unregisterListener(this);
	            registrado = false;
            }
    }
    
    public boolean isRunning() { return registrado; }
    
    public static void log (String str){ Log.v(TAG, str); }
    public static void err (String str){ Log.e(TAG, str); }

    //
    // Los eventos
    //

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent se) {
        if (se.sensor.getType() == Sensor.TYPE_PROXIMITY) {
        	if (last_timestamp!=0) {
        	    // Duración en ms del estado anterior
        	    long t = (se.timestamp - last_timestamp + 500000L)/1000000L;
                // Changes within 10 ms are ignored: last_uno keeps the old state, but
                // last_timestamp still moves on, so the ignored span is left out of the next
                // duration.
                if (t > 10) {
                    boolean uno = se.values[0] > 0.5f;
                    // Reports the state that just ended together with its duration, then records
                    // the new state.
                    onSensorChanged(last_uno, t);
                    last_uno = uno;
                }
        	}
        	last_timestamp = se.timestamp;
        }
    }

    //
    // El callback
    //
   
	private void onSensorChanged(boolean uno, long tik) {
        if (!activado) {
            if (uno && tik>Cfg.tiempo_init[Cfg.tiempos]) { activado = true; contador = 0; }
        }
        else {
            if (tik>Cfg.tiempo_taps[Cfg.tiempos]) {
            	if (uno) contador = 0; else activado = false;
            }
            else {
                if (uno) {
                    // Post-increment means TAPTAP fires on the (sensible+1)th short tap and on
                    // every tap after that.
                    if (contador++>=Cfg.sensible) Pasma.fireEvent(context, Pasma.TAPTAP); 
                }
            }
        }
	}
}
