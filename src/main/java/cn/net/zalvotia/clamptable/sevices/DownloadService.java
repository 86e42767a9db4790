/*
 * Downloads an APK in the background and shows its progress in one status-bar notification.
 * onStartCommand reads the server version name from the start intent, builds the notification,
 * then starts a FinalHttp download. The download callbacks pass a state flag, a string resource
 * and a percentage to setNotificationContent. On success the notification gets an install action
 * and update() opens the package installer; on failure the partial file is deleted. Success and
 * failure both call stopSelf, and onDestroy stops the request and clears the static handle that
 * isDownloading checks.
 */
package cn.net.zalvotia.clamptable.sevices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.FileProvider7;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

/**
 * 下载服务，后台下载安装包并在通知栏显示进度
 *
 */

public class DownloadService extends Service {

    private static final int IS_DOWNLOADING = 0;//正在下载中
    private static final int DOWNLOAD_SUCCESS = 1;//下载成功时发出通知
    private static final int DOWNLOAD_FAILED = -1;//下载失败时发出通知

    /**
     * Static, so isDownloading can answer without a service instance. It is set when a download
     * starts, replaced by the next start, and cleared only in onDestroy.
     */
    private static HttpHandler<?> mHandler;
    /**
     * One fixed id, so each progress, success or failure update replaces the same notification,
     * and update() can cancel it.
     */
    private int notification_id = 0;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Notification notification;

