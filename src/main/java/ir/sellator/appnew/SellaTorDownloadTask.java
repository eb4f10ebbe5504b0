/*
 * Holds one download as mutable package-private fields, with its state as one of eight int
 * constants, and converts to and from a JSONObject using the same 19 keys in both directions.
 * SellaTorDownloadStore saves these records as an array, so the key names and state numbers are
 * what persisted data depends on.
 */
package ir.sellator.appnew;

import org.json.JSONException;
import org.json.JSONObject;

final class SellaTorDownloadTask {
    /**
     * States are stored as raw ints in JSON, so changing any of these numbers changes what records
     * already saved will mean.
     */
    static final int QUEUED = 0;
    static final int RUNNING = 1;
    static final int PAUSED = 2;
    static final int SUCCESS = 3;
    static final int FAILED = 4;
    static final int WAITING_NETWORK = 5;
    static final int WAITING_WIFI = 6;
    static final int FINALIZING = 7;

    String id = "";
    String url = "";
    String filename = "";
    String mime = "application/octet-stream";
    String userAgent = "";
    String referer = "";
    String pageTitle = "";
    String contentUri = "";
    String error = "";
    String etag = "";
    String lastModified = "";
    boolean video = false;
    int state = QUEUED;
    int retries = 0;
    /**
     * -1 marks an unknown size; downloaded counts bytes received so far.
     */
    long total = -1L;
    long downloaded = 0L;
    long speedBps = 0L;
    /**
     * createdAt is set when the object is built, and updatedAt starts equal to it.
     */
    long createdAt = System.currentTimeMillis();
    long updatedAt = createdAt;

    /**
     * Every field is written under its own name, so a field added here also needs a matching read
     * in fromJson to survive a save and load.
     */
    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("url", url);
        object.put("filename", filename);
        object.put("mime", mime);
        object.put("userAgent", userAgent);
        object.put("referer", referer);
        object.put("pageTitle", pageTitle);
        object.put("contentUri", contentUri);
        object.put("error", error);
        object.put("etag", etag);
        object.put("lastModified", lastModified);
        object.put("video", video);
        object.put("state", state);
        object.put("retries", retries);
        object.put("total", total);
        object.put("downloaded", downloaded);
        object.put("speedBps", speedBps);
        object.put("createdAt", createdAt);
        object.put("updatedAt", updatedAt);
        return object;
    }

    static SellaTorDownloadTask fromJson(JSONObject object) {
        SellaTorDownloadTask task = new SellaTorDownloadTask();
        task.id = object.optString("id", "");
        task.url = object.optString("url", "");
        // Missing keys get defaults, so records written before a field existed still load. A
        // missing filename becomes "SellaTor-download", which differs from the empty field default.
        task.filename = object.optString("filename", "SellaTor-download");
        task.mime = object.optString("mime", "application/octet-stream");
        task.userAgent = object.optString("userAgent", "");
        task.referer = object.optString("referer", "");
        task.pageTitle = object.optString("pageTitle", "");
        task.contentUri = object.optString("contentUri", "");
        task.error = object.optString("error", "");
        task.etag = object.optString("etag", "");
        task.lastModified = object.optString("lastModified", "");
        task.video = object.optBoolean("video", false);
        // The stored int is taken as it is; a value outside 0 to 7 is not rejected and stays on
        // the task.
        task.state = object.optInt("state", QUEUED);
        task.retries = object.optInt("retries", 0);
        task.total = object.optLong("total", -1L);
        task.downloaded = object.optLong("downloaded", 0L);
        task.speedBps = object.optLong("speedBps", 0L);
        // A record without createdAt gets the load time, and a record without updatedAt then
        // copies that createdAt value.
        task.createdAt = object.optLong("createdAt", System.currentTimeMillis());
        task.updatedAt = object.optLong("updatedAt", task.createdAt);
        return task;
    }
}
