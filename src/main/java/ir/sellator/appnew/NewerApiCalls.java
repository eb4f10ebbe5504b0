/*
 * One-line forwards to Android framework members added in API level 23 or later, grouped in one
 * class so callers reach them through it. None of these methods checks Build.VERSION, so each
 * caller has to confirm the device's API level before calling.
 */
package ir.sellator.appnew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

public final class NewerApiCalls {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int checkSelfPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * The int goes through as the flags argument of Context.registerReceiver, such as
     * RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED; the return value is the first matching sticky
     * broadcast, or null if there is none.
     */
    public static Intent registerReceiver(SellaTorDownloadService service, BroadcastReceiver receiver, IntentFilter filter, int exportedFlag) {
        return service.registerReceiver(receiver, filter, exportedFlag);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The flags overload of stopForeground takes values such as STOP_FOREGROUND_REMOVE or
     * STOP_FOREGROUND_DETACH.
     */
    public static void stopForeground(SellaTorDownloadService service, int flags) {
        service.stopForeground(flags);
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
