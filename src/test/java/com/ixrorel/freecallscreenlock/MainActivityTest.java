/*
 * Checks the settings activity under Robolectric: which controls are enabled with and without
 * device admin rights, that changing a lock or delay stops the running service, what the admin
 * dialog does, which help page opens for each phone maker, and which extras the on switch sends to
 * ForegroundService. Activities are launched through Start.launch, as a launcher would, and the
 * shadow application's queues of started and stopped services and activities show what the screen
 * asked for. okExits swaps in a SecurityManager so the dialog's System.exit call can be seen
 * without ending the test run.
 */
package com.ixrorel.freecallscreenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both arrays list the same four kinds in the same order, so index i pairs a lock switch with
     * its delay field; DELAYS is package-visible because ForegroundServiceTest types into it.
     */
    private static final int[] LOCKS = {R.id.inCallLock, R.id.outgoingLock, R.id.postCallLock, R.id.rejectSwitch};
    static final int[] DELAYS = {R.id.inCallDelay, R.id.outgoingDelay, R.id.postCallDelay, R.id.rejectDelay};

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager devManager = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, DeviceAdmin.class);

    private Activity launch(boolean adminActive) throws Exception {
        // The shadow keeps admin rights once set and launch(false) does not clear them, so within
        // a test a launch without admin has to come before any launch with it.
        if (adminActive) {
            shadowOf(devManager).setActiveAdmin(admin);
        }
        return Start.launch();
    }

    private static void assertServiceStopped() {
        // Each call consumes one entry of the shadow's stopped-service queue; when none was
        // recorded, stopped is null and the test fails on getComponent.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ForegroundService.class.getName(), stopped.getComponent().getClassName());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void screenShowsAdminStateAndEnablesTheLocksOnlyWithAdminRights() throws Exception {
        Activity activity = launch(false);
        assertEquals(app.getString(R.string.adminDisabled), text(activity.findViewById(R.id.adminStatusText)));
        assertEquals(app.getString(R.string.enableAdmin), text(activity.findViewById(R.id.adminButton)));
        assertFalse(activity.findViewById(R.id.onSwitch).isEnabled());
        for (int i = 0; i < 4; i++) {
            assertFalse(activity.findViewById(LOCKS[i]).isEnabled());
            assertFalse(activity.findViewById(DELAYS[i]).isEnabled());
        }

        activity = launch(true);
        assertEquals(app.getString(R.string.adminEnabled), text(activity.findViewById(R.id.adminStatusText)));
        assertEquals(app.getString(R.string.disableAdmin), text(activity.findViewById(R.id.adminButton)));
        for (int i = 0; i < 4; i++) {
            assertTrue(activity.findViewById(LOCKS[i]).isEnabled());
            assertTrue(activity.findViewById(DELAYS[i]).isEnabled());
        }
    }

    /** An exit that the dialog's OK asks for, caught so that the test goes on. */
    private static class Exit extends SecurityException {
        /**
         * The code that System.exit was called with, kept by checkExit before it throws.
         */
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Clicks the dialog's OK and returns the status that the app passed to System.exit. */
    private static int okExits(AlertDialog dialog) {
        // Kept so the finally block can put the previous manager back.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything so that other checks, including the one for setting
        // the manager back, still pass; only checkExit changes, and since System.exit calls it
        // before halting, the throw stops the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs any work the click posted to the main looper, in case the exit is called from
            // there.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // The Exit can arrive wrapped by code between the click and System.exit, so the whole
            // cause chain is searched; any other exception is rethrown unchanged.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof Exit) {
                    return ((Exit) cause).status;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(before);
        }
        // Reached only when the click finished without System.exit being called.
        throw new AssertionError("the app did not exit");
    }

    /** Clicks adminButton with onSwitch on and checks that the service is stopped first. */
    private static AlertDialog adminDialog(Activity activity, int message) {
        Switch onSwitch = activity.findViewById(R.id.onSwitch);
        // Checking the switch first gives the admin button a running service to stop, which the
        // asserts below see as an unchecked switch and one stop intent.
        onSwitch.setChecked(true);
        activity.findViewById(R.id.adminButton).performClick();
        assertFalse(onSwitch.isChecked());
        assertServiceStopped();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialogTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void grantingAdminAsksTheSystemForDeviceAdminThenExitsAndCancelOnlyCloses() throws Exception {
        Activity activity = launch(false);
        AlertDialog dialog = adminDialog(activity, R.string.exitToEnable);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.cancel), cancel.getText().toString());
        // Cancel must close the dialog without starting the system's admin screen; the second
        // adminDialog call then opens a fresh dialog for the OK path.
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog = adminDialog(activity, R.string.exitToEnable);
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, okExits(dialog));
        // The request was started before System.exit was reached, so it is still in the
        // started-activity queue after okExits returns.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void removingAdminDropsDeviceAdminThenExits() throws Exception {
        Activity activity = launch(true);
        assertEquals(0, okExits(adminDialog(activity, R.string.exitToDisable)));
        // The admin is already gone once the exit is caught, so removal happens before
        // System.exit.
        assertFalse(devManager.isAdminActive(admin));
    }

    @Test
    public void lockSwitchesStopTheServiceAndEnableOnSwitchWhileAnyLockIsOn() throws Exception {
        Activity activity = launch(true);
        Switch onSwitch = activity.findViewById(R.id.onSwitch);
        // Each pass turns one lock on and then off again, so every pass starts with all locks off
        // and the on switch disabled.
        for (int lock : LOCKS) {
            activity.findViewById(lock).performClick();
            assertTrue(onSwitch.isEnabled());
            onSwitch.setChecked(true);
            activity.findViewById(lock).performClick();
            assertFalse(onSwitch.isEnabled());
            assertFalse(onSwitch.isChecked());
            assertServiceStopped();
        }

        // With two locks on, turning one off still unchecks the on switch and stops the service,
        // but the switch stays enabled because the other lock is still on.
        activity.findViewById(R.id.inCallLock).performClick();
        activity.findViewById(R.id.rejectSwitch).performClick();
        onSwitch.setChecked(true);
        activity.findViewById(R.id.inCallLock).performClick();
        assertTrue(onSwitch.isEnabled());
        assertFalse(onSwitch.isChecked());
    }

    @Test
    public void typingADelayStopsTheServiceAndUnchecksOnSwitch() throws Exception {
        Activity activity = launch(true);
        Switch onSwitch = activity.findViewById(R.id.onSwitch);
        for (int delay : DELAYS) {
            onSwitch.setChecked(true);
            ((EditText) activity.findViewById(delay)).setText("5");
            assertFalse(onSwitch.isChecked());
            assertServiceStopped();
        }
    }

    @Test
    public void helpLineOpensThePageForThePhonesMaker() throws Exception {
        // Each row holds a manufacturer, a model and the name of the expected string resource; the
        // rows show that maker matching ignores case, that some models get URL_Google whatever the
        // maker, and that an unknown or null maker gets URL_Other.
        String[][] cases = {
                {"SAMSUNG", "SM-A515F", "URL_Samsung"},
                {"huawei", "P30", "URL_Huawei"},
                {"Huawei", "nexus 6p", "URL_Google"},
                {"Xiaomi", "Redmi Note 8", "URL_Xiaomi"},
                {"xiaomi", "Mi A2 Lite", "URL_Google"},
                {"Fairphone", "FP4", "URL_Other"},
                {null, "FP4", "URL_Other"},
        };
        for (String[] phone : cases) {
            // Build values are set before each fresh launch, so every row gets its own activity.
            ShadowBuild.setManufacturer(phone[0]);
            ShadowBuild.setModel(phone[1]);
            Activity activity = launch(false);
            ArrayList<View> help = new ArrayList<>();
            // The help line is found by its text rather than by an id, and the first match is
            // clicked.
            activity.getWindow().getDecorView().findViewsWithText(help, app.getString(R.string.help), View.FIND_VIEWS_WITH_TEXT);
            help.get(0).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Turns the row's resource name into its id; the manufacturer is the assert message,
            // so a failing row names itself.
            int url = app.getResources().getIdentifier(phone[2], "string", app.getPackageName());
            assertEquals(phone[0], app.getString(url), view.getDataString());
        }
    }

    @Test
    public void onSwitchStartsTheServiceWithTheLocksAndDelaysAndStopsIt() throws Exception {
        Activity activity = launch(true);
        activity.findViewById(R.id.inCallLock).performClick();
        activity.findViewById(R.id.rejectSwitch).performClick();
        ((EditText) activity.findViewById(R.id.inCallDelay)).setText("2500");
        ((EditText) activity.findViewById(R.id.postCallDelay)).setText("300");
        ((EditText) activity.findViewById(R.id.rejectDelay)).setText("soon");
        activity.findViewById(R.id.onSwitch).performClick();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        // Each boolean default is the opposite of the expected value, so a missing extra fails
        // just as a wrong one does.
        assertTrue(start.getBooleanExtra("inCallState", false));
        assertFalse(start.getBooleanExtra("outgoingState", true));
        assertFalse(start.getBooleanExtra("postCallState", true));
        assertTrue(start.getBooleanExtra("rejectCallState", false));
        assertEquals(2500, start.getIntExtra("inCallDelay", 0));
        assertEquals(300, start.getIntExtra("postCallDelay", 0));
        // Both "soon", which is not a number, and the outgoing delay, which was never typed,
        // arrive as 1000; the post-call delay is sent as 300 even though its lock is off.
        assertEquals(1000, start.getIntExtra("rejectCallDelay", 0));
        assertEquals(1000, start.getIntExtra("outgoingDelay", 0));

        // Emptying the queue makes the check below see only the stop caused by the second click.
        while (shadowOf(app).getNextStoppedService() != null) {
            // drops the stops that the changes above made
        }
        activity.findViewById(R.id.onSwitch).performClick();
        assertServiceStopped();
        // The second click only stops the service; it does not start it again.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
