/*
 * Drives ForegroundService under Robolectric and checks, through the shadow keyguard, when it
 * locks the screen after each call-state change. start sets up the settings screen as a user would
 * and builds the service from the intent the on switch sends, so the locks and delays reach the
 * service only as extras of that intent. lockedAfter changes the shadow call state, waits in real
 * time for the service's poll, reads the keyguard and resets it, so each assertion sees only what
 * that one step caused.
 */
package com.ixrorel.freecallscreenlock;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
    private ServiceController<ForegroundService> service;

    /** Turns on the given locks on the settings screen, every delay set to delayMs, and starts
     * the service with the intent that onSwitch sends. */
    private ForegroundService start(String delayMs, int... locks) throws Exception {
        // Admin rights must be active before the screen launches, because without them the locks
        // and the on switch are disabled and the clicks below would do nothing.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        Activity activity = Start.launch();
        // Delays are typed before any lock is clicked, and the on switch is clicked last, because
        // typing a delay or clicking a lock stops the service and unchecks the on switch.
        for (int delay : MainActivityTest.DELAYS) {
            ((EditText) activity.findViewById(delay)).setText(delayMs);
        }
        for (int lock : locks) {
            activity.findViewById(lock).performClick();
        }
        activity.findViewById(R.id.onSwitch).performClick();
        // Builds the service from the intent that the on switch click queued, then runs its
        // onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Sets the call state and waits long enough for the once-a-second poll, and then waitMs. */
    private boolean lockedAfter(int callState, long waitMs) throws InterruptedException {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(callState);
        // 1600 ms covers one full one-second poll with some margin, and waitMs adds the lock delay
        // the step needs.
        Thread.sleep(1600 + waitMs);
        boolean locked = keyguard.isKeyguardLocked();
        // Unlocking here means a lock from one step cannot count for the next.
        shadowOf(keyguard).setKeyguardLocked(false);
        return locked;
    }

    @Test
    public void locksWhenAnAnsweredOrEndedCallIsSeenAfterItsDelay() throws Exception {
        // With a 2000 ms delay and only the in-call and post-call locks on, the steps go idle to
        // off-hook (outgoing, off), off-hook to idle (ended), idle to ringing to idle (rejected,
        // off), and ringing to off-hook (answered).
        start("2000", R.id.inCallLock, R.id.postCallLock);
        assertFalse("outgoing lock is off", lockedAfter(CALL_STATE_OFFHOOK, 0));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(CALL_STATE_IDLE);
        // 1900 ms after going idle is still short of the 2000 ms delay; the next step sets idle
        // again and waits 3200 ms more, about 5100 ms in all.
        Thread.sleep(1900);
        assertFalse("ended call, still within its delay", keyguard.isKeyguardLocked());
        assertTrue("ended call", lockedAfter(CALL_STATE_IDLE, 1600));
        assertFalse(lockedAfter(CALL_STATE_RINGING, 0));
        assertFalse("reject lock is off", lockedAfter(CALL_STATE_IDLE, 0));
        assertFalse(lockedAfter(CALL_STATE_RINGING, 0));
        // 1600 + 2500 = 4100 ms leaves room for one poll plus the 2000 ms delay.
        assertTrue("answered call", lockedAfter(CALL_STATE_OFFHOOK, 2500));
    }

    @Test
    public void locksOnOutgoingAndRejectedCallsOnlyWhenThoseLocksAreOn() throws Exception {
        // A zero delay lets a lock show within the poll wait; off-hook locks only after idle
        // (outgoing), and idle locks only after ringing (rejected).
        start("0", R.id.outgoingLock, R.id.rejectSwitch);
        assertFalse(lockedAfter(CALL_STATE_RINGING, 0));
        assertFalse("in-call lock is off", lockedAfter(CALL_STATE_OFFHOOK, 0));
        assertFalse("post-call lock is off", lockedAfter(CALL_STATE_IDLE, 0));
        assertTrue("outgoing call", lockedAfter(CALL_STATE_OFFHOOK, 0));
        assertFalse(lockedAfter(CALL_STATE_IDLE, 0));
        assertFalse(lockedAfter(CALL_STATE_RINGING, 0));
        assertTrue("rejected call", lockedAfter(CALL_STATE_IDLE, 0));
    }

    @Test
    public void notificationIsOnAnExistingChannelAndTappingItStopsTheService() throws Exception {
        ForegroundService running = start("", R.id.postCallLock);
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals(app.getString(R.string.appRunning), shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_phone_locked, notification.getSmallIcon().getResId());

        // Sending only queues work on the main looper; idling it delivers the intent so the
        // service can stop itself.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(running).isStoppedBySelf());
    }
}
