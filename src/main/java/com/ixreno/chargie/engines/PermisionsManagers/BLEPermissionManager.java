/*
 * Walks the steps needed before Bluetooth LE use: an adapter must exist, the runtime permissions
 * for the API level must be granted, and Bluetooth must be switched on. Each failure is reported
 * through BLEPermissionListener. checkPermissions starts the chain, and every permission prompt is
 * preceded by a disclosure dialog. The system's answers arrive later through
 * onRequestPermissionsResult and onActivityResult, which the host activity must forward.
 * isPermissionsCheckInProgress is shared across these steps, so a second check cannot start while
 * a prompt is pending. The Context must be an Activity for the casts used to start prompts.
 */
package com.ixreno.chargie.engines.PermisionsManagers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.Functions;

public class BLEPermissionManager {

    public static final int ENABLE_BLUETOOTH_REQUEST_CODE = 1002;
    private static final int BLE_PERMISSION_REQUEST_CODE = 1001;
    /**
     * Set at the start of checkPermissions and cleared on each early exit, on a Deny in the
     * disclosure, or when a forwarded result arrives.
     */
    public boolean isPermissionsCheckInProgress = false;
    /**
     * Counts denials over this manager's lifetime; it is reset to 0 only when checkPermissions
     * finds the permissions granted.
     */
    public int permissionDenyCounter = 0;
    public int bluetoothDenyCounter = 0;
    Functions fn = Functions.getInstance();
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private BLEPermissionListener mListener;

