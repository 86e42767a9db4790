/*
 * Requests a caller-supplied list of runtime permissions through a fragment with no view, attached
 * to either an activity or a parent fragment's child manager. A constructor stores the host, the
 * permissions and the dialog texts. requestPermission first attaches the fragment, whose onCreate
 * registers the result launcher only if something is missing, and then either launches the request
 * or reports success at once. The result callback treats anything short of all granted as a
 * denial: with a description it shows a hint dialog, and without one it retries silently. Either
 * way, the second denial leads to the app settings page. The listener receives the permission
 * array only on success.
 */
package cn.net.zalvotia.clamptable.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.net.zalvotia.clamptable.dialog.HintDataDialogFragment;

import java.util.Map;

public class CheckPermissionUtils {

    private PermissionRequestFragment mPermissionRequestFragment;

    public CheckPermissionUtils(@NonNull AppCompatActivity activity,
                                String[] permission, String permissionDescription) {
        // Defaults the dialog title to a single space.
        this(activity, permission, permissionDescription, " ");
    }

    public CheckPermissionUtils(@NonNull AppCompatActivity activity,
                                String[] permission, String permissionDescription, String title) {
        try {
            mPermissionRequestFragment = new PermissionRequestFragment();
            mPermissionRequestFragment.setData(activity,
                    permission, permissionDescription, title);
        } catch (Exception e) {
            // The exception is printed and swallowed; if it happens before the assignment, the
            // field stays null and requestPermission does nothing.
            e.printStackTrace();
        }
    }

    public CheckPermissionUtils(Fragment fragment, String[] permission, String permissionDescription) {
        this(fragment, permission, permissionDescription, " ");
    }

    public CheckPermissionUtils(Fragment fragment, String[] permission, String permissionDescription
            , String title) {
        mPermissionRequestFragment = new PermissionRequestFragment();
        mPermissionRequestFragment.setData(fragment,
                permission, permissionDescription, title);
    }

    public void requestPermission(OnPermissionListener listener) {
        if (mPermissionRequestFragment != null) {
            // Attach first: onCreate runs during the attach and registers the launcher, so
            // requesting before it would find no launcher.
            mPermissionRequestFragment.initPermissions();
            mPermissionRequestFragment.requestPermission(listener);
        }
    }

    public static class PermissionRequestFragment extends Fragment {

        /**
         * Null or empty counts as all granted; the result callback is registered only after a
         * failed check, which needs a non-empty list.
         */
        private String[] mPermission = null;
        private OnPermissionListener mOnPermissionListener;
        /**
         * Empty or null makes denials retry silently, with no dialog.
         */
        private String mPermissionDescription = "";
        private String mPermissionTitle = " ";
        private AppCompatActivity mActivity;
        private Fragment mFragment;
        /**
         * For a fragment host this comes from getContext() at construction, so it is null if that
         * fragment had no context then; checkPermissionIsOk then reports permissions as missing.
         */
        private Context mContext;
        private int mErrNumber;

