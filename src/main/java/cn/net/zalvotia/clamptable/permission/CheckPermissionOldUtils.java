/*
 * Checks the Bluetooth-related runtime permissions before the caller may go on, using a fragment
 * with no view, attached to the given activity, to own the ActivityResult launchers and receive
 * their callbacks. On Android 12 and up it needs scan, advertise and connect; below that it needs
 * fine location and, in addition, GPS or network location switched on. checkPermissions stores the
 * listener and attaches the fragment: on the first call the check runs from onCreate, and on later
 * calls it runs directly. A denial shows a hint dialog whose confirm button asks again once and
 * then opens the app settings page. The listener fires only on success.
 */
package cn.net.zalvotia.clamptable.permission;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.dialog.HintDataDialogFragment;

import java.util.Map;

public class CheckPermissionOldUtils {

    /**
     * Created together with the outer object; the same fragment instance serves every check, so
     * its launchers, listener and retry count carry over between calls.
     */
    private PermissionRequestFragment mPermissionRequestFragment = new PermissionRequestFragment();

    public CheckPermissionOldUtils(@NonNull AppCompatActivity activity) {
        // Without an activity, initPermissions neither attaches the fragment nor checks anything.
        mPermissionRequestFragment.setActivity(activity);
    }

    /**
     * 检查权限
     *
     * @param listener
     */
    public void checkPermissions(OnPermissionListener listener) {
        // Any exception from attaching or checking is printed and swallowed, so the listener
        // simply never fires.
        try {
            if (mPermissionRequestFragment != null) {
                // Set before initPermissions because the first pass can reach onPermissionsOk
                // synchronously, from inside onCreate.
                mPermissionRequestFragment.setOnPermissionListener(listener);
                mPermissionRequestFragment.initPermissions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Added with container id 0, so it has no view and exists only to hold the launchers and
     * receive their results.
     */
    public static class PermissionRequestFragment extends Fragment {

        private OnPermissionListener mOnPermissionListener;

        private AppCompatActivity mActivity;
        private Context mContext;
        /**
         * Counts confirm taps on the denial dialogs and is shared by both request paths; nothing
         * here resets it, so once it reaches 2 every later confirm opens the app settings page.
         */
        private int mErrNumber;

        /**
         * Holds whichever permission launcher is registered first; the SDK branch in
         * initPermissions is fixed for a device, so only one of the Bluetooth or location
         * callbacks is ever attached.
         */
        private ActivityResultLauncher<String[]> mActivityResultLauncher;
        /**
         * Registered only on the path below Android 12; it receives the user's return from the
         * system location settings screen.
         */
        private ActivityResultLauncher<Intent> mActivityResultLauncherActivity;
        private String[] LOCATION_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION};

        /**
         * Runtime Bluetooth permissions from Android 12; all three must be granted.
         */
        private String[] BLUETOOTH_PERMISSION = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE
                , Manifest.permission.BLUETOOTH_CONNECT};


        public void setOnPermissionListener(OnPermissionListener mOnPermissionListener) {
            this.mOnPermissionListener = mOnPermissionListener;
        }

        private void setActivity(AppCompatActivity activity) {
            mActivity = activity;
            mContext = activity;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The first initPermissions call only attaches the fragment and returns; the real
            // check runs here once the fragment is added, while it is still being created, which
            // is when launchers can be registered.
            initPermissions();
        }

        protected void initPermissions() {
            // Not yet attached: add it with no container and flush the transaction so onCreate can
            // run now, then stop, because onCreate calls back into this method.
            if (!isAdded()) {
                if (mActivity != null) {
                    mActivity.getSupportFragmentManager().beginTransaction().add(0, this)
                            .commitAllowingStateLoss();
                    mActivity.getSupportFragmentManager().executePendingTransactions();
                }
                return;
            }

            // An instance whose setActivity was never called stops here.
            if (mContext == null || mActivity == null) {
                return;
            }
            // Android 12 and up: only the Bluetooth permissions count; location services are not
            // checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!checkBluetoothPermission()) {
                    requestBluetoothPermission();
                } else {
                    onPermissionsOk();
                }
            } else {
                // Registered first on this path so that startLocationActivity, which the dialogs
                // below can reach, has a launcher.
                initLocationActivity();
                // Below Android 12, checkBluetoothPermission tests fine location, so this branch
                // requests location rather than Bluetooth.
                if (!checkBluetoothPermission()) {
                    requestLocationPermission();
                } else if (!isLocServiceEnable(mContext)) {
                    HintDataDialogFragment.newInstance()
                            .setTitle(mContext.getString(R.string.deactivate_tips_title))
                            .setContent(mContext.getString(R.string.open_location), true)
                            .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                @Override
                                public void onSucceedListener(View view) {
                                    startLocationActivity();
                                }

                                @Override
                                public void onCancelListener(View view) {

                                }
                            }).show(mActivity.getSupportFragmentManager());
                } else {
                    onPermissionsOk();
                }
            }
        }

        /**
         * The only success exit; any path that does not reach it gives the caller no callback at
         * all.
         */
        private void onPermissionsOk() {
            if (mOnPermissionListener != null) {
                mOnPermissionListener.onPermissionsOk();
            }
        }

        /**
         * 判断权限
         *
         * @return
         */
        private boolean checkBluetoothPermission() {
            // Before Android 6 permissions are granted at install, so nothing is checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            if (mContext == null) {
                return false;
            }
            String[] mPermission;
            // Same SDK split as initPermissions: the Bluetooth trio on Android 12 and up, fine
            // location below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPermission = BLUETOOTH_PERMISSION;
            } else {
                mPermission = LOCATION_PERMISSION;
            }
            // Stops at the first permission not granted; for example, scan and advertise granted
            // but connect denied gives false.
            for (String permission : mPermission) {
                boolean granted = ContextCompat.checkSelfPermission(mContext, permission)
                        == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 申请权限
         */
        private void requestBluetoothPermission() {
            // Registered once: a later check on the same fragment, which is created by then, only
            // launches it again.
            if (mActivityResultLauncher == null) mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    boolean isSuccess = true;
                    for (String permission : BLUETOOTH_PERMISSION) {
                        // Only an explicit true passes; an interrupted request returns an empty map.
                        if (!Boolean.TRUE.equals(result.get(permission))) {
                            isSuccess = false;
                            break;
                        }
                    }
                    if (isSuccess) {
                        onPermissionsOk();
                    } else {
                        // Any denial shows a hint dialog; its confirm button drives the retry
                        // count.
                        HintDataDialogFragment.newInstance()
                                .setTitle(mContext.getString(R.string.deactivate_tips_title))
                                .setContent(mContext.getString(R.string.request_permission_bluetooth), true)
                                .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                    @Override
                                    public void onSucceedListener(View view) {
                                        mErrNumber += 1;
                                        // Example: first denial and confirm make the count 1, so
                                        // the request is launched again; a second denial and
                                        // confirm make it 2, so the app details settings page
                                        // opens instead.
                                        if (mErrNumber >= 2) {
                                            startUseSetActivity(mContext);
                                        } else {
                                            // Relaunching reuses the registered launcher, so this
                                            // same callback handles the new result.
                                            mActivityResultLauncher.launch(BLUETOOTH_PERMISSION);
                                        }
                                    }

                                    @Override
                                    public void onCancelListener(View view) {

                                    }
                                }).show(mActivity.getSupportFragmentManager());
                    }
                }
            });
            // Requests all three at once; the result is one map with an entry per permission.
            mActivityResultLauncher.launch(BLUETOOTH_PERMISSION);
        }

        private void requestLocationPermission() {
            // Same retry scheme as the Bluetooth request, but a grant must still pass the
            // location-services check before success is reported.
            if (mActivityResultLauncher == null) mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                boolean isSuccess = true;
                for (String permission : LOCATION_PERMISSION) {
                    if (!Boolean.TRUE.equals(result.get(permission))) {
                        isSuccess = false;
                        break;
                    }
                }
                if (isSuccess) {
                    // Below Android 12 the permission alone is not enough; GPS or network location
                    // must also be on.
                    if (!isLocServiceEnable(mContext)) {
                        HintDataDialogFragment.newInstance()
                                .setTitle(mContext.getString(R.string.deactivate_tips_title))
                                .setContent(mContext.getString(R.string.open_location), true)
                                .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                    @Override
                                    public void onSucceedListener(View view) {
                                        startLocationActivity();
                                    }

                                    @Override
                                    public void onCancelListener(View view) {

                                    }
                                }).show(mActivity.getSupportFragmentManager());
                    } else {
                        onPermissionsOk();
                    }
                } else {
                    HintDataDialogFragment.newInstance()
                            .setTitle(mContext.getString(R.string.deactivate_tips_title))
                            .setContent(mContext.getString(R.string.open_local_permission), true)
                            .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                @Override
                                public void onSucceedListener(View view) {
                                    mErrNumber += 1;
                                    // Same shared count as the Bluetooth path: one relaunch, then
                                    // the app settings page.
                                    if (mErrNumber >= 2) {
                                        startUseSetActivity(mContext);
                                    } else {
                                        mActivityResultLauncher.launch(LOCATION_PERMISSION);
                                    }
                                }

                                @Override
                                public void onCancelListener(View view) {

                                }
                            }).show(mActivity.getSupportFragmentManager());

                }
            });
            mActivityResultLauncher.launch(LOCATION_PERMISSION);
        }

        /**
         * 打开手机设置定位
         */
        protected void startLocationActivity() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Opens the settings only if some activity handles the action; if none does, nothing
            // opens and the flow stops without a callback.
            if (mActivity.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY) != null) {
                // Registered by initLocationActivity on the path below Android 12, the only path
                // that calls this method.
                mActivityResultLauncherActivity.launch(intent);
            }
        }

        /**
         * 设置后才进行下一步
         */
        private void initLocationActivity() {
            // Runs when the user returns from location settings. It keeps showing the prompt until
            // a provider is enabled, then reports success. Registered once, as above.
            if (mActivityResultLauncherActivity == null) mActivityResultLauncherActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (!isLocServiceEnable(mContext)) {
                    HintDataDialogFragment.newInstance()
                            .setTitle(mContext.getString(R.string.deactivate_tips_title))
                            .setContent(mContext.getString(R.string.open_location), true)
                            .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                @Override
                                public void onSucceedListener(View view) {
                                    startLocationActivity();
                                }

                                @Override
                                public void onCancelListener(View view) {

                                }
                            }).show(mActivity.getSupportFragmentManager());
                } else {
                    onPermissionsOk();
                }
            });
        }
    }

    /**
     * 进入app设置
     *
     * @param context
     */
    public static void startUseSetActivity(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI that targets this app's own details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * True when either provider is on; for example, network on and GPS off still counts as
     * enabled.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Nested and without arguments, unlike the top-level OnPermissionListener; this is the type
     * that checkPermissions takes.
     */
    public interface OnPermissionListener {

        /**
         * 权限都开启继续使用
         */
        void onPermissionsOk();

    }

}
