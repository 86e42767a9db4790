/*
 * Checks whether the server offers a newer version of the app, then decides whether an APK already
 * on disk can be installed or a new download is needed, and builds the prompt dialog. checkUpdate
 * runs whetherUpdate on a background thread, which asks the server through checkVersion and
 * getServerVerCode; the verdict is posted to listener.whetherUpdate on the handler's thread. The
 * caller then hands the inner version map to downloadApk. That posts CheckVersionRunnable, which
 * inspects the file and sends DIRECT_UPDATE or DOWNLOAD_UPDATE through handleMessage to
 * listener.showDialog, where createTipDialog can build the prompt. One shared instance holds the
 * context and listener, and each getUpdateUtils call replaces them.
 */
package cn.net.zalvotia.clamptable.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.sevices.DownloadService;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 检查程序是否需要升级 **/
public class UpdateUtils {
	
	private static final String TAG = "UpdateUtils";
	private static final String INDEX = "INDEX";
	/**
	 * Codes carried under INDEX to showDialog and back into createTipDialog as status; the first
	 * means the downloaded APK can be installed as is.
	 */
	private static final int DIRECT_UPDATE = 0;		//直接升级（已下载完成）
	private static final int DOWNLOAD_UPDATE = 1;	//下载升级
	
	private static UpdateUtils instance;
	private Context context;
	private OnUpdateListener listener;
	
	private UpdateUtils(){
		throw new UnsupportedOperationException("cannot be instantiated");
	}
	
