package cn.net.zalvotia.clamptable.act.base;

import android.content.IntentFilter;
import android.location.LocationManager;

import cn.net.zalvotia.clamptable.permission.CheckBluetoothPermissionUtils;
import cn.net.zalvotia.clamptable.permission.CheckStoragePermissionUtils;

/**
 * Runs the Bluetooth and storage permission flows and reports each success to its hook.
 */
public abstract class PermissionsCheckActivity extends BaseActivity {

	protected void initBluePermissions() {
		new CheckBluetoothPermissionUtils(this).checkPermissions(permissions -> onBluePermissionsOk());
	}

	protected void initStorePermissions() {
		new CheckStoragePermissionUtils(this).checkPermissions(permissions -> onStorePermissionsOk());
	}

	/**
	 * For changes of the location providers (below S the scan needs location on).
	 */
	protected IntentFilter makeFilter() {
		return new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
	}

	public abstract void onBluePermissionsOk();

	public abstract void onStorePermissionsOk();
}
