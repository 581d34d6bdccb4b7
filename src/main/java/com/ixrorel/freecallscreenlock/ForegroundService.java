package com.ixrorel.freecallscreenlock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Polls the call state once a second and locks the screen on the call transitions the user chose.
 * Settings arrive only in the start intent, so changing them means stopping and restarting the
 * service.
 */
public class ForegroundService extends Service {

    /**
     * Loop condition for the polling thread. It is cleared in onDestroy, so the thread ends after
     * its current sleep.
     */
    private volatile boolean running;

    /**
     * Receives the broadcast sent by tapping the notification (see pendingIntent below) and stops
     * this service.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter("android.intent.CLOSE_ACTIVITY");
        registerReceiver(mReceiver, filter);
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Extra keys must match those set in MainActivity.onSwitchOnClick. Each delay is read only
     * when its lock is on; otherwise the 1000 ms value is kept but never slept on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        //Extract metadata from intent
        final boolean inCallState = intent.getBooleanExtra("inCallState", false);
        final int inCallDelay;
        if (inCallState) {
            inCallDelay = intent.getIntExtra("inCallDelay", 1000);
        }
        else {
            inCallDelay = 1000;
        }
        final boolean postCallState = intent.getBooleanExtra("postCallState", false);
        final int postCallDelay;
        if (postCallState) {
            postCallDelay = intent.getIntExtra("postCallDelay", 1000);
        }
        else {
            postCallDelay = 1000;
        }
        final boolean rejectCallState = intent.getBooleanExtra("rejectCallState", false);
        final int rejectCallDelay;
        if (rejectCallState) {
            rejectCallDelay = intent.getIntExtra("rejectCallDelay", 1000);
        }
        else {
            rejectCallDelay = 1000;
        }
        final boolean outgoingState = intent.getBooleanExtra("outgoingState", false);
        final int outgoingDelay;
        if (outgoingState) {
            outgoingDelay = intent.getIntExtra("outgoingDelay", 1000);
        }
        else {
            outgoingDelay = 1000;
        }

        //Create notification default intent
        Intent notificationIntent = new Intent("android.intent.CLOSE_ACTIVITY");
        // Tapping the notification broadcasts the action mReceiver listens for, which stops the
        // service.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,notificationIntent,0);


        //Create notification, on a channel that exists from Android 8 on
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "channel", NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.app_name)).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel");
        builder.setContentTitle("Free Call Screen Lock");
        builder.setContentText(getResources().getString(R.string.appRunning));
        builder.setSmallIcon(R.drawable.ic_phone_locked);
        builder.setContentIntent(pendingIntent);

        new Thread(new Runnable() {
            @Override public void run() {
                // A call already off-hook when the service starts is treated as outgoing.
                int previousPhoneState = TelephonyManager.CALL_STATE_IDLE;
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Transitions: RINGING to OFFHOOK is answered, IDLE to OFFHOOK is outgoing,
                // OFFHOOK to IDLE is ended, RINGING to IDLE is rejected or missed. A state shorter
                // than the 1 s poll can go unseen.
                while(running){
                    if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && previousPhoneState == TelephonyManager.CALL_STATE_RINGING){
                        // The delay sleeps this thread, so no state change is looked at until it
                        // ends.
                        if(inCallState){
                            try{
                                Thread.sleep(inCallDelay);
                            }catch(InterruptedException e){}

                            DevicePolicyManager devPolManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                            try {
                                // lockNow throws SecurityException unless admin is active; it is
                                // swallowed so polling goes on.
                                devPolManager.lockNow();
                            }catch (SecurityException e){}
                        }
                        // Updated whether or not this lock is on, so the next transition is judged
                        // from the right state.
                        previousPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;

                    } else if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && previousPhoneState == TelephonyManager.CALL_STATE_IDLE){
                        if(outgoingState){
                            try{
                                Thread.sleep(outgoingDelay);
                            }catch(InterruptedException e){}

                            DevicePolicyManager devPolManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                            try {
                                devPolManager.lockNow();
                            }catch (SecurityException e){}
                        }
                        previousPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;

                    } else if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING){
                        previousPhoneState = TelephonyManager.CALL_STATE_RINGING;

                    } else if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && previousPhoneState == TelephonyManager.CALL_STATE_OFFHOOK){
                        if(postCallState){
                            try{
                                Thread.sleep(postCallDelay);
                            }catch(InterruptedException e){}

                            DevicePolicyManager devPolManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                            try {
                                devPolManager.lockNow();
                            }catch (SecurityException e){}
                        }
                        previousPhoneState = TelephonyManager.CALL_STATE_IDLE;

                    } else if(telephonyManager.getCallState()== TelephonyManager.CALL_STATE_IDLE && previousPhoneState == TelephonyManager.CALL_STATE_RINGING){
                        if(rejectCallState){
                            try{
                                Thread.sleep(rejectCallDelay);
                            }catch(InterruptedException e){}

                            DevicePolicyManager devPolManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                            try {
                                devPolManager.lockNow();
                            }catch (SecurityException e){}
                        }
                        previousPhoneState = TelephonyManager.CALL_STATE_IDLE;
                    }

                    try{
                        Thread.sleep(1000);
                    }catch(InterruptedException e){}
                }
            }
        }).start();

        Notification notification = builder.build();
        // Called in the same onStartCommand that startForegroundService triggered, as that call
        // requires; the id must be non-zero.
        startForeground(1, notification);
        // If the service is killed, the last intent is delivered again with its extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
