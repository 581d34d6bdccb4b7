package com.ixrorel.freecallscreenlock;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Settings screen. Every change to a lock switch, a delay or the admin state stops the service and
 * unchecks onSwitch, because the running service only knows the values sent when it was started.
 */
public class MainActivity extends AppCompatActivity {

    private DevicePolicyManager devManager;
    private ComponentName componentName;

    //Default onCreate function of Android apps
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Create all of our required variables
        final Switch onSwitch = findViewById(R.id.onSwitch);
        final Switch inCallSwitch = findViewById(R.id.inCallLock);
        final Switch postCallSwitch = findViewById(R.id.postCallLock);
        final EditText inCallDelay = findViewById(R.id.inCallDelay);
        final EditText postCallDelay = findViewById(R.id.postCallDelay);
        final Switch rejectSwitch = findViewById(R.id.rejectSwitch);
        final EditText rejectCallDelay = findViewById(R.id.rejectDelay);
        devManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this, DeviceAdmin.class);
        Button adminButton = findViewById(R.id.adminButton);
        final TextView adminStatusText = findViewById(R.id.adminStatusText);
        final Switch outgoingSwitch = findViewById(R.id.outgoingLock);
        final EditText outgoingCallDelay = findViewById(R.id.outgoingDelay);

        //If don't have admin privilages, disable/enable required options
        if(devManager.isAdminActive(componentName) ){
            adminButton.setText(R.string.disableAdmin);
            adminStatusText.setText(R.string.adminEnabled);
            rejectSwitch.setEnabled(true);
            rejectCallDelay.setEnabled(true);
            inCallSwitch.setEnabled(true);
            postCallSwitch.setEnabled(true);
            inCallDelay.setEnabled(true);
            postCallDelay.setEnabled(true);
            outgoingSwitch.setEnabled(true);
            outgoingCallDelay.setEnabled(true);

        }else {
            adminButton.setText(R.string.enableAdmin);
            adminStatusText.setText(R.string.adminDisabled);
            rejectSwitch.setEnabled(false);
            rejectCallDelay.setEnabled(false);
            onSwitch.setEnabled(false);
            inCallSwitch.setEnabled(false);
            postCallSwitch.setEnabled(false);
            inCallDelay.setEnabled(false);
            postCallDelay.setEnabled(false);
            outgoingSwitch.setEnabled(false);
            outgoingCallDelay.setEnabled(false);
        }

        //When in-call delay time's text has been changed stop foreground service to prevent bugs
        inCallDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
            }
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count){
                try {
                    Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
                    stopService(stopAppIntent);
                    // A programmatic setChecked raises no click, so onSwitchOnClick is not run and
                    // the service is stopped directly above.
                    onSwitch.setChecked(false);
                }catch (Exception e){}
            }
        });

        //When end-of-call delay's time text has been changed stop foreground service
        postCallDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
                    stopService(stopAppIntent);
                    onSwitch.setChecked(false);
                }catch (Exception e){}
            }
        });

        //When rejected call delay's time text has been changed stop foreground service
        rejectCallDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
                    stopService(stopAppIntent);
                    onSwitch.setChecked(false);
                }catch (Exception e){}
            }
        });

        //When outgoing call lock delay has been changed stop foreground service
        outgoingCallDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
                    stopService(stopAppIntent);
                    onSwitch.setChecked(false);
                }catch (Exception e){}
            }
        });

    }

    // Used to launch the ADD_DEVICE_ADMIN request
    public void startActivityForResult(Intent intent, int code) {
        super.startActivityForResult(intent, code);
    }

    //In case we need to enable admin privilages
    public void adminButtonOnClick(View v){
        final Switch onSwitch = findViewById(R.id.onSwitch);

        // Read again here since admin rights can be changed outside the app after onCreate.
        devManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this, DeviceAdmin.class);
        final boolean adminStatus = devManager.isAdminActive(componentName);

        // Stop app if admin privileages change
        try {
            Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
            stopService(stopAppIntent);
            onSwitch.setChecked(false);
        }catch (Exception e){}

        //Create and build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogTitle);
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        // Not admin yet: open the system admin request, then end the process so the screen is
        // rebuilt from the new admin state on next launch.
        if(!adminStatus){
            builder.setMessage(R.string.exitToEnable);
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                    startActivityForResult(adminIntent, 15);
                    System.exit(0);
                    finish();
                }
            });
        }else{
            builder.setMessage(R.string.exitToDisable);
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Without admin rights lockNow would throw; the service was already stopped
                    // above.
                    devManager.removeActiveAdmin(componentName);
                    System.exit(0);
                    finish();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    //Make sure that userd can't press on/off service switch when no states are active
    public void multipleOnClick(View v){
        // Called by each lock switch. With no lock chosen the service would have nothing to do, so
        // onSwitch is disabled and unchecked.
        Switch onSwitch = findViewById(R.id.onSwitch);
        final Switch inCallSwitch = findViewById(R.id.inCallLock);
        final Switch postCallSwitch = findViewById(R.id.postCallLock);
        final Switch rejectSwitch = findViewById(R.id.rejectSwitch);
        final Switch outgoingSwitch = findViewById(R.id.outgoingLock);

        //Disable the service because we are changing the service settings
        try {
            Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
            stopService(stopAppIntent);
            onSwitch.setChecked(false);
        }catch (Exception e){}

        //Disable service switch
        if( (!inCallSwitch.isChecked() && !postCallSwitch.isChecked() && !rejectSwitch.isChecked() && !outgoingSwitch.isChecked() )){
            onSwitch.setEnabled(false);
            onSwitch.setChecked(false);
            Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
            stopService(stopAppIntent);
        }
        else{
            onSwitch.setEnabled(true);

        }

    }

    /**
     * Opens a help page chosen by manufacturer, matched ignoring case. Unlisted or null values
     * fall back to URL_Other, so android_url is always set before it is parsed.
     */
    public void textOnClick(View v){
        Intent i = new Intent(Intent.ACTION_VIEW);

        //Get device manufacturer and model and pick the URL
        final String manufacter = Build.MANUFACTURER;
        final String model = Build.MODEL;
        String android_url = "";

        if ( manufacter != null && model != null ) {
            if ( "Huawei".equalsIgnoreCase(manufacter) ) {
                // This model is listed under Huawei but gets the Google page.
                if (model.equalsIgnoreCase("Nexus 6P")) {
                    android_url = getResources().getString(R.string.URL_Google);
                } else {
                    android_url = getResources().getString(R.string.URL_Huawei);
                }
            } else if ( "Samsung".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Samsung);
            } else if ( "OnePlus".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_OnePlus);
            }
            else if ( "Xiaomi".equalsIgnoreCase(manufacter) ) {
                // These Xiaomi models get the Google page; every other Xiaomi model gets
                // URL_Xiaomi.
                if (!model.equalsIgnoreCase("Mi A1") && !model.equalsIgnoreCase("MI A1") && !model.equalsIgnoreCase("Mi A2") && !model.equalsIgnoreCase("Mi A2 Lite") && !model.equalsIgnoreCase("Mi A3")) {
                    android_url = getResources().getString(R.string.URL_Xiaomi);
                } else {
                    android_url = getResources().getString(R.string.URL_Google);
                }
            }else if ( "Meizu".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Meizu);
            }else if ( "Asus".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Asus);
            }else if ( "Wiko".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Wiko);
            }else if ( "Lenovo".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Lenovo);
            }else if ( "Oppo".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Oppo);
            }else if ( "Nokia".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Nokia);
            }else if ( "Sony".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Sony);
            }else if ( "HTC".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_HTC);
            }else if ( "Google".equalsIgnoreCase(manufacter) ) {
                android_url = getResources().getString(R.string.URL_Google);
            }else {
                android_url = getResources().getString(R.string.URL_Other);
            }
        }else {
            android_url = getResources().getString(R.string.URL_Other);
        }

        i.setData(Uri.parse(android_url));
        startActivity(i);
    }

    /**
     * Starts the service with the current switches and delays, or stops it when onSwitch is off.
     */
    public void onSwitchOnClick(View v){
        final Switch onSwitch = findViewById(R.id.onSwitch);
        final Switch inCallSwitch = findViewById(R.id.inCallLock);
        final Switch postCallSwitch = findViewById(R.id.postCallLock);
        final Switch rejectSwitch = findViewById(R.id.rejectSwitch);
        final Switch outgoingSwitch = findViewById(R.id.outgoingLock);
        final EditText inCallDelay = findViewById(R.id.inCallDelay);
        final EditText postCallDelay = findViewById(R.id.postCallDelay);
        final EditText rejectCallDelay = findViewById(R.id.rejectDelay);
        final EditText outgoingCallDelay = findViewById(R.id.outgoingDelay);

        //Get the in-call delay time
        int inCallMiliseconds = 1000;
        try {
            inCallMiliseconds = Integer.parseInt(inCallDelay.getText().toString());
        }catch (Exception e){}

        //Get the end-of-call delay time
        int postCallMiliseconds = 1000;
        try {
            postCallMiliseconds = Integer.parseInt(postCallDelay.getText().toString());
        }catch (Exception e){}

        //Get the rejected-call delay time
        int rejectCallMiliseconds = 1000;
        try {
            rejectCallMiliseconds = Integer.parseInt(rejectCallDelay.getText().toString());
        }catch (Exception e){}

        int outgoingCallMiliseconds = 1000;
        try {
            outgoingCallMiliseconds = Integer.parseInt(outgoingCallDelay.getText().toString());
        }catch (Exception e){}

        //Default behaviour. If on is on, start the foreground and send data states/delays. If off, just stop the service.
        if(onSwitch.isChecked()) {
            // Extra keys must match those read in ForegroundService.onStartCommand.
            Intent startAppIntent = new Intent(MainActivity.this, ForegroundService.class);
            startAppIntent.putExtra("inCallState", inCallSwitch.isChecked() );
            startAppIntent.putExtra("postCallState", postCallSwitch.isChecked() );
            startAppIntent.putExtra("rejectCallState", rejectSwitch.isChecked() );
            startAppIntent.putExtra("inCallDelay", inCallMiliseconds );
            startAppIntent.putExtra("postCallDelay", postCallMiliseconds );
            startAppIntent.putExtra("rejectCallDelay", rejectCallMiliseconds );
            startAppIntent.putExtra("outgoingState", outgoingSwitch.isChecked() );
            startAppIntent.putExtra("outgoingDelay", outgoingCallMiliseconds );

            // On API 26 and later this requires the service to call startForeground promptly,
            // which onStartCommand does.
            ContextCompat.startForegroundService(MainActivity.this, startAppIntent);
        } else {
            Intent stopAppIntent = new Intent(MainActivity.this, ForegroundService.class);
            stopService(stopAppIntent);
        }

    }
}
