/*
 * Requests camera and external-storage read permission through CheckPermissionUtils. It can be
 * built from an activity or from a fragment, and both use the same explanation string. Each
 * constructor reads the description before calling initPermissions, because the helper is created
 * with it. If creating the helper throws, the error is printed and checkPermissions then does
 * nothing.
 */
package cn.net.zalvotia.clamptable.permission;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cn.net.zalvotia.clamptable.R;

public class CheckCameraAndStoragePermissionUtils {

    /**
     * 申请多个权限
     */
    private String[] STORAGE_PERMISSION = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    private String mPermissionDescription = "";

    private CheckPermissionUtils mCheckPermissionUtils;

    public CheckCameraAndStoragePermissionUtils(AppCompatActivity activity) {
        // The description must be set before initPermissions runs, because that method passes this
        // field to the helper.
        mPermissionDescription = activity.getString(R.string.write_stroge_permission);
        initPermissions(activity);
    }

    public CheckCameraAndStoragePermissionUtils(Fragment fragment) {
        // Fragment.getString requires the fragment to be attached to a context.
        mPermissionDescription = fragment.getString(R.string.write_stroge_permission);
        initPermissions(fragment);
    }

    private void initPermissions(@NonNull Fragment fragment) {
        try {
            mCheckPermissionUtils = new CheckPermissionUtils(
                    fragment,
                    STORAGE_PERMISSION,
                    mPermissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPermissions(@NonNull AppCompatActivity activity) {
        try {
            // 初始化动态权限管理
            mCheckPermissionUtils = new CheckPermissionUtils(
                    activity,
                    STORAGE_PERMISSION,
                    mPermissionDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the helper is null; exceptions from the request are printed and not
     * rethrown.
     */
    public void checkPermissions(final OnPermissionListener listener) {
        try {
            if (mCheckPermissionUtils != null)
                mCheckPermissionUtils.requestPermission(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
