/*
 * Runs as a started Android service that, while alive, listens for screen-on, screen-off and the
 * app's ALARM broadcast and forwards each as a Pasma event. It also keeps the proximity tap
 * detector running and holds or releases a keyguard lock according to Cfg.override_lock. The
 * static single field points at the live instance from onCreate until onDestroy, so the static
 * helpers can reach the detector without binding. onCreate loads Cfg before updateKeyguard and
 * TapTap.start, since both read it.
 */
package net.cyneria.android.wsleep;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Servicio de sistema.
 */
public class Servicio extends Service 
{
    /**
     * Broadcast action registered by ReceiverPan; receiving it fires Pasma.ALARM.
     */
    public static final String ALARM = "net.cyneria.android.wsleep.ALARM";
	private static final String TAG = "SVR";
	private static void trace(String str){ Log.f(TAG, str); }
    /**
     * Non-null exactly between onCreate and onDestroy; isRunning and the static helpers test it
     * instead of binding to the service.
     */
    protected static Servicio single = null;
    /**
     * Written by ReceiverPan on every screen-on and screen-off broadcast.
     */
    public static boolean screen_on = true; // Por defecto sí.
    private static KeyguardManager.KeyguardLock key_lock = null;
    
	public static boolean isRunning(){ return (single!=null); }	
	public static void startService(Context ctx){ if (single==null){ Intent svc = new Intent(ctx, Servicio.class); ctx.startService(svc); }}
	/**
	 * Does nothing while a keyguard lock is held, so the service keeps running as long as
	 * override_lock keeps the keyguard disabled.
	 */
	public static void stopService_(Context ctx){ if (single!=null && key_lock==null){ Intent svc = new Intent(ctx, Servicio.class); ctx.stopService(svc); }}
    /**
     * When no instance exists, starting the service is enough, because onCreate starts the
     * detector itself.
     */
    public static void startSensor(Context ctx){ Servicio s = single; if (s!=null) s.tap.start(); else startService(ctx); }
    public static void stopSensor(Context ctx){ Servicio s = single; if (s!=null) s.tap.stop(); }
    
    @Override
    public IBinder onBind(Intent intent) { return null; }
	
	@Override
	public void onCreate(){
	    super.onCreate();
        trace("onCreate");
	    single = this;
        // Loaded first because updateKeyguard and TapTap.start both branch on Cfg flags.
        Cfg.loadCfg(this);
        updateKeyguard(this);
		pan = new ReceiverPan();
        pan.start(this);
		tap = TapTap.createTapTap(this);
	    tap.start();
	    cola = Pasma.createPasma(this);
	}    
    
    @Override
    public void onDestroy(){
        trace("onDestroy");
        tap.stop();
        // A single unregisterReceiver call drops all three filters registered in
        // ReceiverPan.start.
        pan.stop(this);
        // The lock is released through reenableKeyguard before the reference is cleared.
        if (key_lock!=null){ key_lock.reenableKeyguard(); key_lock=null; }
	    single = null;
	    super.onDestroy();
    }

    public static void updateKeyguard(Context ctx) {
    	// Acts only when the setting and the held lock disagree, so repeated calls with an
    	// unchanged setting do nothing; if KeyguardManager is unavailable, key_lock stays null and
    	// a later call tries again.
    	if (!Cfg.override_lock && key_lock!=null) { key_lock.reenableKeyguard(); key_lock = null; }
    	else if (Cfg.override_lock && key_lock==null) {
		    KeyguardManager km = (KeyguardManager)ctx.getSystemService(KEYGUARD_SERVICE);
		    if (km!=null) key_lock = km.newKeyguardLock("WSLEEP_KEYGUARD");
		    if (key_lock!=null) key_lock.disableKeyguard();
    	}
    }
	
    //
    // LOS EVENTOS
    //
    
	ReceiverPan pan;
	TapTap tap;
	Pasma cola;
	
	/**
     * Los eventos de pantalla y de alarma.
     */
    private class ReceiverPan extends BroadcastReceiver 
    {
        public void start(Context ctx) {
	        ctx.registerReceiver(this, new IntentFilter(android.content.Intent.ACTION_SCREEN_ON));
	        ctx.registerReceiver(this, new IntentFilter(android.content.Intent.ACTION_SCREEN_OFF));
	        ctx.registerReceiver(this, new IntentFilter(ALARM));
        }
        public void stop(Context ctx) {
        	ctx.unregisterReceiver(this);
        }
	
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// The three checks are separate ifs, but the action strings differ, so each broadcast
        	// matches at most one of them.
        	if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_ON)) {
        		screen_on = true;
        		trace("SCREEN_ON");
        		Pasma.fireEvent(context, Pasma.SCR_ON);
        	}
        	if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_OFF)) {
        		screen_on = false;
        		trace("SCREEN_OFF");
        		Pasma.fireEvent(context, Pasma.SCR_OFF);
        	}
        	if (intent.getAction().equals(ALARM)) {
        		trace("ALARMA");
        		Pasma.fireEvent(context, Pasma.ALARM);
        	}
        }
    }
}