        private ActivityResultLauncher<String[]> mActivityResultLauncher;
        /**
         * Kept as a field so initPermission can pass this same callback to
         * registerForActivityResult.
         */
        private ActivityResultCallback<Map<String, Boolean>> mActivityResultCallback =
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        boolean isSuccess = true;
                        // Only an explicit true passes; an interrupted request returns an empty
                        // map.
                        for (String permission : mPermission) {
                            if (!Boolean.TRUE.equals(result.get(permission))) {
                                isSuccess = false;
                                break;
                            }
                        }
                        if (isSuccess) {
                            onPermissionsOk(mPermission);
                        } else {
                            // No description: the dialog is skipped and the count applies at once,
                            // so the first denial relaunches and the second opens app settings.
                            if (TextUtils.isEmpty(mPermissionDescription)) {
                                mErrNumber += 1;
                                if (mErrNumber >= 2) {
                                    startUseSetActivity(mContext);
                                } else {
                                    mActivityResultLauncher.launch(mPermission);
                                }
                            } else {
                                HintDataDialogFragment fragment = HintDataDialogFragment.newInstance()
                                        .setTitle(mPermissionTitle)
                                        .setContent(mPermissionDescription, true)
                                        .setOnDialogListener(new HintDataDialogFragment.OnDialogListener() {
                                            @Override
                                            public void onSucceedListener(View view) {
                                                // A confirm tap counts toward the same limit as the
                                                // silent path.
                                                mErrNumber += 1;
                                                if (mErrNumber >= 2) {
                                                    startUseSetActivity(mContext);
                                                } else {
                                                    mActivityResultLauncher.launch(mPermission);
                                                }
                                            }

                                            @Override
                                            public void onCancelListener(View view) {

                                            }
                                        });
                                // Uses the host's manager: the activity's, or else the parent
                                // fragment's child manager.
                                if (mActivity != null) {
                                    fragment.show(mActivity.getSupportFragmentManager());
                                } else {
                                    fragment.show(mFragment.getChildFragmentManager());
                                }
                            }
                        }
                    }
                };


        public void setData(AppCompatActivity activity, String[] permission,
                            String permissionDescription, String title) {
            mActivity = activity;
            mPermission = permission;
            mPermissionDescription = permissionDescription;
            mPermissionTitle = title;
            mContext = activity;
        }

        public void setData(Fragment fragment, String[] permission,
                            String permissionDescription, String title) {
            mFragment = fragment;
            mPermission = permission;
            mPermissionDescription = permissionDescription;
            mPermissionTitle = title;
            mContext = fragment.getContext();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The launcher is registered only when something is missing here; if everything is
            // granted at creation, this instance never gets a launcher.
            if (!checkPermissionIsOk(mContext, mPermission)) {
                initPermission(this);
            }
        }

        public void initPermissions() {
            try {
                // With no host there is nothing to attach to, so a later request finds no
                // launcher.
                if (mFragment == null && mActivity == null) {
                    return;
                }
                if (!isAdded()) {
                    FragmentManager fragmentManager;
                    if (mActivity != null) {
                        fragmentManager = mActivity.getSupportFragmentManager();
                    } else {
                        fragmentManager = mFragment.getChildFragmentManager();
                    }
                    // A destroyed manager cannot take transactions, so attaching is skipped.
                    if (fragmentManager.isDestroyed()) {
                        return;
                    }
                    // Container id 0 adds the fragment without a view; running the transaction at
                    // once brings onCreate before requestPermission needs the launcher.
                    fragmentManager.beginTransaction().add(0, this)
                            .commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void initPermission(Fragment fragment) {
            // Called only from onCreate with this fragment, during its creation.
            mActivityResultLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), mActivityResultCallback);
        }

        public void requestPermission(OnPermissionListener listener) {
            mOnPermissionListener = listener;
            // Something is missing: launch and let the callback decide; without a launcher nothing
            // happens and the listener is not called.
            if (!checkPermissionIsOk(mContext, mPermission)) {
                if (mActivityResultLauncher != null) {
                    mActivityResultLauncher.launch(mPermission);
                }
                return;
            }
            onPermissionsOk(mPermission);
        }


        private void onPermissionsOk(String[] permission) {
            if (mOnPermissionListener != null) {
                mOnPermissionListener.onPermissionsSuccess(permission);
            }
        }

        /**
         * 进入app设置
         *
         * @param context
         */
        private void startUseSetActivity(Context context) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }

    }

    /**
     * 检查权限
     *
     * @param context
     * @param permissions
     * @return
     */
    public static boolean checkPermissionIsOk(Context context, String[] permissions) {
        // Before Android 6 permissions are granted at install, so everything counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Checked before the empty-list case, so a null context with a null list still gives
        // false.
        if (context == null) {
            return false;
        }
        // Null or empty list: nothing to ask for, so true.
        if (permissions == null || permissions.length <= 0) {
            return true;
        }

        for (String permission : permissions) {
            // Every permission must be granted; the first one not granted returns false.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
