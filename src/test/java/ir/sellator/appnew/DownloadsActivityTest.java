/*
 * Robolectric tests for DownloadsActivity over four stored tasks: one running, one paused, one
 * done and one failed, each at 250 of 1000 bytes. The rows are expected in the order that
 * SellaTorDownloadStore.list returns, which here follows updatedAt from 5 down to 2. Each action
 * clicks a row's button by its text and then waits until the rows and the summary match the store
 * again, so assertions read settled state. Other tests cover the cleanup button, the two
 * preference switches, importing an older gallery video, and the empty text.
 */
package ir.sellator.appnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloads screen over tasks of several states. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    /**
     * Shared with DownloadSellaTorDownloadStore calls, so the screen and the test see the same
     * stored tasks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by every helper that looks at views.
     */
    private DownloadsActivity screen;

    @Before
    public void storeTasks() {
        // updatedAt 5 to 2 sets the row order and also ends each fake content URI.
        store("running", SellaTorDownloadTask.RUNNING, 5);
        store("paused", SellaTorDownloadTask.PAUSED, 4);
        store("done", SellaTorDownloadTask.SUCCESS, 3);
        store("failed", SellaTorDownloadTask.FAILED, 2);
    }

    /**
     * 250 of 1000 gives 25 percent in the row text. Only the failed task carries an error. The
     * done task's URI ends in 3, which the open action is checked against.
     */
    private void store(String id, int state, long updatedAt) {
        SellaTorDownloadTask task = new SellaTorDownloadTask();
        task.id = id;
        task.filename = id + ".mp4";
        task.mime = "video/mp4";
        task.state = state;
        task.total = 1000;
        task.downloaded = 250;
        task.error = state == SellaTorDownloadTask.FAILED ? "HTTP 404" : "";
        task.contentUri = "content://media/external/video/media/" + updatedAt;
        task.updatedAt = updatedAt;
        SellaTorDownloadStore.upsert(app, task);
    }

    private void open(Intent intent) {
        // setup() takes the activity to resumed; the rows are then checked by polling.
        screen = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        waitForList();
    }

    /** Waits until the rows show the stored tasks, in order, and the summary counts them. */
    private void waitForList() {
        // Returns false until every stored task has a row at the same index that shows its
        // filename, then requires the same count and a summary built from the total and the
        // QUEUED-or-RUNNING count. For example, with the initial four tasks that is 4 in all and 1
        // active.
        TestSupport.waitUntil(() -> {
            List<SellaTorDownloadTask> tasks = SellaTorDownloadStore.list(app);
            int active = 0;
            for (int i = 0; i < tasks.size(); i++) {
                if (i >= rows().size() || TestSupport.findText(rows().get(i), tasks.get(i).filename) == null) return false;
                if (tasks.get(i).state == SellaTorDownloadTask.QUEUED || tasks.get(i).state == SellaTorDownloadTask.RUNNING) active++;
            }
            TextView summary = screen.findViewById(R.id.downloadsSummary);
            return rows().size() == tasks.size() && summary.getText().toString().equals(tasks.size() + " دانلود · " + active + " در جریان");
        });
    }

    /**
     * The direct children of downloadsList, in layout order; each child is one task row.
     */
    private List<View> rows() {
        ViewGroup list = screen.findViewById(R.id.downloadsList);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Clicks the view with the action text inside every row that shows the filename, then waits
     * for the list to catch up with the store.
     */
    private void click(String filename, String action) {
        for (View row : rows()) {
            if (TestSupport.findText(row, filename) != null) TestSupport.findText(row, action).performClick();
        }
        waitForList();
    }

    private int state(String id) {
        // Reads the state from the store, not from the row text.
        return SellaTorDownloadStore.get(app, id).state;
    }

    @Test
    public void opensFromTheBridgeAndListsEveryTaskWithItsState() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        // The bridge is called as a page committed at HOME_URL would call it.
        TestSupport.callBridge(webView, "openDownloads", org.robolectric.util.ReflectionHelpers.ClassParameter.from(
                String.class, TestSupport.commitPage(webView, TestSupport.HOME_URL)));
        // Runs work the bridge call posted to the main looper, so the downloads activity start is
        // recorded.
        shadowOf(main.getMainLooper()).idle();
        open(shadowOf(main).getNextStartedActivity());

        String[] states = {"در حال دانلود", "متوقف شده", "کامل شد", "ناموفق"};
        // Row i must show the label for state i followed by the byte counts and 25 percent, which
        // is 250 of 1000.
        for (int i = 0; i < states.length; i++) {
            assertTrue(TestSupport.findText(rows().get(i), states[i] + " · 250 B از 1000 B (25٪)") != null);
        }
        // The failed task is the last row, since it has the lowest updatedAt, and it shows its
        // error.
        assertTrue(TestSupport.findText(rows().get(3), "HTTP 404") != null);
        assertEquals(View.GONE, screen.findViewById(R.id.downloadsEmpty).getVisibility());
    }

    @Test
    public void rowActionsChangeTheStoreAndKickTheService() {
        open(new Intent(app, DownloadsActivity.class));
        // Pause turns RUNNING into PAUSED.
        click("running.mp4", "توقف");
        assertEquals(SellaTorDownloadTask.PAUSED, state("running"));

        // Resume queues the task and starts the service, so the queue is picked up.
        click("paused.mp4", "ادامه");
        assertEquals(SellaTorDownloadTask.QUEUED, state("paused"));
        assertEquals(SellaTorDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Retry queues a failed task again and clears its error to "".
        click("failed.mp4", "تلاش دوباره");
        assertEquals(SellaTorDownloadTask.QUEUED, state("failed"));
        assertEquals("", SellaTorDownloadStore.get(app, "failed").error);

        // Opening a finished task starts a view intent with the stored URI and mime type and a
        // read grant for the receiving app.
        click("done.mp4", "باز کردن");
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://media/external/video/media/3"), view.getData());
        assertEquals("video/mp4", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Remove deletes the task from the store.
        click("running.mp4", "حذف");
        assertEquals(null, SellaTorDownloadStore.get(app, "running"));
    }

    @Test
    public void cleanUpDropsFinishedAndFailedOnly() {
        open(new Intent(app, DownloadsActivity.class));
        // Cleanup leaves only the running and paused tasks, so 2 rows remain.
        screen.findViewById(R.id.downloadsCleanup).performClick();
        waitForList();
        assertEquals(2, rows().size());
        assertEquals(null, SellaTorDownloadStore.get(app, "done"));
        assertEquals(null, SellaTorDownloadStore.get(app, "failed"));
    }

    @Test
    public void switchesSetThePreferences() {
        // Wifi-only is set before opening, while the second switch is expected checked with no
        // setup at all.
        DownloadPreferences.setWifiOnly(app, true);
        open(new Intent(app, DownloadsActivity.class));
        Switch wifi = screen.findViewById(R.id.downloadsWifiSwitch);
        Switch adm = screen.findViewById(R.id.downloadsAdmSwitch);
        assertTrue(wifi.isChecked());
        assertTrue(adm.isChecked());

        // Turning wifi-only off also starts the service, so waiting tasks can go on.
        wifi.performClick();
        assertFalse(DownloadPreferences.wifiOnly(app));
        assertEquals(SellaTorDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        adm.performClick();
        assertFalse(DownloadPreferences.preferAdm(app));
    }

    @Test
    public void olderGalleryVideosAreImportedOnce() {
        // A video already in Movies/SellaTor/ that has no task in the store.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "old.mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/SellaTor/");
        Uri video = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        open(new Intent(app, DownloadsActivity.class));
        // The imported task's id is "legacy-" followed by the media row id, and it points at the
        // same URI.
        SellaTorDownloadTask imported = SellaTorDownloadStore.get(app, "legacy-" + ContentUris.parseId(video));
        assertEquals(SellaTorDownloadTask.SUCCESS, imported.state);
        assertEquals(video.toString(), imported.contentUri);

        // After the imported row is removed, a refresh must not import it again: only the four
        // stored tasks return.
        click("old.mp4", "حذف");
        screen.findViewById(R.id.downloadsRefresh).performClick();
        waitForList();
        assertEquals(4, rows().size());
    }

    @Test
    public void emptyStoreShowsTheEmptyText() {
        // Empties the store, so the screen opens on no tasks.
        for (SellaTorDownloadTask task : SellaTorDownloadStore.list(app)) SellaTorDownloadStore.remove(app, task.id);
        open(new Intent(app, DownloadsActivity.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadsEmpty).getVisibility());
        // The back button finishes the screen.
        screen.findViewById(R.id.downloadsBack).performClick();
        assertTrue(screen.isFinishing());
    }
}
