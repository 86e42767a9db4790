/*
 * Success callback that receives the requested permission array once all are granted.
 */
package cn.net.zalvotia.clamptable.permission;

public interface OnPermissionListener {

    /**
     * 权限申请成功
     *
     * @param permissions
     */
    void onPermissionsSuccess(String[] permissions);

}
