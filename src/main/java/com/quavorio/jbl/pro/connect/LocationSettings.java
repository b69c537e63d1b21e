/*
 * Asks Google Play services whether the device's location settings satisfy a high-accuracy request
 * and, when they can be fixed, shows the system dialog through the activity. Separately, the
 * constructor registers a receiver on the application context that watches location provider
 * changes and reports to native code whether GPS is enabled. unRegisterReceiver removes that
 * receiver and pairs with the single registration made in the constructor.
 */
package com.quavorio.jbl.pro.connect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationSettings {

    private static final String TAG = "LocationSettings";
    private Activity mActivity;

    public LocationSettings(Activity activity ){
        mActivity = activity;
        // Registered on the application context, not on the activity, so it stays registered until
        // unRegisterReceiver is called rather than ending with the activity.
        mActivity.getApplicationContext().registerReceiver(locationProviderReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }
    public void locationEnableRequest(){
        LocationRequest locationRequest = LocationRequest.create();
        // High accuracy is the strictest priority, so the check below fails unless the settings
        // that mode needs are on.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Marks location as required to continue, which changes the wording of the resolution
        // dialog.
        settingsBuilder.setAlwaysShow(true);

        final Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(mActivity)
                        .checkLocationSettings(settingsBuilder.build());

        // Listeners tied to the activity are removed when it stops, so a result that arrives after
        // that goes unhandled.
        result.addOnSuccessListener(mActivity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.d(TAG, "Location is enabled");
            }
        });
        result.addOnFailureListener(mActivity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ApiException exception = (ApiException)e;
                switch (exception.getStatusCode()) {
                    // Only this status code leads to a dialog; its outcome returns to the
                    // activity's onActivityResult with request code 100, so that activity must
                    // handle it there.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            mActivity.startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 100, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sendException) {
                            Log.d(TAG, "Unable to execute request.");
                        }
                        break;
                    // Settings that can't be changed from a dialog are only logged; any other
                    // status code falls through the switch with no action.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(TAG, "Location settings are inadequate. Dialog not created.");
                        break;
                }
            }
        });
    }

    public void unRegisterReceiver(){
        // Unregistering needs the same application context and receiver instance that the
        // constructor used.
        mActivity.getApplicationContext().unregisterReceiver(locationProviderReceiver);
    }

    private final BroadcastReceiver locationProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                try {
                    // Reports the GPS provider only; if the lookup throws, the exception is logged
                    // and nothing is sent to native code.
                    locationSettingsChanged(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                } catch (Exception ex) {
                    Log.d(TAG, "Location provider exception");
                }
            }
        }
    };

    /**
     * Implemented natively and called from the receiver with true when the GPS provider is
     * enabled.
     */
    public static native void locationSettingsChanged(boolean status);
}
