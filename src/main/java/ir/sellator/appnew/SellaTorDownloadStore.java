/*
 * Keeps the whole download task list as one JSON array string under tasks_json in the
 * DownloadPreferences file. Each public operation holds the static LOCK while it reads the full
 * list, changes it and, where needed, writes it back with commit(). This makes read-modify-write
 * steps atomic within one process. Records are capped at MAX_RECORDS by dropping the oldest
 * SUCCESS, FAILED or PAUSED ones. recoverInterrupted moves RUNNING and FINALIZING records back to
 * QUEUED. importLegacyMoviesOnce adds SUCCESS records for existing MediaStore videos in
 * Movies/SellaTor, once.
 */
package ir.sellator.appnew;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SellaTorDownloadStore {
    private static final String KEY_TASKS = "tasks_json";
    private static final int MAX_RECORDS = 250;
    private static final Object LOCK = new Object();

    private SellaTorDownloadStore() { }

    /**
     * Each call parses a fresh list and sorts it newest first by updatedAt, so updatedAt 900 comes
     * before 500; edits to the returned objects are not saved until they go through upsert.
     */
    static List<SellaTorDownloadTask> list(Context context) {
        synchronized (LOCK) {
            List<SellaTorDownloadTask> tasks = readLocked(context);
            Collections.sort(tasks, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
            return tasks;
        }
    }

    /**
     * The match comes from a freshly parsed list, so a caller changing it must call upsert to
     * persist the change.
     */
    static SellaTorDownloadTask get(Context context, String id) {
        if (id == null || id.isEmpty()) return null;
        synchronized (LOCK) {
            List<SellaTorDownloadTask> tasks = readLocked(context);
            for (SellaTorDownloadTask task : tasks) if (id.equals(task.id)) return task;
            return null;
        }
    }

    /**
     * A task whose id is already stored replaces that entry in place; otherwise it is appended.
     * trim runs afterwards, so when the list is over the cap, a SUCCESS, FAILED or PAUSED task
     * with the oldest updatedAt can be dropped in the same call that added it.
     */
    static void upsert(Context context, SellaTorDownloadTask task) {
        if (task == null || task.id == null || task.id.isEmpty()) return;
        synchronized (LOCK) {
            List<SellaTorDownloadTask> tasks = readLocked(context);
            boolean replaced = false;
            for (int i = 0; i < tasks.size(); i++) {
                if (task.id.equals(tasks.get(i).id)) {
                    tasks.set(i, task);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) tasks.add(task);
            trim(tasks);
            writeLocked(context, tasks);
        }
    }

    static void remove(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        synchronized (LOCK) {
            List<SellaTorDownloadTask> tasks = readLocked(context);
            // The loop walks backwards so removing an entry does not shift the indexes still to be
            // checked; every entry with this id goes, and the list is written back even if none
            // matched.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (id.equals(tasks.get(i).id)) tasks.remove(i);
            }
            writeLocked(context, tasks);
        }
    }

    /**
     * Only state, speedBps, error and updatedAt change; downloaded, total, etag and the other
     * fields stay as saved, and nothing is written when no record was RUNNING or FINALIZING.
     */
    static void recoverInterrupted(Context context) {
        synchronized (LOCK) {
            List<SellaTorDownloadTask> tasks = readLocked(context);
            boolean changed = false;
            for (SellaTorDownloadTask task : tasks) {
                if (task.state == SellaTorDownloadTask.RUNNING || task.state == SellaTorDownloadTask.FINALIZING) {
                    task.state = SellaTorDownloadTask.QUEUED;
                    task.speedBps = 0L;
                    task.error = "";
                    task.updatedAt = System.currentTimeMillis();
                    changed = true;
                }
            }
            if (changed) writeLocked(context, tasks);
        }
    }

    /**
     * The legacy flag is set only after the merged list has been written, so any exception here is
     * swallowed and leaves the flag unset, and a later call tries the import again.
     */
    static void importLegacyMoviesOnce(Context context) {
        synchronized (LOCK) {
            if (DownloadPreferences.legacyImportDone(context)) return;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            try {
                Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String selection;
                String[] selectionArgs;
                String[] projection;
                // From Android Q, the filter matches the relative path, such as
                // "Movies/SellaTor/". Older releases match the absolute file path in DATA, such as
                // "/storage/emulated/0/Movies/SellaTor/a.mp4", which is why that pattern carries
                // slashes on both sides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    projection = new String[] {
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.MIME_TYPE,
                            MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.DATE_ADDED,
                            MediaStore.MediaColumns.RELATIVE_PATH
                    };
                    selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
                    selectionArgs = new String[] {"%Movies/SellaTor%"};
                } else {
                    projection = new String[] {
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.MIME_TYPE,
                            MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.DATE_ADDED,
                            MediaStore.MediaColumns.DATA
                    };
                    selection = MediaStore.MediaColumns.DATA + " LIKE ?";
                    selectionArgs = new String[] {"%/Movies/SellaTor/%"};
                }
                // A null cursor imports nothing, but the code still trims and writes the list and
                // sets the flag.
                cursor = resolver.query(collection, projection, selection, selectionArgs, null);
                List<SellaTorDownloadTask> tasks = readLocked(context);
                if (cursor != null) {
                    // getColumnIndex returns -1 for a column the provider did not return; the
                    // name, mime, size and date reads below fall back to defaults in that case,
                    // while idIndex is used unchecked.
                    int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                    int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    int dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idIndex);
                        String uri = ContentUris.withAppendedId(collection, id).toString();
                        boolean exists = false;
                        for (SellaTorDownloadTask task : tasks) {
                            if (uri.equals(task.contentUri)) { exists = true; break; }
                        }
                        if (exists) continue;
                        SellaTorDownloadTask task = new SellaTorDownloadTask();
                        // The id is derived from the media id, so media id 42 becomes "legacy-42".
                        task.id = "legacy-" + id;
                        task.filename = nameIndex >= 0 ? cursor.getString(nameIndex) : "SellaTor video";
                        task.mime = mimeIndex >= 0 ? cursor.getString(mimeIndex) : "video/mp4";
                        task.total = sizeIndex >= 0 ? cursor.getLong(sizeIndex) : -1L;
                        // An unknown size leaves total at -1 and downloaded at 0; a known size of
                        // 5000 sets both to 5000.
                        task.downloaded = Math.max(0L, task.total);
                        task.video = true;
                        task.state = SellaTorDownloadTask.SUCCESS;
                        task.contentUri = uri;
                        long seconds = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;
                        // DATE_ADDED is in seconds and task times are in milliseconds, so 5
                        // becomes 5000; a missing or zero value falls back to the current time.
                        task.createdAt = seconds > 0 ? seconds * 1000L : System.currentTimeMillis();
                        task.updatedAt = task.createdAt;
                        task.pageTitle = "دانلود قدیمی SellaTor";
                        tasks.add(task);
                    }
                }
                trim(tasks);
                writeLocked(context, tasks);
                DownloadPreferences.setLegacyImportDone(context);
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * A missing key reads as an empty list. Entries that are not objects or that lack an id are
     * skipped. A parse failure returns whatever was collected before it, and the next write
     * replaces the stored string with that list.
     */
    private static List<SellaTorDownloadTask> readLocked(Context context) {
        List<SellaTorDownloadTask> tasks = new ArrayList<>();
        SharedPreferences preferences = DownloadPreferences.prefs(context);
        String raw = preferences.getString(KEY_TASKS, "[]");
        try {
            JSONArray array = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                SellaTorDownloadTask task = SellaTorDownloadTask.fromJson(object);
                if (task.id != null && !task.id.isEmpty()) tasks.add(task);
            }
        } catch (Exception ignored) { }
        return tasks;
    }

    /**
     * commit() writes synchronously, so the new list is saved before the lock is released; a task
     * whose toJson throws is simply left out.
     */
    private static void writeLocked(Context context, List<SellaTorDownloadTask> tasks) {
        JSONArray array = new JSONArray();
        for (SellaTorDownloadTask task : tasks) {
            try { array.put(task.toJson()); } catch (Exception ignored) { }
        }
        DownloadPreferences.prefs(context).edit().putString(KEY_TASKS, array.toString()).commit();
    }

    /**
     * trim does nothing until the list passes 250. It then sorts newest first, which also changes
     * the saved order, and removes from the end. With 252 records, the last two SUCCESS, FAILED or
     * PAUSED tasks go. If only QUEUED, RUNNING, waiting or FINALIZING tasks remain, the loop stops
     * and the list stays above the cap.
     */
    private static void trim(List<SellaTorDownloadTask> tasks) {
        if (tasks.size() <= MAX_RECORDS) return;
        Collections.sort(tasks, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        while (tasks.size() > MAX_RECORDS) {
            // Drop the oldest finished task; active ones are never trimmed.
            int removeIndex = -1;
            for (int i = tasks.size() - 1; i >= 0; i--) {
                SellaTorDownloadTask task = tasks.get(i);
                if (task.state == SellaTorDownloadTask.SUCCESS || task.state == SellaTorDownloadTask.FAILED || task.state == SellaTorDownloadTask.PAUSED) {
                    removeIndex = i;
                    break;
                }
            }
            if (removeIndex < 0) break;
            tasks.remove(removeIndex);
        }
    }
}
