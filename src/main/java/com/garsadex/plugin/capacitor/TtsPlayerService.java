/*
 * Keeps playback running as a foreground service. Each start registers the service with the
 * TtsPlayerManager singleton and promotes it using the manager's notification, and destruction
 * unregisters it.
 */
package com.garsadex.plugin.capacitor;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TtsPlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 启动前台服务
        TtsPlayerManager playerManager = TtsPlayerManager.getInstance(this);
        // 将服务引用传递给管理器，用于更新通知
        playerManager.setForegroundService(this);

        // 创建并启动前台服务（Service 自己管理通知）
        Notification notification = playerManager.createForegroundNotification();
        if (notification != null) {
            startForeground(TtsPlayerManager.NOTIFICATION_ID, notification);
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清除对 Service 的引用
        TtsPlayerManager.getInstance(this).setForegroundService(null);
        stopForeground(true);
    }
}
