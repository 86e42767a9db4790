/*
 * Wraps CheckPermissionUtils to request read-external-storage permission, with a localized
 * description as the dialog text. Either constructor builds the inner requester at once;
 * checkPermissions forwards the listener. Exceptions from either step are printed and swallowed.
 */
package cn.net.zalvotia.clamptable.permission;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cn.net.zalvotia.clamptable.R;

/**
 * 存储权限
 */
public class CheckStoragePermissionUtils {

    private CheckPermissionUtils mCheckPermissionUtils;
    private String[] STORAGE_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private String mPermissionDescription = "";

    public CheckStoragePermissionUtils(AppCompatActivity activity) {
        // A non-empty description makes denials go through the hint dialog instead of silent
        // retries.
        mPermissionDescription = activity.getString(R.string.write_stroge_permission);
        initPermissions(activity);
    }

    public CheckStoragePermissionUtils(Fragment fragment) {
        mPermissionDescription = fragment.getString(R.string.write_stroge_permission);
        initPermissions(fragment);
    }

    private void initPermissions(Fragment fragment) {
        try {
            mCheckPermissionUtils = new CheckPermissionUtils(fragment, STORAGE_PERMISSION,
                    mPermissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPermissions(AppCompatActivity activity) {
        try {
            mCheckPermissionUtils = new CheckPermissionUtils(activity, STORAGE_PERMISSION,
                    mPermissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPermissions(OnPermissionListener onPermissionListener) {
        try {
            // Null if construction failed; the call is then skipped and the listener never fires.
            if (mCheckPermissionUtils != null) {
                mCheckPermissionUtils.requestPermission(onPermissionListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
