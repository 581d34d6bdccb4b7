package com.ixrorel.freecallscreenlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * Admin component used for lockNow(); it overrides no callbacks of its own.
 */
public class DeviceAdmin extends DeviceAdminReceiver {

}