    public BLEPermissionManager(Context context, BLEPermissionListener listener) {
        this.mContext = context;
        this.mListener = listener;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void checkPermissions() {
        // A repeated call while a check is pending returns silently, with no listener callback.
        if (isPermissionsCheckInProgress) {
            return;
        }
        isPermissionsCheckInProgress = true;

        // Without an adapter there is no Bluetooth hardware to use, so the chain stops here.
        if (mBluetoothAdapter == null) {
            fn.appendLog("BLEPermissionManager: BluetoothAdapter is null");
            mListener.onBluetoothUnavailable();
            isPermissionsCheckInProgress = false;
            return;
        }

        boolean permissionsGranted;
        // Android 12 and later uses the nearby-devices permissions. Older releases need location
        // services switched on as well as a location permission.
        if (isNewerAndroid()) {
            permissionsGranted = scanConnectPermissionsGranted();
        } else {
            if (!isLocationEnabled()) {
                mListener.onLocationDisabled();
                isPermissionsCheckInProgress = false;
                return;
            }
            permissionsGranted = locationPermissionGranted();
        }

        // Even with permissions granted, Bluetooth must be on. requestBluetoothEnable leaves the
        // flag set until onActivityResult clears it.
        if (permissionsGranted) {
            permissionDenyCounter = 0;
            if (isBluetoothEnabled()) {
                isPermissionsCheckInProgress = false;
                mListener.onBluetoothGranted();
            } else {
                requestBluetoothEnable();
            }
        } else {
            fn.appendLog("BLEPermissionManager: permissions not granted, requesting...");
            // The disclosure is shown only while fewer than three denials are counted. With counts
            // 0, 1 and 2 it appears; at 3 the listener gets the count and no dialog is shown.
            if (permissionDenyCounter < 3) {
                String title;
                String message;
                String[] permissionsToRequest;
                if (isNewerAndroid()) {
                    title = mContext.getString(R.string.nearby_devices_permission_required);
                    message = mContext.getString(R.string.nearby_devices_permission_message);
                    permissionsToRequest = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                } else {
                    title = mContext.getString(R.string.location_permission_required);
                    message = mContext.getString(R.string.location_permission_message);
                    permissionsToRequest = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                }
                requestPermissions(permissionsToRequest, title, message);
            } else {
                isPermissionsCheckInProgress = false;
                mListener.onPermissionsDenied(permissionDenyCounter);
            }
        }
    }

    /**
     * The permission family of the API level must be granted, as in checkPermissions, and
     * Bluetooth must also be on.
     */
    public boolean areAllPermissionsGranted() {
        return (isNewerAndroid() ? scanConnectPermissionsGranted() : locationPermissionGranted()) && isBluetoothEnabled();
    }

    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Launching the enable request can throw, for example from the cast when mContext is not
        // an Activity; the chain then ends as a Bluetooth denial.
        try {
            ((Activity) mContext).startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST_CODE);
        } catch (Exception e) {
            fn.appendLog("BLEPermissionManager: requestBluetoothEnable failed: " + e.getMessage(), true);
            isPermissionsCheckInProgress = false;
            mListener.onBluetoothDenied();
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Either the GPS or the network provider being on counts as enabled; a missing
            // LocationManager counts as disabled.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == BLE_PERMISSION_REQUEST_CODE) {
            // The check ends once the system answers, whatever the outcome, so a later
            // checkPermissions can run.
            isPermissionsCheckInProgress = false;
            // An empty grantResults array, from an interrupted request, leaves this false.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (allPermissionsGranted) {
                fn.appendLog("BLEPermissionManager: permissions granted");
                if (isBluetoothEnabled()) {
                    mListener.onBluetoothGranted();
                } else {
                    requestBluetoothEnable();
                }
            } else {
                fn.appendLog("BLEPermissionManager: permissions denied");
                // Each system-level denial uses up one of the three prompts that checkPermissions
                // allows.
                permissionDenyCounter++;
                // If the system would still show a rationale for any permission, or the request
                // was interrupted and names none, the denial is reported as recoverable. Otherwise
                // every permission is blocked from prompting, so only the settings page can
                // change it.
                for (String perm : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, perm)) {
                        mListener.onPermissionsDenied(permissionDenyCounter);
                        return;
                    }
                }
                if (permissions.length == 0) {
                    mListener.onPermissionsDenied(permissionDenyCounter);
                    return;
                }
                // Permanently denied
                showSettingsDialog();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode) {
        // Cleared for any request code, before the code is compared.
        isPermissionsCheckInProgress = false;
        if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE) {
            // Only RESULT_OK counts as Bluetooth switched on; a cancel or any other result code is
            // a denial.
            if (resultCode == Activity.RESULT_OK) {
                mListener.onBluetoothGranted();
            } else {
                mListener.onBluetoothDenied();
            }
        }
    }

    private void requestPermissions(String[] permissions, String title, String message) {
        // First show prominent disclosure
        showProminentDisclosure(permissions, title, message);
    }

    private void showProminentDisclosure(String[] permissions, String title, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.allow), (dialog, which) -> {
                    // The system prompt answers in onRequestPermissionsResult, so the in-progress
                    // flag stays set until then.
                    ActivityCompat.requestPermissions((Activity) mContext, permissions, BLE_PERMISSION_REQUEST_CODE);
                })
                .setNegativeButton(mContext.getString(R.string.deny), (dialog, which) -> {
                    dialog.dismiss();
                    // Deny ends the check without raising permissionDenyCounter, so declining the
                    // disclosure does not use up one of the three prompts.
                    isPermissionsCheckInProgress = false;
                    mListener.onPermissionsDenied(permissionDenyCounter);
                })
                .setCancelable(false)
                .show();
    }

    private void showSettingsDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.permission_required))
                .setMessage(mContext.getString(R.string.permissions_permanently_denied))
                .setPositiveButton(mContext.getString(R.string.settings), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                    intent.setData(uri);
                    // Opens this app's details page in system settings. No listener callback
                    // follows this button, so any change made there is seen only by a later check.
                    mContext.startActivity(intent);
                })
                .setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> {
                    dialog.dismiss();
                    mListener.onPermissionsDenied(permissionDenyCounter);
                })
                .setCancelable(false)
                .show();
    }

    public boolean isNewerAndroid() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private boolean isBluetoothEnabled() {
        // This also guards against a null adapter, so areAllPermissionsGranted is false on a
        // device without Bluetooth hardware.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean scanConnectPermissionsGranted() {
        // Both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean locationPermissionGranted() {
        // Either fine or coarse location is enough, unlike the scan/connect pair, where both are
        // needed.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public interface BLEPermissionListener {
        void onPermissionsGranted();

        void onBluetoothGranted();

        void onPermissionsDenied(int permissionDenyCounter);

        void onBluetoothDenied();

        void onLocationDisabled();

        void onBluetoothUnavailable();
    }

}
