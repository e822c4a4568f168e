/*
 * A Cordova plugin that turns a JSON description from JavaScript into an Android Intent and
 * launches it, and that also registers, scans, checks, copies and removes files in shared storage.
 * execute dispatches on the action name. The three launch actions first build the Intent with
 * createIntent and stop if it returns null, because createIntent has already sent the error.
 * startActivityForResult stores the callback in a field so that onActivityResult can later send
 * the returned extras to the same JavaScript callback, which stays open. copyToDownloads and
 * removeDownload go through MediaStore Downloads on Cordova's thread pool and refuse to run below
 * API 29.
 */
package com.quasalio.androidIntent;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits from Utils, which supplies cordova and the helpers getIntentValueString, getIntentValue
 * and parseExtraName used below.
 */
public class androidIntent extends Utils {

    /**
     * Callback of the most recent startActivityForResult call, through which onActivityResult
     * answers; a later call replaces it, so only the latest caller receives results.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Returning true tells Cordova the action was handled, even when createIntent failed,
        // because the error has already gone out on the callback; an unknown action returns false
        // so Cordova reports it.
        switch (action) {
            case "startActivity":
                Intent startActivityIntent = createIntent(data, callbackContext);
                if (startActivityIntent != null) {
                    startActivity(startActivityIntent, callbackContext);
                }
                return true;
            case "startActivityForResult":
                Intent startActivityForResultIntent = createIntent(data, callbackContext);
                if (startActivityForResultIntent != null) {
                    startActivityForResult(startActivityForResultIntent, callbackContext);
                }
                return true;
            case "createChooser":
                Intent createChooserIntent = createIntent(data, callbackContext);
                if (createChooserIntent != null) {
                    createChooser(createChooserIntent, data, callbackContext);
                }
                return true;
            case "addCompletedDownload":
                addCompletedDownload(data, callbackContext);
                return true;
            case "scanMediaFile":
                scanMediaFile(data, callbackContext);
                return true;
            case "canOpenFile":
                canOpenFile(data, callbackContext);
                return true;
            case "copyToDownloads":
                copyToDownloads(data, callbackContext);
                return true;
            case "removeDownload":
                removeDownload(data, callbackContext);
                return true;
            default:
                return false;
        }
    }

    /**
     * Registers an already written file with the system DownloadManager so it shows in the
     * downloads list. All five keys are required; a missing one throws JSONException, which is
     * caught and reported as "class: message".
     */
    public void addCompletedDownload(JSONArray data, CallbackContext callbackContext) {
        try {
            JSONObject object = data.getJSONObject(0);
            long length = object.getLong("size");
            String path = object.getString("path");
            String type = object.getString("type");
            String title = object.getString("title");
            String description = object.getString("description");

            DownloadManager downloadManager = (DownloadManager) cordova.getActivity().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // If the download service is unavailable, registration is skipped and OK is still
            // sent.
            if (downloadManager != null) {
                // The first true marks the file as scannable by the media scanner, and the last
                // true shows a completion notification.
                downloadManager.addCompletedDownload(title, description, true, type, path, length, true);
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Asks the system to index a media file twice, through the scan broadcast and through
     * MediaScannerConnection; the same "uri" string is parsed as a Uri for the broadcast but
     * passed as a plain path to scanFile.
     */
    public void scanMediaFile(JSONArray data, CallbackContext callbackContext) {
        try {
            JSONObject object = data.getJSONObject(0);
            String albumPath = object.getString("uri");
            String mimeType = object.getString("type");

            Context ctx = cordova.getActivity().getApplicationContext();
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setDataAndType(Uri.parse(albumPath), mimeType);
            ctx.sendBroadcast(scanIntent);
            // With a null listener nothing waits for the scan, so OK is sent as soon as the scan
            // is requested, not when it finishes.
            MediaScannerConnection.scanFile(ctx, new String[] { albumPath }, new String[]{mimeType}, null);
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Sends OK if at least one installed activity can handle ACTION_VIEW for the given uri and
     * type, and ERROR with no message otherwise; MATCH_DEFAULT_ONLY keeps only activities that
     * accept CATEGORY_DEFAULT, as an implicit startActivity would.
     */
    public void canOpenFile(JSONArray data, CallbackContext callbackContext) {
        try {
            JSONObject object = data.getJSONObject(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            PackageManager packageManager = cordova.getActivity().getApplicationContext().getPackageManager();
            intent.setDataAndType(Uri.parse(object.getString("uri")), object.getString("type"));

            PluginResult result = (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0)
                    ? new PluginResult(PluginResult.Status.ERROR)
                    : new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Builds the Intent from the first element of data. The base comes from "application" (that
     * package's launch intent), else "intent" (an action), else an empty Intent; later keys
     * overlay it in a fixed order, so later steps win: "action" replaces the base action, and
     * "content" replaces the data set from "uri". Returns null after sending an error when the
     * package has no launch intent or any step throws, so callers must not send another result.
     */
    public Intent createIntent(JSONArray data, CallbackContext callbackContext) {
        Intent intent = null;
        try {
            JSONObject jsonObject = data.getJSONObject(0);
            if( jsonObject.has("application") ) {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and that case is reported as not found.
                intent = cordova.getActivity().getApplicationContext().getPackageManager().getLaunchIntentForPackage(jsonObject.getString("application"));
                if (intent == null) {
                    callbackContext.error("Application \"" + jsonObject.getString("application") + "\" not found!");
                    return null;
                }
            } else if (jsonObject.has("intent")) {
                intent = new Intent(getIntentValueString(jsonObject.getString("intent")));
            } else {
                intent = new Intent();
            }

            if (jsonObject.has("package")) {
                intent.setPackage(jsonObject.getString("package"));
            }
            if (jsonObject.has("action")) {
                intent.setAction(getIntentValueString(jsonObject.getString("action")));
            }
            if (jsonObject.has("category")) {
                intent.addCategory(getIntentValueString(jsonObject.getString("category")));
            }
            // If "content" is also present, this EXTRA_STREAM is overwritten below with the
            // FileProvider Uri.
            if (jsonObject.has("stream")) {
                Uri uri = Uri.parse(jsonObject.getString("stream"));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            if (jsonObject.has("component")) {
                JSONArray component = jsonObject.getJSONArray("component");
                // A component array of any length other than two (package, class) is ignored
                // without an error.
                if(component.length() == 2) {
                    intent.setComponent(new ComponentName(component.getString(0), component.getString(1)));
                }
            }
            // Both are set in one call because setData clears the type and setType clears the
            // data.
            if (jsonObject.has("uri") && jsonObject.has("type")) {
                intent.setDataAndType(Uri.parse(jsonObject.getString("uri")), jsonObject.getString("type"));
            } else if (jsonObject.has("type")) {
                intent.setType(jsonObject.getString("type"));
            } else if (jsonObject.has("uri")) {
                intent.setData(Uri.parse(jsonObject.getString("uri")));
            }
            if (jsonObject.has("content")) {
                File file = new File(jsonObject.getString("content"));
                String providerAuthority = cordova.getActivity().getPackageName() + ".provider";
                Uri uri = FileProvider.getUriForFile(cordova.getActivity(), providerAuthority, file);
                if(jsonObject.has("uri")) {
                    if(jsonObject.has("type")) {
                        intent.setDataAndType(uri, jsonObject.getString("type"));
                    } else {
                        intent.setData(uri);
                    }
                }
                if (jsonObject.has("stream")) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }
            if (jsonObject.has("flags")) {
                JSONArray flags = jsonObject.getJSONArray("flags");
                // Each flag name is mapped through getIntentValue and OR-ed into the flags;
                // addFlags never clears flags already set.
                for (int i = 0; i < flags.length(); i++) {
                    intent.addFlags(getIntentValue(flags.getString(i)));
                }
            }
            if (jsonObject.has("extras")) {
                JSONObject extras = jsonObject.getJSONObject("extras");

                // Extras are typed by their JSON value: Integer becomes an int extra, Boolean a
                // boolean extra, and anything else, including Long, Double, arrays and objects, is
                // stored as its string form. For example {"count":3,"big":5000000000} gives the
                // int 3 and the string "5000000000". Keys pass through parseExtraName.
                for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object obj = extras.get(key);
                    if (obj instanceof Integer) {
                        intent.putExtra(parseExtraName(key), extras.getInt(key));
                    } else if (obj instanceof Boolean) {
                        intent.putExtra(parseExtraName(key), extras.getBoolean(key));
                    } else {
                        intent.putExtra(parseExtraName(key), extras.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getClass() + ": " + e.getMessage());
            // Resetting to null keeps a partly built intent from reaching the callers.
            intent = null;
        }
        return intent;
    }

    /**
     * Launches without waiting for a result. On API 24 and up it first calls
     * StrictMode.disableDeathOnFileUriExposure, looked up by reflection because it is not in the
     * public SDK; any failure there is ignored.
     */
    public void startActivity(Intent intent, CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Allow file:// URIs to be handed to other apps
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) { }
        }
        try {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            // OK is sent only after startActivity returns, so an ActivityNotFoundException reaches
            // JavaScript as an error instead; the callback is kept open.
            result.setKeepCallback(true);
            cordova.getActivity().startActivity(intent);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getClass() + ": " + e.getMessage());
        }
    }

    public void startActivityForResult(Intent intent, CallbackContext callbackContext){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Allow file:// URIs to be handed to other apps
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) { }
        }
        try {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            // Registering this plugin for activity results and storing the callback must come
            // before the launch so the result is routed to onActivityResult; the request code is
            // always 1.
            cordova.setActivityResultCallback(this);
            this.callbackContext = callbackContext;
            cordova.getActivity().startActivityForResult(intent, 1);

            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getClass() + ": " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null callback means this instance never started an activity for a result, so nothing
        // is reported.
        if (this.callbackContext == null) {
            return;
        }
        JSONObject returnIntent = new JSONObject();
        try {
            returnIntent.put("_ACTION_requestCode_", requestCode);
            returnIntent.put("_ACTION_resultCode_", resultCode);
            Bundle bundle = intent != null ? intent.getExtras() : null;
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                Iterator<String> keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Object value = bundle.get(key);
                    returnIntent.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, returnIntent);
        // Keeping the callback open lets a later result reuse it.
        result.setKeepCallback(true);
        this.callbackContext.sendPluginResult(result);
    }

    /**
     * Wraps the built intent in the system chooser with no title, so the user picks the app each
     * time; the StrictMode step and the kept-open OK match startActivity.
     */
    public void createChooser(Intent intent, JSONArray data, CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Allow file:// URIs to be handed to other apps
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) { }
        }
        try {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            cordova.getActivity().startActivity(Intent.createChooser(intent, null));
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Copies a local file into the shared Downloads collection on a background thread and succeeds
     * with the display name used. A name that already exists is reused, and its content is
     * truncated and replaced. The loop moves to the next numbered name only when opening or
     * copying fails, and it sends "Could not write file" after ten failures.
     */
    public void copyToDownloads(JSONArray args, CallbackContext callback) {
        // RELATIVE_PATH, IS_PENDING and MediaStore.Downloads exist only from API 29.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            callback.error("copyToDownloads can only be used on Android 29+");
            return;
        }
        // The activity is captured before switching threads; the Runnable uses only its
        // ContentResolver.
        Context ctx = cordova.getActivity();
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = args.getJSONObject(0);
                    String file = object.getString("file");
                    String filename = object.getString("filename");
                    String extension = object.getString("extension");
                    String mimetype = object.getString("mimetype");
                    String downloadDir = Environment.DIRECTORY_DOWNLOADS;

                    if (object.has("folder")) {
                        // A folder becomes a subdirectory: "reports" gives "Download/reports".
                        downloadDir += "/" + object.getString("folder");
                    }

                    ContentValues fileEntry = new ContentValues();
                    ContentResolver resolver = ctx.getContentResolver();

                    // Try "name.ext", then "name(1).ext" ... "name(9).ext"
                    for(int i = 0; i < 10; i++) {
                        String name = filename + (i == 0 ? "" : "(" + i + ")") + "." + extension;

                        String where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
                                MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                        // The query matches RELATIVE_PATH with a trailing separator appended,
                        // while the insert below stores it without one.
                        String[] whereArgs = new String[]{downloadDir + File.separator, name};
                        String[] cols = new String[]{MediaStore.MediaColumns._ID};
                        Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cols, where, whereArgs, null);
                        // An id of 0 is treated as no matching row and leads to a new entry.
                        long id = 0;
                        if(cursor != null) {
                            if (cursor.moveToFirst()) {
                                id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            }
                            cursor.close();
                        }
                        Uri contentUri;
                        fileEntry.clear();
                        if (id == 0) {
                            fileEntry.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                            fileEntry.put(MediaStore.MediaColumns.RELATIVE_PATH, downloadDir);
                            fileEntry.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
                            // IS_PENDING 1 keeps the item hidden from other apps while it is
                            // written; the finally block clears it again.
                            fileEntry.put(MediaStore.MediaColumns.IS_PENDING, 1);
                            contentUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, fileEntry);
                        } else {
                            contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                            fileEntry.put(MediaStore.Downloads.IS_PENDING, 1);
                            resolver.update(contentUri, fileEntry, null, null);
                        }
                        try {
                            // Mode "wt" truncates existing content, so a reused entry is replaced
                            // entirely rather than partly overwritten; try-with-resources closes
                            // the stream before success is sent.
                            try (OutputStream stream = resolver.openOutputStream(contentUri, "wt")) {
                                Files.copy(Paths.get(file), stream);
                            }
                            // success is sent before the finally block runs, so IS_PENDING is
                            // cleared just after the callback.
                            callback.success(name);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // an entry made for this copy is not left behind empty
                            if (id == 0) resolver.delete(contentUri, null, null);
                        } finally {
                            fileEntry.clear();
                            fileEntry.put(MediaStore.Downloads.IS_PENDING, 0);
                            resolver.update(contentUri, fileEntry, null, null);
                        }
                    }
                    callback.error("Could not write file");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the message is sent here, unlike the other methods, which prefix the
                    // exception class.
                    callback.error(e.getMessage());
                }
            }});
    }

    /**
     * Deletes the first Downloads row whose relative path and display name match. filename is
     * compared with DISPLAY_NAME as given, so it must include the extension. It errors below API
     * 29, when the query returns null, or with "File not found" when no row matches.
     */
    public void removeDownload(JSONArray args, CallbackContext callback) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            callback.error("removeDownload can only be used on Android 29+");
            return;
        }
        Context ctx = cordova.getActivity();
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = args.getJSONObject(0);
                    String filename = object.getString("filename");
                    String downloadDir = Environment.DIRECTORY_DOWNLOADS;

                    if (object.has("folder")) {
                        downloadDir += "/" + object.getString("folder");
                    }

                    ContentValues fileEntry = new ContentValues();
                    ContentResolver resolver = ctx.getContentResolver();

                    String where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
                                MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                    String[] whereArgs = new String[]{downloadDir + File.separator, filename};
                    String[] cols = new String[]{MediaStore.MediaColumns._ID};
                    Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cols, where, whereArgs, null);
                    if(cursor == null) {
                        callback.error("Could not query downloads");
                        return;
                    }
                    long id = 0;
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    }
                    cursor.close();
                    if(id == 0) {
                        callback.error("File not found");
                        return;
                    }
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                    // The deleted row count is not checked, so success follows whatever delete
                    // returns.
                    resolver.delete(contentUri, null, null);
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.error(e.getMessage());
                }
            }});
    }
}
