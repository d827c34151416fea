/*
 * Wakes or locks the screen. up runs a thread that acquires a full wake lock that turns the screen
 * on, holds it for five seconds, then releases it. dn locks at once through the device policy
 * manager when this app's DeviceAdmin is active, and otherwise opens Main instead.
 */
package net.cyneria.android.wsleep;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Una pequeña clase para encender o
 * bloquear la pantalla.
 */
public class Task 
{
    public static void up(Context ctx) { new TaskUp(ctx).start(); }

    public static void dn(Context ctx) {
    	try {
    		ComponentName mDeviceAdmin = new ComponentName(ctx,DeviceAdmin.class);
    		DevicePolicyManager mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    		if (mDPM.isAdminActive(mDeviceAdmin)){
    			mDPM.lockNow();
    		}
    		else {
		    	Intent itn = new Intent(ctx, Main.class);
		    	// Android requires this flag when an activity is started from a context that is
		    	// not an Activity.
		    	itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(itn);
    		}
    	}
    	catch(Exception e) {
    		Log.e("WSleep ERROR", e.toString());
    	}
    }

	private static class TaskUp extends Thread 
	{
	    Context ctx;
	    TaskUp(Context ctx){ this.ctx = ctx; }
	    @Override
	    public void run() 
	    {
	        PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
	        PowerManager.WakeLock mWakeLock = pm.newWakeLock(
	                PowerManager.FULL_WAKE_LOCK | 
	                PowerManager.ON_AFTER_RELEASE |
	                PowerManager.ACQUIRE_CAUSES_WAKEUP, 
	        		"Log.LOGTAG");
	        mWakeLock.acquire();
	        try { Thread.sleep(5000); } catch (Exception ex) {}
	        // With ON_AFTER_RELEASE the screen stays on for a short while after this release
	        // instead of turning off at once.
	        mWakeLock.release();
	    }
	}
}
