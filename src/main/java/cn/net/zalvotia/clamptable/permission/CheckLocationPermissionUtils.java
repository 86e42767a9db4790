/*
 * Requests fine and coarse location, and then makes sure a location provider is switched on, on
 * every Android version. Construction attaches a view-less PermissionRequestFragment to the
 * activity and wraps CheckPermissionUtils with an explanation string. checkPermissions asks for
 * the permissions and, once they are granted, checks whether GPS or network location is enabled.
 * If both are off, a hint dialog offers to open location settings through the fragment; the
 * fragment checks again on return and reports success to the listener only when a provider is on.
 */
package cn.net.zalvotia.clamptable.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.dialog.HintDataDialogFragment;

public class CheckLocationPermissionUtils {
    private Context mContext;
    /**
     * Both precision levels are requested together in one call.
     */
    private String[] LOCATION_PERMISSION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private AppCompatActivity mActivity;
    /**
     * Stays null if initPermissions threw; checkPermissions then returns without calling the
     * listener.
     */
    private CheckPermissionUtils mCheckPermissionUtils;
    private PermissionRequestFragment mPermissionRequestFragment;

    public CheckLocationPermissionUtils(AppCompatActivity activity) {
        this.mActivity = activity;
        this.mContext = activity;
        initPermissions();
    }

    private void initPermissions() {
        try {
            String[] permissionList = LOCATION_PERMISSION;
            String description = mContext.getString(R.string.open_local_permission);
            // The fragment is attached before the helper is built, so its settings launcher is
            // registered early.
            mPermissionRequestFragment = new PermissionRequestFragment(mActivity, LOCATION_PERMISSION);
            mCheckPermissionUtils = new CheckPermissionUtils(mActivity, permissionList, description);
        } catch (Exception e) {
            // Failures are only printed, which can leave either field null.
            e.printStackTrace();
        }
    }

    public void checkPermissions(final OnPermissionListener listener) {
        if (mCheckPermissionUtils == null) {
            return;
        }
        // The grant callback is wrapped to add the location-service check before the caller's
        // listener runs.
        mCheckPermissionUtils.requestPermission(permissions -> {
            // If the fragment could not be created, nothing further happens and the listener is
            // not called.
            if (mPermissionRequestFragment != null) {
                // Stored on the fragment so that a return from the settings screen reports to the
                // same listener.
                mPermissionRequestFragment.setOnPermissionListener(listener);
                // Provider off: confirming opens settings, and cancelling ends the flow without
                // calling the listener.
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
         * Adds itself with container id 0, so it has no view, and runs the transaction at once so
         * that onCreate normally registers the launcher before the constructor returns.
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
            this.mContext = getContext();
            initLocationActivity();
        }

        private void initLocationActivity() {
            // The returned result is ignored and the provider state is read again. If it is still
            // off, the hint is shown again through the child fragment manager; otherwise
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
                        } else if (null != mOnPermissionListener) {
                            mOnPermissionListener.onPermissionsSuccess(mPermissions);
                        }
                    });
            // Repeats a settings request that was made before the launcher existed; the flag is
            // set even when no launch was possible.
            if (mStartLocation) {
                startLocationActivity();
            }
        }

        /**
         * Sets the flag first, then launches the settings screen only if the launcher is
         * registered.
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
