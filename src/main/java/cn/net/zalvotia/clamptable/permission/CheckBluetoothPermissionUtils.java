/*
 * Requests the permissions that Bluetooth work needs, picked by Android version. From Android 12
 * (S) it asks for the three Bluetooth runtime permissions; below S it asks for fine location, and
 * CheckPermissionUtils gets an explanation string that matches. Below S, a view-less
 * PermissionRequestFragment is also attached to the activity at construction. After location
 * permission is granted, checkPermissions makes sure GPS or network location is on; if neither is,
 * it shows a hint dialog whose confirm button opens the system location settings through that
 * fragment. When the user comes back, the fragment checks again and either shows the hint again or
 * reports success to the listener.
 */
package cn.net.zalvotia.clamptable.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.dialog.HintDataDialogFragment;

public class CheckBluetoothPermissionUtils {
    private Context mContext;
    private AppCompatActivity mActivity;
    /**
     * Asked for below Android 12 in place of the Bluetooth permissions.
     */
    private static final String[] LOCATION_PERMISSION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Read only after an SDK_INT >= S check, both in initPermissions and in checkPermissionIsOk.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static final String[] BLUETOOTH_PERMISSION = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };
    /**
     * Stays null if initPermissions threw; checkPermissions then returns without calling the
     * listener.
     */
    private CheckPermissionUtils mCheckPermissionUtils;
    /**
     * Created only below Android 12; it stays null from S upward.
     */
    private PermissionRequestFragment mPermissionRequestFragment;

    public CheckBluetoothPermissionUtils(@NonNull AppCompatActivity activity) {
        this.mActivity = activity;
        this.mContext = activity;
        initPermissions();
    }

    private void initPermissions() {
        try {
            String[] permissionList;
            String description;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList = BLUETOOTH_PERMISSION;
                description = mContext.getString(R.string.request_permission_bluetooth);
            } else {
                description = mContext.getString(R.string.open_local_permission);
                permissionList = LOCATION_PERMISSION;
                // Attaching the fragment now lets its onCreate register the settings launcher
                // before checkPermissions can need it.
                mPermissionRequestFragment = new PermissionRequestFragment(mActivity, permissionList);
            }
            mCheckPermissionUtils = new CheckPermissionUtils(mActivity, permissionList, description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPermissions(final OnPermissionListener listener) {
        if (mCheckPermissionUtils == null) {
            return;
        }
        // From S the caller's listener goes straight to CheckPermissionUtils, and no
        // location-service check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mCheckPermissionUtils.requestPermission(listener);
        } else {
            // Below S, the grant callback is wrapped so that a location provider must also be on
            // before the caller hears of success.
            mCheckPermissionUtils.requestPermission(permissions -> {
                if (mPermissionRequestFragment != null) {
                    // Stored on the fragment so that a later return from the settings screen can
                    // report success to the same listener.
                    mPermissionRequestFragment.setOnPermissionListener(listener);
                    // Provider off: confirming the dialog opens settings, while cancelling does
                    // nothing, so on that path the listener is not called.
                    if (!mPermissionRequestFragment.isLocServiceEnable(mContext)) {
                        HintDataDialogFragment
                                .newInstance()
                                .setTitle(mContext.getString(R.string.deactivate_tips_title))
                                .setContent(mContext.getString(R.string.open_location),true)
                                .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                    @Override
                                    public void onSucceedListener(View v) {
                                        mPermissionRequestFragment.startLocationActivity();
                                    }

                                    @Override
                                    public void onCancelListener(View v) {

                                    }
                                })
                                .show(mActivity.getSupportFragmentManager());
                    } else if (listener != null) {
                        // Location already on: passes on the permissions array that
                        // CheckPermissionUtils supplied.
                        listener.onPermissionsSuccess(permissions);
                    }
                }
            });
        }
    }

    /**
     * Checks without asking the user, and delegates to CheckPermissionUtils with the permission
     * set the running version needs.
     */
    public static boolean checkPermissionIsOk(Context context) {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted = CheckPermissionUtils.checkPermissionIsOk(context, BLUETOOTH_PERMISSION);
        } else {
            granted = CheckPermissionUtils.checkPermissionIsOk(context, LOCATION_PERMISSION);
        }
        return granted;
    }

    /**
     * View-less fragment that owns the launcher for the location-settings screen and reports
     * success once a provider is on.
     */
    public static class PermissionRequestFragment extends Fragment {

        private Context mContext;
        private boolean mStartLocation = false;
        private ActivityResultLauncher<Intent> mActivityResultLauncher;
        private OnPermissionListener mOnPermissionListener;
        private String[] mPermissions;

        /**
         * Public no-argument constructor, which the framework uses to recreate fragments; an
         * instance made this way has no permissions or listener.
         */
        public PermissionRequestFragment() {

        }

        /**
         * Adds itself to the activity with container id 0, meaning it has no view. It runs the
         * transaction at once, so onCreate has normally registered the launcher by the time the
         * constructor returns; commitAllowingStateLoss lets this commit even after the activity
         * state has been saved.
         */
        public PermissionRequestFragment(@NonNull AppCompatActivity activity, String[] permissions) {
            if (!isAdded() && activity != null) {
                activity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .add(0, this)
                        .commitAllowingStateLoss();
                activity
                        .getSupportFragmentManager()
                        .executePendingTransactions();
            }
            this.mPermissions = permissions;
        }

        public void setOnPermissionListener(OnPermissionListener pOnPermissionListener) {
            this.mOnPermissionListener = pOnPermissionListener;
        }

        @Override
        public void onCreate(@Nullable Bundle pBundle) {
            super.onCreate(pBundle);
            // Kept because the result callback later needs a context for the service check and the
            // dialog strings.
            this.mContext = getContext();
            initLocationActivity();
        }

        private void initLocationActivity() {
            // The returned result is ignored; the provider state is read again instead. If it is
            // still off, the hint is shown again through the child fragment manager; otherwise
            // mPermissions is reported.
            mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (result) -> {
                        if (!isLocServiceEnable(mContext)) {
                            HintDataDialogFragment
                                    .newInstance()
                                    .setTitle(mContext.getString(R.string.deactivate_tips_title))
                                    .setContent(mContext.getString(R.string.open_location),true)
                                    .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                        @Override
                                        public void onSucceedListener(View v) {
                                            startLocationActivity();
                                        }

                                        @Override
                                        public void onCancelListener(View v) {

                                        }
                                    })
                                    .show(getChildFragmentManager());
                        } else if (null != mOnPermissionListener){
                            mOnPermissionListener.onPermissionsSuccess(mPermissions);
                        }
                    });
            // Repeats a settings request that was made before the launcher existed, because
            // startLocationActivity sets the flag even when it cannot launch.
            if (mStartLocation) {
                startLocationActivity();
            }
        }

        /**
         * Sets the flag first so that a call made before onCreate is remembered; the settings
         * screen is launched only once the launcher is registered.
         */
        private void startLocationActivity() {
            this.mStartLocation = true;
            if (null != mActivityResultLauncher) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivityResultLauncher.launch(intent);
            }
        }

        /**
         * True when the GPS provider, the network provider or both are enabled.
         */
        public boolean isLocServiceEnable(Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return isGPS || isNetwork;
        }
    }
}
