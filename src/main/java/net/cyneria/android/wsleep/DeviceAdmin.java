/*
 * The device administrator component: Main asks the user to activate it, and Task locks the screen
 * through it. Its policies are in res/xml/device_admin.xml.
 */
package net.cyneria.android.wsleep;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdmin extends DeviceAdminReceiver {
}