    /**
     * Makes the ticker appear only on the first progress update; a finished download sets it back
     * to true.
     */
    private boolean isFirst = true;
    private String severVerName = null;

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }//onBind的实现

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.i(DownloadService.class, "onStartCommand");
        severVerName = intent.getStringExtra(Config.SERVER_VER_NAME);
        L.i(DownloadService.class, "severVerName = " + severVerName);
        // Must run before downloadApk. It sets mBuilder and notificationManager, which every
        // download callback uses through setNotificationContent.
        createNotification();
        downloadApk(severVerName);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // an interrupted download is not restarted.
        return START_NOT_STICKY;
    }

    private void downloadApk(String name) {

        FinalHttp fHttp = new FinalHttp();
        File file = new File(Config.APK_UPDATE_DIRECTORY);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Example: for name "2.1" the URL is the address from Config.getServerUrl followed by
        // "iPincers2.1.apk".
        String updateUrl = new StringBuffer().append(Config.getServerUrl(this)).append(Config.APP_UPDATE_NAME).append(name).append(Config.APP_FILE_TYPE).toString();
        L.i(DownloadService.class, "fHttp updateUrl = " + updateUrl);
        // The file is always saved as APK_UPDATE_DIRECTORY + "iPincers.apk", whatever the version.
        // getUpdateIntent and update() find it under that fixed name.
        mHandler = fHttp.download(updateUrl, Config.APK_UPDATE_DIRECTORY + Config.APP_NAME, true, new AjaxCallBack<File>() {

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                String filename = Config.APK_UPDATE_DIRECTORY + Config.APP_NAME;
                // Removes the partial file so an incomplete package is not left where the
                // installer intent looks for it.
                deleteDownloadedAPk(filename);
                setNotificationContent(DOWNLOAD_FAILED, R.string.download_failed, 0);

            }


            @Override
            public void onSuccess(File t) {
                super.onSuccess(t);
                L.i(DownloadService.class, t == null ? "null" : t.getAbsoluteFile().toString());
                setNotificationContent(DOWNLOAD_SUCCESS, R.string.download_success, 100);
            }


            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                // The division is done in double before the cast, so count 2000 and current 500
                // give 25. If count is 0 the quotient is infinite or NaN, and the int cast turns
                // that into Integer.MAX_VALUE or 0.
                int percent = (int) ((double) current / count * 100);
                L.i(DownloadService.class, "count = " + count + " current = " + current + " 百分比：" + percent + "%");
                setNotificationContent(IS_DOWNLOADING, R.string.is_downloading, percent);

            }

        });
    }

    //删除没有下载完整的安装包
    private void deleteDownloadedAPk(String filename) {
        // Any exception is caught and printed, so a failed delete does not stop the failure
        // notification that follows.
        try {
            File file = new File(filename);
            if (file.exists()) {
                boolean success = file.delete();
                L.i(DownloadService.class, "删除成功：" + success);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a request that is still running when the service is destroyed, which includes
        // after the stopSelf calls on success and failure. Setting it to null makes isDownloading
        // return false.
        if (mHandler != null) {
            mHandler.stop();
            mHandler = null;
        }
    }

    /*创建Notification*/
    private void createNotification() {
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // The same builder is reused for every later update. Its tap action opens MainActivity
        // until a successful download replaces it.
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentIntent(getDefaultIntent())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true);

        mBuilder.setSmallIcon(R.mipmap.icon);

        notification = mBuilder.build();
        // A percent of -1 marks the starting state: the ticker shows the string unformatted, while
        // the title is the string formatted with -1.
        setNotificationContent(IS_DOWNLOADING, R.string.downloading, -1);
    }

    /**
     * flag is IS_DOWNLOADING, DOWNLOAD_SUCCESS or DOWNLOAD_FAILED. Any other value skips the
     * switch and only posts the progress bar. stId is a string resource that is formatted with
     * percent.
     */
    private void setNotificationContent(int flag, int stId, int percent) {
        switch (flag) {
            case IS_DOWNLOADING:
                // The title is rebuilt on every progress callback, so it always shows the latest
                // percentage.
                mBuilder.setContentTitle(String.format(getResources().getString(stId), percent));
                if (isFirst) {
                    if (percent == -1) {
                        mBuilder.setTicker(getResources().getString(stId));
                    } else {
                        mBuilder.setTicker(String.format(getResources().getString(stId), percent));
                    }
                    isFirst = false;
                }
                break;
            case DOWNLOAD_FAILED:
            case DOWNLOAD_SUCCESS:
                mBuilder.setContentTitle(getString(stId));
                if (flag == DOWNLOAD_SUCCESS) {
                    // Only success changes the tap action to the installer intent; failure keeps
                    // the action that opens MainActivity.
                    mBuilder.setContentIntent(getUpdateIntent());
                }
                mBuilder.setTicker(String.format(getResources().getString(stId), percent));
                // Resets the ticker gate so the next download shows its first ticker again.
                isFirst = true;
                // The rest of this method still runs after this call. stopSelf leads to onDestroy,
                // which stops the request and clears mHandler.
                stopSelf();
                break;
        }
        // The maximum is 100, so percent is used directly as the bar position: success passes 100
        // and failure passes 0.
        mBuilder.setProgress(100, percent, false);
        notification = mBuilder.build();
        // Plain assignment replaces all flags that build() produced, including the ongoing flag
        // from setOngoing(true), and leaves only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notification_id, notification);
        if (flag == DOWNLOAD_SUCCESS) {
            // Runs after notify, so the success notification is posted first and then cancelled
            // inside update().
            update();
        }
    }

    /*默认的Intent*/
    private PendingIntent getDefaultIntent() {
        Intent mIntent = new Intent(this, MainActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Uses request code 0 and FLAG_IMMUTABLE. SINGLE_TOP reuses MainActivity if it is already
        // at the top of its task.
        pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /*下载完毕后的Intent，即安装下载好的应用*/
    private PendingIntent getUpdateIntent() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Points to the same file the download wrote. FileProvider7.getUriForFile supplies the
        // URI, and the read-grant flag below lets the receiving activity open it.
        intent.setDataAndType(FileProvider7.getUriForFile(this, new File(Config.APK_UPDATE_DIRECTORY,
                        Config.APP_NAME)),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /*安装应用*/
    private void update() {
        L.i(DownloadService.class, "DownloadService.update");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider7.getUriForFile(this, new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME)), "application/vnd.android.package-archive");
        // NEW_TASK is needed because startActivity is called from a service, which has no task of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Removes the progress notification before the installer appears.
        notificationManager.cancel(notification_id);
        startActivity(intent);
        stopSelf();
    }

    /**
     * Returns true while a request handle is held, checked across all instances because the field
     * is static. Returns false before any download and after onDestroy.
     */
    public static boolean isDownloading() {
        return mHandler != null;
    }
}