	private UpdateUtils(Context context, OnUpdateListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * Synchronized so two callers cannot each create an instance; the first call also fixes the
	 * thread that the handler field is bound to.
	 */
	public static synchronized UpdateUtils getUpdateUtils(Context context, OnUpdateListener listener){
		if(instance == null){
			instance = new UpdateUtils(context, listener);
		}else{
			// The answers go to the activity that asks now, not to an earlier, destroyed one.
			instance.context = context;
			instance.listener = listener;
		}
		return instance;
	}
	
	public void checkUpdate() {
		// While DownloadService reports a download in progress no check runs, and the listener
		// gets no callback at all.
		if(!DownloadService.isDownloading()){
			new Thread(checkUpdateRunnable).start();
		}
	}
	
	private Runnable checkUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			L.i(TAG, "checkUpdateRunnable");
			// The answer reaches the listener on the main thread, where BLE setup may follow.
			final Map<Boolean, Map<String, String>> result = whetherUpdate();
			handler.post(() -> listener.whetherUpdate(result));
		}
	};
	
	/** 获取本地与服务器端的版本名称 **/
	private Map<String, String> checkVersion(Context context) {
		// Stays empty when offline or when either version name is missing, and whetherUpdate
		// treats an empty map as "no update".
		Map<String, String> map = new HashMap<String, String>();
		String localVerName = AppUtils.getVersionName(context);
		L.e(TAG, "checkVersion localVerName = " + localVerName);
		//判断联网状态
		if(NetUtils.isConnected(context)){
			String jsonUrl = Config.getServerUrl(context) + Config.UPDATE_URL;
			String serverVerCode = getServerVerCode(jsonUrl);
			L.e(TAG, "checkVersion jsonUrl = " + jsonUrl);
			L.e(TAG, "checkVersion serverVerName = " + serverVerCode);
			if(!TextUtils.isEmpty(localVerName) && !TextUtils.isEmpty(serverVerCode)){
				map.put(Config.SERVER_VER_NAME, serverVerCode);
				map.put(Config.LOCAL_VER_NAME, localVerName);
			}
		}
		return map;
	}

	/** 获得服务器端程序版本名称 **/
	private String getServerVerCode(String path) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1500);
			conn.setReadTimeout(1500);
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String verJson = br.readLine();
			L.e(TAG, "verJson = " + verJson);
			JSONArray array = new JSONArray(verJson);
			if(array.length() > 0){
				JSONObject obj = array.getJSONObject(0);
				return obj.getString("verName");
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			L.e(TAG, e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			L.e(TAG, e.toString());
		} finally {
			// Closes the connection and its streams, whether the answer parsed or not.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}

	/** 判断是否要升级 **/
	private Map<Boolean, Map<String, String>> whetherUpdate(){
		// Always holds exactly one key. True maps to both names when the server version is newer;
		// false maps to the names, or to an empty map when they could not be fetched.
		Map<Boolean, Map<String, String>> m = new HashMap<Boolean, Map<String, String>>();
		Map<String, String> map = checkVersion(context);
		if(!map.isEmpty()){
			String localVerName = map.get(Config.LOCAL_VER_NAME);
			String serverVerName = map.get(Config.SERVER_VER_NAME);
			// For example, server 1.3 against local 1.2 compares 3 to 2, gives a positive result
			// and reports an update.
			if(compareVersion(serverVerName, localVerName) > 0){
				L.i(TAG, "localVerName = " + localVerName);
				L.i(TAG, "serverVerName = " + serverVerName);
				m.put(true, map);
				return m;
			}
		}
		m.put(false, map);
		return m;
	}
	
	/** Compares version names part by part, numbers by value, so 1.0.10 is newer than 1.0.9. **/
	private static int compareVersion(String a, String b) {
		// A missing part counts as "0", so "1.2" equals "1.2.0". Parts that are not both 1 to 18
		// digits compare as strings, so "1.0a" is older than "1.0b". Callers pass only non-empty
		// names.
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/** 通过版本的比较下载apk **/
	public void downloadApk(Map<String, String> m){
		// Runs on the handler's thread, but the file checks happen there, not on a background
		// thread.
		CheckVersionRunnable checkVerRunnable = new CheckVersionRunnable();
		checkVerRunnable.setMap(m);
		handler.post(checkVerRunnable);
	}
	
	/** 内部类1：CheckVersionRunnable **/
	private class CheckVersionRunnable implements Runnable{
		/**
		 * Starts empty, so run does nothing unless setMap supplied the names from whetherUpdate.
		 */
		private Map<String, String> map = new HashMap<String, String>();
		
		public void setMap(Map<String, String> map) {
			this.map = map;
		}

		@Override
		public void run() {
			if(!map.isEmpty()){
				String localVerName = map.get(Config.LOCAL_VER_NAME);
				String serverVerName = map.get(Config.SERVER_VER_NAME);
				String path = Config.APK_UPDATE_DIRECTORY + Config.APP_NAME;
				// Example with server 1.3: an installable file at 1.3 and local 1.2 is offered
				// directly; at 1.3 with local 1.3 it is deleted; at 1.2 it is deleted and a fresh
				// download is offered.
				if(apkIsExists(path)){
					L.i(TAG, "apk存在");
					Map<String, String> m = getDownloadedApkInfo(path, context);
					String appName = m.get(Config.APP_NAME);
					String verName = m.get(Config.DOWNLOAD_VER_NAME);
					
					// Empty name or version means the package manager could not read the file, as
					// with an unfinished download.
					if(!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(verName)){							
						// Only the app label is matched, and only here, when the file is newer
						// than the server's version.
						if(appName.equals(AppUtils.getAppName(context)) && compareVersion(verName, serverVerName) > 0){
							L.i(TAG, "立即升级");
							sendMessage(DIRECT_UPDATE, localVerName, verName);
						}else if(compareVersion(verName, serverVerName) < 0) {
							L.i(TAG, "删除apk并下载升级");
							//删除apk
							if(deleteDownloadedAPk(path)){
								sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
							}
						}else if(compareVersion(verName, serverVerName) == 0){
							if(compareVersion(verName, localVerName) > 0){
								L.i(TAG, "直接升级");
								sendMessage(DIRECT_UPDATE, localVerName, verName);
							}else{
								L.i(TAG, "删除apk");
								deleteDownloadedAPk(path);
							}
						}
					}else{
						L.i(TAG, "apk未下载完成删除重新下载升级");
						//删除apk
						if(deleteDownloadedAPk(path)){
							sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
						}
					}
				}else{
					L.i(TAG, "apk不存在");
					sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
				}
			}
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the instance, so
	 * getUpdateUtils must first be called on a looper thread. listener.whetherUpdate, the
	 * CheckVersionRunnable posts and showDialog all run there.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int index = b.getInt(INDEX);
			String localVerName = b.getString(Config.LOCAL_VER_NAME);
			String serverVerName = b.getString(Config.SERVER_VER_NAME);
			listener.showDialog(index, localVerName, serverVerName);
		}
		
	};
	
	/**
	 * Bundle keys reuse the Config names so handleMessage can read back exactly what was put in.
	 */
	private void sendMessage(int index, String localVerName, String serverVerName){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt(INDEX, index);
		b.putString(Config.LOCAL_VER_NAME, localVerName);
		b.putString(Config.SERVER_VER_NAME, serverVerName);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	/**
	 * status must be DIRECT_UPDATE or DOWNLOAD_UPDATE to get a positive button; any other value
	 * leaves only "not now". The dialog cannot be cancelled, so one of its buttons must close it,
	 * and each one calls onDialogDismiss.
	 */
	public AlertDialog createTipDialog(final int status, final String localVerName, 
			final String serverVerName, final Context context){
		final StringBuffer sb = new StringBuffer();
		sb.append(context.getResources().getString(R.string.current_version)).append(localVerName)
			.append(context.getResources().getString(R.string.new_version)).append(serverVerName)
			.append(context.getResources().getString(R.string.whether_update));
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.update_title)
			.setMessage(sb.toString())
			.setCancelable(false)
			.setNegativeButton(R.string.update_not_now, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					handler.removeCallbacks(checkUpdateRunnable);
					listener.onDialogDismiss();
				}
			});
		switch (status) {
		case DIRECT_UPDATE:
			b.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doUpdate(context);
					dialog.dismiss();
					handler.removeCallbacks(checkUpdateRunnable);
					listener.onDialogDismiss();
				}
			});
			break;
		case DOWNLOAD_UPDATE:
			b.setPositiveButton(R.string.download_update, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The service receives the server's version name, the same one shown in the
					// dialog.
					Intent i = new Intent(context, DownloadService.class);
					i.putExtra(Config.SERVER_VER_NAME, serverVerName);
					context.startService(i);
					dialog.dismiss();
					handler.removeCallbacks(checkUpdateRunnable);
					listener.onDialogDismiss();
				}
			});
			break;

		default:
			break;
		}
		
		return b.create();
	}
	
	/** 判断apk是否存在 **/
	private boolean apkIsExists(String path){
		// Any exception while checking counts as "not present", so the caller then offers a
		// download.
		boolean isExists = false;
		try {
			File file = new File(path);
			isExists = file.exists();
		} catch (Exception e) {
		}
		if (!isExists) {
			return false;
		}
		return true;
	}
	
	/** 获取已下载apk的信息 **/
	private Map<String, String> getDownloadedApkInfo(String path, Context context){
		Map<String, String> m = new HashMap<String, String>();
		PackageManager pm = context.getPackageManager();
		// Returns null for a file that does not parse as a package, and the map then stays empty.
		PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if(info != null){
			ApplicationInfo appInfo = info.applicationInfo;
			// Both source dirs must point at the archive for getApplicationLabel to load the label
			// from its resources rather than from an installed app.
			appInfo.publicSourceDir = path;
			
			String appName = pm.getApplicationLabel(appInfo).toString();
			String packageName = info.packageName;
			String verName = info.versionName;

			m.put(Config.APP_NAME, appName);
			m.put(Config.DOWNLOAD_VER_NAME, verName);
			L.i(TAG, "appName = " + appName);
			L.i(TAG, "packageName = " + packageName);
			L.i(TAG, "verName = " + verName);
		}
		return m;
	}
	
	/** 删除已下载的apk **/
	private boolean deleteDownloadedAPk(String path){
		try{
			File file = new File(path);
			// Returns false both when there is no file and when deletion fails, and callers treat
			// either as "nothing to offer".
			if(file.exists()){
				boolean flag = file.delete();
				L.i(TAG, "删除成功：" + flag);
				return  flag;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/** 执行升级 **/
	private void doUpdate(Context context){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME);
		// A content URI plus the read grant lets the installer open the private file; NEW_TASK
		// allows starting it from a context that is not an activity.
		Uri uri = FileProvider7.getUriForFile(context, file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
	
	/**
	 * showDialog receives one of the two index codes, and createTipDialog expects that code as its
	 * status.
	 */
	public interface OnUpdateListener{
		/**
		 * 是否升级的回调
		 * @param map Map<Boolean, Map<String, String>>
		 * Map<Boolean, Map<String, String>>:Map集合，一条数据，key为布尔，是否更新的标记，value为Map集合
		 * Map<String, String>:Map集合，两条数据，key为LOCAL_VER_NAME的value为当前版本的名称,
		 * key为SEVER_VER_NAME的value为要更新到新的版本名称
		 */
		void whetherUpdate(Map<Boolean, Map<String, String>> map);
		/**
		 * 更新弹窗的回调
		 * @param flag 显示类型
		 * @param localVerName 当前版本的名称
		 * @param serverVerName 要更新到新的版本名称
		 */
		void showDialog(int flag, String localVerName, String serverVerName);
		/**
		 * 更新弹窗消失的回调
		 */
		void onDialogDismiss();
		
	}
}
