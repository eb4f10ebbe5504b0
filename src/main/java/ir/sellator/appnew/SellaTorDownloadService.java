package ir.sellator.appnew;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the queue kept by SellaTorDownloadStore, one task at a time and oldest first, on one
 * worker thread. Videos are saved to Movies/SellaTor (the gallery), everything else to
 * Download/SellaTor.
 */
public class SellaTorDownloadService extends Service {
    private static final String CHANNEL_ID = "sellator_downloads";
    private static final int NOTIFICATION_ID = 4201;
    private static final String FOLDER = "SellaTor";
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 500L;
    /** Progress is written to the store and the notification at most this often. */
    private static final long SAVE_INTERVAL_MS = 300L;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "SellaTor-Downloads"));
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wake();
        }
    };
    private volatile int lastStartId;
    private volatile boolean destroyed;

    static void enqueue(Context context, String url, String fileName, String mimeType, String userAgent,
                        String sourceUrl, String sourceTitle, boolean galleryVideo) {
        SellaTorDownloadTask task = new SellaTorDownloadTask();
        task.id = UUID.randomUUID().toString();
        task.url = url;
        task.filename = fileName;
        task.mime = mimeType;
        task.userAgent = userAgent == null ? "" : userAgent;
        task.referer = sourceUrl == null ? "" : sourceUrl;
        task.pageTitle = sourceTitle == null ? "" : sourceTitle;
        task.video = galleryVideo;
        task.state = SellaTorDownloadTask.QUEUED;
        SellaTorDownloadStore.upsert(context, task);
        kick(context);
    }

    static void kick(Context context) {
        Intent intent = new Intent(context, SellaTorDownloadService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(NewerApiCalls.newNotificationChannel(
                        CHANNEL_ID, "دانلودهای SellaTor", NotificationManager.IMPORTANCE_LOW));
            }
        }
        // A task left RUNNING or FINALIZING belongs to a process that died.
        SellaTorDownloadStore.recoverInterrupted(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NewerApiCalls.registerReceiver(this, connectivityReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        startForeground(NOTIFICATION_ID, buildNotification(null));
        wake();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void wake() {
        if (destroyed) return;
        try {
            worker.execute(this::drainQueue);
        } catch (Exception ignored) {
        }
    }

    private void drainQueue() {
        while (!destroyed) {
            SellaTorDownloadTask task = nextTask();
            if (task == null) break;
            if (!isNetworkConnected()) {
                setState(task, SellaTorDownloadTask.WAITING_NETWORK);
                break;
            }
            if (DownloadPreferences.wifiOnly(this) && !isOnWifi()) {
                setState(task, SellaTorDownloadTask.WAITING_WIFI);
                break;
            }
            runTask(task);
        }
        stopIfIdle();
    }

    /** The oldest task that is queued or waiting. */
    private SellaTorDownloadTask nextTask() {
        SellaTorDownloadTask next = null;
        for (SellaTorDownloadTask task : SellaTorDownloadStore.list(this)) {
            if (task.state != SellaTorDownloadTask.QUEUED
                    && task.state != SellaTorDownloadTask.WAITING_NETWORK
                    && task.state != SellaTorDownloadTask.WAITING_WIFI) continue;
            if (next == null || task.createdAt < next.createdAt) next = task;
        }
        return next;
    }

    private void stopIfIdle() {
        for (SellaTorDownloadTask task : SellaTorDownloadStore.list(this)) {
            if (task.state == SellaTorDownloadTask.QUEUED || task.state == SellaTorDownloadTask.RUNNING
                    || task.state == SellaTorDownloadTask.FINALIZING
                    || task.state == SellaTorDownloadTask.WAITING_NETWORK
                    || task.state == SellaTorDownloadTask.WAITING_WIFI) {
                notifyProgress(task);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NewerApiCalls.stopForeground(this, STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // A start that came in after the last check keeps the service alive.
        stopSelf(lastStartId);
    }

    private void setState(SellaTorDownloadTask task, int state) {
        task.state = state;
        task.speedBps = 0L;
        task.updatedAt = System.currentTimeMillis();
        SellaTorDownloadStore.upsert(this, task);
        notifyProgress(task);
    }

    private void runTask(SellaTorDownloadTask task) {
        task.error = "";
        setState(task, SellaTorDownloadTask.RUNNING);
        try {
            if (!download(task)) return;
            setState(task, SellaTorDownloadTask.FINALIZING);
            publish(task);
            setState(task, SellaTorDownloadTask.SUCCESS);
        } catch (Exception error) {
            Log.w("SellaTorDownloads", "Download failed: " + task.url, error);
            SellaTorDownloadTask current = SellaTorDownloadStore.get(this, task.id);
            if (current == null || current.state == SellaTorDownloadTask.PAUSED) return;
            task.error = error.getMessage() == null ? error.toString() : error.getMessage();
            if (!isNetworkConnected()) {
                setState(task, SellaTorDownloadTask.WAITING_NETWORK);
            } else if (task.retries < MAX_RETRIES) {
                task.retries++;
                setState(task, SellaTorDownloadTask.QUEUED);
                try {
                    Thread.sleep(RETRY_DELAY_MS * task.retries);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            } else {
                setState(task, SellaTorDownloadTask.FAILED);
            }
        }
    }

    /**
     * Fetches the task's bytes into its output item, resuming with a Range request where bytes
     * were already written. Returns false when the user paused or removed the task meanwhile.
     */
    private boolean download(SellaTorDownloadTask task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (!task.userAgent.isEmpty()) connection.setRequestProperty("User-Agent", task.userAgent);
            if (!task.referer.isEmpty()) connection.setRequestProperty("Referer", task.referer);
            boolean resuming = task.downloaded > 0 && !task.contentUri.isEmpty();
            // Every byte is saved already (the process died while finalizing): only publishing is left.
            if (resuming && task.downloaded == task.total) return true;
            if (resuming) {
                connection.setRequestProperty("Range", "bytes=" + task.downloaded + "-");
                String validator = !task.etag.isEmpty() ? task.etag : task.lastModified;
                if (!validator.isEmpty()) connection.setRequestProperty("If-Range", validator);
            }
            int status = connection.getResponseCode();
            if (status >= 400) throw new IOException("HTTP " + status);
            boolean append = resuming && status == HttpURLConnection.HTTP_PARTIAL;
            if (!append) task.downloaded = 0L;
            long length = connection.getContentLengthLong();
            task.total = length < 0 ? -1L : task.downloaded + length;
            String etag = connection.getHeaderField("ETag");
            String lastModified = connection.getHeaderField("Last-Modified");
            task.etag = etag == null ? "" : etag;
            task.lastModified = lastModified == null ? "" : lastModified;
            if (task.contentUri.isEmpty()) task.contentUri = createOutput(task).toString();
            if (!saveUnlessStopped(task, null)) return false;

            try (InputStream input = connection.getInputStream();
                 OutputStream output = openOutput(task, append)) {
                byte[] buffer = new byte[64 * 1024];
                long windowStart = System.currentTimeMillis();
                long windowBytes = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    task.downloaded += read;
                    windowBytes += read;
                    long now = System.currentTimeMillis();
                    if (now - windowStart < SAVE_INTERVAL_MS && !destroyed) continue;
                    task.speedBps = windowBytes * 1000L / (now - windowStart);
                    windowStart = now;
                    windowBytes = 0L;
                    if (!saveUnlessStopped(task, output)) return false;
                    notifyProgress(task);
                }
            }
            if (!saveUnlessStopped(task, null)) return false;
            // A connection closed before the announced length is an error, retried with Range.
            if (task.downloaded < task.total) {
                throw new IOException("Connection closed after " + task.downloaded + " of " + task.total + " bytes");
            }
            if (task.total < 0) task.total = task.downloaded;
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stores the worker's copy of the task unless the user paused or removed it meanwhile, or the
     * service is going away; the stored task is re-read here, at each save, not on every chunk.
     * Returns false when stopped: a paused task keeps the bytes it has, and a removed one loses its
     * partial output (closed first where it is open).
     */
    private boolean saveUnlessStopped(SellaTorDownloadTask task, OutputStream output) throws IOException {
        SellaTorDownloadTask current = SellaTorDownloadStore.get(this, task.id);
        if (current == null) {
            if (output != null) output.close();
            deleteOutput(task);
            return false;
        }
        boolean stopped = current.state == SellaTorDownloadTask.PAUSED || destroyed;
        if (stopped) {
            task.state = destroyed ? SellaTorDownloadTask.QUEUED : SellaTorDownloadTask.PAUSED;
            task.speedBps = 0L;
        }
        SellaTorDownloadStore.upsert(this, task);
        return !stopped;
    }

    private Uri createOutput(SellaTorDownloadTask task) throws IOException {
        String directory = task.video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, task.filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, task.mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" + FOLDER);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = task.video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri item = getContentResolver().insert(collection, values);
            if (item == null) throw new IOException("Cannot create " + task.filename);
            return item;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(directory), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        return Uri.fromFile(new File(folder, task.filename));
    }

    private OutputStream openOutput(SellaTorDownloadTask task, boolean append) throws IOException {
        Uri uri = Uri.parse(task.contentUri);
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()), append);
        }
        OutputStream output = getContentResolver().openOutputStream(uri, append ? "wa" : "wt");
        if (output == null) throw new IOException("Cannot write " + task.filename);
        return output;
    }

    private void deleteOutput(SellaTorDownloadTask task) {
        try {
            Uri uri = Uri.parse(task.contentUri);
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                new File(uri.getPath()).delete();
            } else {
                getContentResolver().delete(uri, null, null);
            }
        } catch (Exception error) {
            Log.w("SellaTorDownloads", "Cannot delete partial file of " + task.filename, error);
        }
    }

    /** Makes the finished file visible: clears IS_PENDING, or scans the file before API 29. */
    private void publish(SellaTorDownloadTask task) {
        Uri uri = Uri.parse(task.contentUri);
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            MediaScannerConnection.scanFile(this, new String[] {uri.getPath()}, new String[] {task.mime},
                    (path, scanned) -> {
                        SellaTorDownloadTask current = SellaTorDownloadStore.get(this, task.id);
                        if (current == null || scanned == null) return;
                        current.contentUri = scanned.toString();
                        SellaTorDownloadStore.upsert(this, current);
                    });
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(uri, values, null, null);
    }

    private boolean isNetworkConnected() {
        NetworkInfo active = activeNetwork();
        return active != null && active.isConnected();
    }

    private boolean isOnWifi() {
        NetworkInfo active = activeNetwork();
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private void notifyProgress(SellaTorDownloadTask task) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && !destroyed) manager.notify(NOTIFICATION_ID, buildNotification(task));
    }

    private Notification buildNotification(SellaTorDownloadTask task) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NewerApiCalls.newNotificationBuilder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DownloadsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (task == null) return builder.setContentTitle("دانلودهای SellaTor").build();
        builder.setContentTitle(task.filename);
        if (task.state == SellaTorDownloadTask.WAITING_NETWORK) {
            builder.setContentText("در انتظار اتصال اینترنت");
        } else if (task.state == SellaTorDownloadTask.WAITING_WIFI) {
            builder.setContentText("در انتظار Wi-Fi");
        } else if (task.total > 0) {
            int percent = (int) (task.downloaded * 100L / task.total);
            builder.setContentText(percent + "٪").setProgress(100, percent, false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }
}
