/*
 * Robolectric tests that run SellaTorDownloadService against a local FileHost and check the task
 * store and the media items it leaves behind. A test starts the service in one of two ways:
 * runUntil builds it from the next started-service intent, or the test builds it directly. The
 * test then polls SellaTorDownloadStore until the task reaches a state. FileHost records the
 * Range, User-Agent and Referer of each request, and its volatile fields let a test delay, cut
 * short or fail an answer. One service controller lives for the whole test, and stopAll destroys
 * it together with the host.
 */
package ir.sellator.appnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The Robolectric application, whose content resolver and preferences both the service and the
     * test reach through SellaTorDownloadStore and MediaStore.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FileHost host;
    /**
     * Null until a test starts the service; later startCommand calls reuse this controller, and
     * their start ids are what getStopSelfId is compared with.
     */
    private ServiceController<SellaTorDownloadService> service;

    @Before
    public void startHost() throws Exception {
        // 300 KiB, so the 100 KiB cut and the half mark (153600) are distinct offsets and a paced
        // download lasts long enough to pause.
        host = new FileHost(300 * 1024);
    }

    @After
    public void stopAll() {
        // A test can fail before any service was started, which leaves this null.
        if (service != null) service.destroy();
        host.stop();
    }

    /**
     * Asserts the store holds exactly one task, so it suits only tests that enqueue a single
     * download at a time.
     */
    private SellaTorDownloadTask onlyTask() {
        List<SellaTorDownloadTask> tasks = SellaTorDownloadStore.list(app);
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    /**
     * Builds the service only on the first call, from the intent the code under test started, with
     * start id 1. Later calls just poll the same service.
     */
    private SellaTorDownloadTask runUntil(int state) {
        if (service == null) {
            service = Robolectric.buildService(SellaTorDownloadService.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, 1);
        }
        // The download runs off the test thread, so the state is polled rather than read once.
        TestSupport.waitUntil(() -> onlyTask().state == state);
        return onlyTask();
    }

    /**
     * Reads the whole media item through the content resolver, the same way a gallery app would.
     */
    private byte[] read(String uri) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return input.readAllBytes();
        }
    }

    /**
     * Both the detailed state and the coarse state follow the connected flag, so the service sees
     * one consistent picture. The subtype is 0 and the info is marked available.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Setting the active network alone is not enough; the broadcast is what lets a registered
     * connectivity receiver react. A null info means no active network.
     */
    private void setNetwork(NetworkInfo info) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void pageDownloadIsSavedToTheGalleryAndTheServiceStops() throws Exception {
        // setup() takes the activity to resumed, which installs the WebView's download listener.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Empty Content-Disposition and content length 0, so the name and type come from the URL
        // and the given mime type.
        shadowOf(webView).getDownloadListener().onDownloadStart(host.url("/media/clip.mp4"), "UA", "", "video/mp4", 0);

        // peek leaves the intent queued, so runUntil can still take it with getNextStartedService.
        assertEquals(SellaTorDownloadService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        SellaTorDownloadTask task = runUntil(SellaTorDownloadTask.SUCCESS);
        assertEquals("clip.mp4", task.filename);
        assertTrue(task.video);
        // The whole 307200-byte file counts as downloaded.
        assertEquals(host.content.length, task.downloaded);
        assertEquals("UA", host.userAgent);
        // The referer is the page the WebView ended on after setup, the panel URL.
        assertEquals(TestSupport.PANEL_URL, host.referer);
        assertArrayEquals(host.content, read(task.contentUri));
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(task.contentUri),
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // A video is placed under Movies/SellaTor, and IS_PENDING 0 means the item was
            // published.
            assertTrue(cursor.getString(0).startsWith("Movies/SellaTor"));
            assertEquals(0, cursor.getInt(1));
        }
        // With nothing left in the queue, the service is expected to stop itself.
        TestSupport.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** A task as a process that died left it, its first bytes in a pending media item. */
    private void leftByADeadProcess(String name, int state, int bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/SellaTor");
        // IS_PENDING 1 keeps the item unpublished, as an interrupted download would leave it.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri item = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream output = app.getContentResolver().openOutputStream(item)) {
            // Only the first bytes are written, so a resume must ask for the range that starts at
            // this count.
            output.write(host.content, 0, bytes);
        }
        SellaTorDownloadTask task = new SellaTorDownloadTask();
        task.id = name;
        task.url = host.url("/" + name);
        task.state = state;
        task.contentUri = item.toString();
        task.downloaded = bytes;
        task.total = host.content.length;
        // Matches the ETag that FileHost sends. FileHost honours Range only when If-Range equals
        // this value, and then answers 206 from that offset.
        task.etag = "\"v1\"";
        SellaTorDownloadStore.upsert(app, task);
    }

    @Test
    public void unfinishedTasksResumeWithRangeAndFinishedBytesArePublished() throws Exception {
        // half is 153600 and cut is 102400 for the 307200-byte file.
        int half = host.content.length / 2;
        int cut = 100 * 1024;
        host.cutAfter = cut;
        // A RUNNING task at 153600 bytes should resume with "bytes=153600-".
        leftByADeadProcess("notes.zip", SellaTorDownloadTask.RUNNING, half);
        // A FINALIZING task with every byte present needs only publishing and no request at all.
        leftByADeadProcess("done.zip", SellaTorDownloadTask.FINALIZING, host.content.length);
        // Announces its whole length, then drops the connection after the first 100 KiB.
        SellaTorDownloadService.enqueue(app, host.url("/cut.zip"), "cut.zip", "application/zip", "UA", "", "", false);
        // Built without an intent: the service must find the queued and leftover tasks in the
        // store on its own.
        service = Robolectric.buildService(SellaTorDownloadService.class).create().startCommand(0, 1);
        // Stop id 1 means the service stopped itself only after every task was done.
        TestSupport.waitUntil(() -> shadowOf(service.get()).getStopSelfId() == 1);

        // The finished bytes of done.zip are not fetched again; cut.zip is asked for the rest.
        assertEquals(Arrays.asList("", "bytes=" + cut + "-", "bytes=" + half + "-"),
                host.ranges.stream().sorted().collect(Collectors.toList()));
        for (SellaTorDownloadTask task : SellaTorDownloadStore.list(app)) {
            assertEquals(SellaTorDownloadTask.SUCCESS, task.state);
            // cut.zip's total is 307200 too, because its cut answer still announced the full
            // length.
            assertEquals(host.content.length, task.total);
            assertArrayEquals(host.content, read(task.contentUri));
            try (Cursor cursor = app.getContentResolver().query(Uri.parse(task.contentUri),
                    new String[] {MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(0, cursor.getInt(0));
            }
        }
    }

    @Test
    public void missingFileFailsAfterItsRetries() throws Exception {
        // FileHost answers every request with 404 headers and no body.
        host.status = 404;
        SellaTorDownloadService.enqueue(app, host.url("/gone.bin"), "gone.bin", "application/octet-stream", "UA", "", "", false);
        SellaTorDownloadTask task = runUntil(SellaTorDownloadTask.FAILED);
        assertEquals("HTTP 404", task.error);
        // Four requests in all, each recorded in ranges, before the task is marked FAILED.
        assertEquals(4, host.ranges.size());
    }

    @Test
    public void queueWaitsForTheNetworkAndForWifiWhenAsked() throws Exception {
        DownloadPreferences.setWifiOnly(app, true);
        // With no active network and wifi-only on, the task should wait for a network.
        setNetwork(null);
        SellaTorDownloadService.enqueue(app, host.url("/a.zip"), "a.zip", "application/zip", "UA", "", "", false);
        runUntil(SellaTorDownloadTask.WAITING_NETWORK);
        // A connected mobile network is still not enough while wifi-only is set.
        setNetwork(network(ConnectivityManager.TYPE_MOBILE, true));
        runUntil(SellaTorDownloadTask.WAITING_WIFI);
        setNetwork(network(ConnectivityManager.TYPE_WIFI, true));
        // Wi-Fi lets the same service carry the task through to SUCCESS.
        runUntil(SellaTorDownloadTask.SUCCESS);
    }

    /**
     * Read, change and write back through the store, as the downloads screen would, so the service
     * sees the change the next time it reads the task.
     */
    private void setState(int state) {
        SellaTorDownloadTask task = onlyTask();
        task.state = state;
        SellaTorDownloadStore.upsert(app, task);
    }

    @Test
    public void pausingKeepsTheBytesAndRemovingDeletesThePartialFile() throws Exception {
        // Paused before the host answers, and so before the first progress save.
        host.answerDelayMs = 1500L;
        SellaTorDownloadService.enqueue(app, host.url("/big.zip"), "big.zip", "application/zip", "UA", "", "", false);
        // RUNNING is reached while the host still sleeps, before any byte arrives.
        runUntil(SellaTorDownloadTask.RUNNING);
        setState(SellaTorDownloadTask.PAUSED);
        TestSupport.waitUntil(() -> shadowOf(service.get()).getStopSelfId() == 1);
        // The service must not overwrite the pause with its own state.
        assertEquals(SellaTorDownloadTask.PAUSED, onlyTask().state);

        host.answerDelayMs = 0L;
        // At 10 ms per KiB, 300 KiB takes about 3 s, so the pause lands in the middle of the body.
        host.delayPerKibMs = 10L;
        setState(SellaTorDownloadTask.QUEUED);
        // A fresh start id, 2, so the wait below sees this run's stop and not the earlier one.
        service.startCommand(0, 2);
        // Waits for the first progress save, so some bytes are kept before pausing.
        TestSupport.waitUntil(() -> onlyTask().downloaded > 0);
        setState(SellaTorDownloadTask.PAUSED);
        TestSupport.waitUntil(() -> shadowOf(service.get()).getStopSelfId() == 2);
        SellaTorDownloadTask task = onlyTask();
        long kept = task.downloaded;
        assertEquals(SellaTorDownloadTask.PAUSED, task.state);
        // The item holds exactly the counted bytes, so a resume offset taken from the task lines
        // up with the file.
        assertEquals(kept, read(task.contentUri).length);

        setState(SellaTorDownloadTask.QUEUED);
        service.startCommand(0, 3);
        TestSupport.waitUntil(() -> onlyTask().downloaded > kept);
        // The task is removed while its body is still streaming; the service is expected to delete
        // its media item.
        SellaTorDownloadStore.remove(app, task.id);
        TestSupport.waitUntil(() -> {
            try (Cursor cursor = app.getContentResolver().query(Uri.parse(task.contentUri), null, null, null, null)) {
                // A null cursor and an empty cursor both mean the item is gone.
                return cursor == null || cursor.getCount() == 0;
            }
        });
        assertNull(SellaTorDownloadStore.get(app, task.id));

        // Removed before the host answers: the item made for it goes too, and the task stays removed.
        host.answerDelayMs = 1500L;
        SellaTorDownloadService.enqueue(app, host.url("/late.zip"), "late.zip", "application/zip", "UA", "", "", false);
        // Start id 4 for the late.zip run, checked below.
        service.startCommand(0, 4);
        runUntil(SellaTorDownloadTask.RUNNING);
        // Removed during the 1500 ms answer delay, before any progress was saved.
        SellaTorDownloadStore.remove(app, onlyTask().id);
        TestSupport.waitUntil(() -> shadowOf(service.get()).getStopSelfId() == 4);
        assertTrue(SellaTorDownloadStore.list(app).isEmpty());
        // No item of either removed download is left in the Downloads collection.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
