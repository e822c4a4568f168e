/*
 * Stores per-album playback progress and a last-played track id in a single key/value SQLite
 * table, and syncs progress with a remote server over HTTP. The low-level get, save and delete
 * wrap SQL and turn SQLiteException into PlayerException with DB_ERROR. The higher-level methods
 * store TrackProgressTime as JSON under the album id, and the last-played id shares the table
 * under a configured key. pushToServer sends a PUT on a background thread, using volatile fields
 * to skip duplicate or overlapping pushes, while fetchLastLocation does a blocking GET with a
 * timeout; both take their base URL and headers from the Registry's player config.
 */
package com.quasalio.mediaplayerplugin.store

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.quasalio.mediaplayerplugin.Registry
import com.quasalio.mediaplayerplugin.common.LOG
import com.quasalio.mediaplayerplugin.common.postInBackground
import com.quasalio.mediaplayerplugin.mediaplayerfacade.PlayerError
import com.quasalio.mediaplayerplugin.mediaplayerfacade.PlayerException
import com.quasalio.mediaplayerplugin.playerconfig.PlayerConfig
import com.quasalio.mediaplayerplugin.playerconfig.getCurrentTimeInSec

import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.logging.Level

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class MediaPlayerStore(context: Context, config: PlayerConfig) : SQLiteOpenHelper(
  context, config.dbFileName, null, 1
) {
  val TAG = "MediaPlayerStore"
  private var table = "MediaPlayerStore"
  private var lastPlayedKey = "LASTPLAYED"
  private val FETCH_TIMEOUT_MS: Long = 4500

  init {
    // The config values replace the field defaults before the table is created, so every query
    // uses the configured table and key.
    table = config.dbTableName
    lastPlayedKey = config.lastPlayedKey
    // The table is created here rather than in onCreate, so it is created when missing on every
    // construction; opening writableDatabase also opens or creates the database file in the
    // constructor.
    this.writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS $table (key TEXT PRIMARY KEY, value TEXT)")
  }

  override fun onCreate(db: SQLiteDatabase) {}

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

  // low level methods

  fun get(key: String): String? {
    // Because key is the primary key, at most one row matches; null is returned when none does.
    var value: String? = null
    var cursor: Cursor? = null

    try {
      val query = "SELECT value FROM $table WHERE key = ?;"

      try {
        cursor = this.readableDatabase.rawQuery(query, arrayOf<String>(key))
      } catch (e: SQLiteException) {
        // A failure to run the query and a failure while reading the cursor both surface as
        // DB_ERROR, and the finally block closes any cursor that was opened.
        throw PlayerException(PlayerError.DB_ERROR)
      }

      if (cursor.moveToFirst()) {
        val columnIndex = cursor.getColumnIndex("value")
        if (columnIndex != -1) {
          value = cursor.getString(columnIndex)
        }
      }
    } catch (e: SQLiteException) {
      throw PlayerException(PlayerError.DB_ERROR)
    } finally {
      cursor?.close()
    }

    return value
  }

  fun save(key: String, value: String) {
    try {
      val insertQuery =
        "INSERT OR REPLACE INTO $table (key, value) VALUES (?, ?);"
      // Since key is the PRIMARY KEY, saving an existing key overwrites its value, so each album
      // keeps only its latest progress.
      this.writableDatabase.execSQL(insertQuery, arrayOf<String>(key, value))
    } catch (e: SQLiteException) {
      throw PlayerException(PlayerError.DB_ERROR)
    }
  }

  fun delete(key: String) {
    try {
      val deleteQuery = "DELETE FROM $table WHERE key = ?;"
      // Deleting a key that is not present removes nothing and raises no error.
      this.writableDatabase.execSQL(deleteQuery, arrayOf<String>(key))
    } catch (e: SQLiteException) {
      throw PlayerException(PlayerError.DB_ERROR)
    }
  }

  // high level methods

  fun saveProgress(key: String, tpt: TrackProgressTime) {
    LOG.d(TAG, "saveProgress, key: $key, tpt: $tpt")
    val json = tpt.toJson().toString()
    this.save(key, json)
  }

  fun loadProgress(albumId: String): TrackProgressTime? {
    val jsonStr = this.get(albumId)
    return if (jsonStr != null) TrackProgressTime.fromJson(JSONObject(jsonStr)) else null
  }

  fun saveLastPlayed(trackId: String) {
    LOG.debug(TAG, "saveLastPlayed", "trackId = $trackId")
    // The track id is stored as a raw string, not JSON, which is why getStoredMedia skips this
    // key.
    this.save(lastPlayedKey, trackId)
  }

  fun getLastPlayed(): String? {
    return this.get(lastPlayedKey)
  }

  fun getStoredMedia(): JSONObject? {
    val albums = JSONArray()
    try {
      val query = "SELECT * FROM $table;"
      // Columns 0 and 1 are key and value, in the order the table was created.
      val cursor: Cursor = this.readableDatabase.rawQuery(query, arrayOf<String>()) ?: return null
      while (cursor.moveToNext()) {
        val key = cursor.getString(0)
        if (key == lastPlayedKey) continue
        // Each stored progress object gets its key added as albumId before it joins the array.
        val json = JSONObject(cursor.getString(1))
        json.put("albumId", key)
        albums.put(json)
      }
      cursor.close()
    } catch (e: SQLiteException) {
      // SQLite errors are only logged, so the result still holds any albums read before the error.
      LOG.debug(TAG, "getStoredMedia", e.toString())
    }

    val result = JSONObject()
    // With org.json, putting null removes the mapping, so "album" is absent when nothing was last
    // played.
    result.put("album", this.getLastPlayed())
    result.put("albums", albums)
    return result
  }

  // sync to server methods

  @Volatile var lastPushPosition: Int = 0
  @Volatile var lastPushTrackId: String = ""
  @Volatile var pushingToServer: Boolean = false
  /**
   * The volatile fields carry state across calls and threads: the last pushed track and second,
   * and whether a push is in flight.
   */
  fun pushToServer(albumId: String, progress: TrackProgressTime) {
    val funcName = LOG.enter(TAG, "pushToServer")

    val syncUrl = this.getSyncUrlBase()

    if (syncUrl == null) {
      LOG.leave(TAG, funcName, "base URL is null")
      return
    }

    val trackId = progress.trackId
    // Math.rint rounds percent to the nearest whole value, and position goes from milliseconds to
    // whole seconds, e.g. 65432 becomes 65.
    val percent = Math.rint(progress.percent)
    val position = progress.position.toInt() / 1000

    LOG.debug(TAG, "pushToServer", "albumId = $albumId, trackId = $trackId, position = $position")

    // Deduplication is per second, so repeated calls within the same second of the same track send
    // nothing.
    if (trackId == this.lastPushTrackId && position == this.lastPushPosition) {
      LOG.leave(TAG, funcName, "last position already pushed")
      return
    }

    // Only one push runs at a time; calls made while one is in flight are dropped, not queued.
    if (this.pushingToServer) {
      LOG.leave(TAG, funcName, "already pushing to server")
      return
    }

    pushingToServer = true
    postInBackground {
      try {
        val url = URL("$syncUrl/library/$albumId/last")
        val jsonBody = JSONObject()
        jsonBody.put("force", true);
        jsonBody.put("chapter", trackId)
        jsonBody.put("percent", percent)
        jsonBody.put("position", position)
        jsonBody.put("date", getCurrentTimeInSec())

        val REQUEST_JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val requestBody: RequestBody = jsonBody.toString().toRequestBody(REQUEST_JSON_MEDIA_TYPE)

        val requestBuilder: Request.Builder = Request.Builder()
          .url(url)
          .put(requestBody)
        this.mergeRequestHeaders(requestBuilder)

        val request: Request = requestBuilder.build()

        val client = OkHttpClient()

        val logger: java.util.logging.Logger = java.util.logging.Logger.getLogger(
          OkHttpClient::class.java.name
        )
        logger.setLevel(Level.FINE)

        LOG.debug(TAG, funcName, "pushing to $url")
        client.newCall(request).execute().use { response ->
          if (response.isSuccessful) {
            LOG.debug(TAG, funcName, "response.isSuccessful = true")
          } else {
            LOG.debug(TAG, funcName, "response.isSuccessful = false")
          }
          val body = response.body
          LOG.debug(TAG, funcName, "server response = " + body?.string())
          // The markers are updated after any response, successful or not; when an exception
          // occurs they stay unchanged, so the next call retries.
          this.lastPushPosition = position
          this.lastPushTrackId = trackId
        }
      } catch (e: Exception) {
        LOG.error(TAG, funcName, e)
      } finally {
        // The flag is cleared in finally so that a failed request does not block later pushes.
        pushingToServer = false
      }

      LOG.leave(TAG, funcName)
    }
  }

  fun fetchLastLocation(albumId: String, trackId: String, position: Long): TrackProgressTime? {
    val funcName = LOG.enter(TAG, "fetchLastLocation")

    if (albumId.isEmpty()) {
      LOG.leave(TAG, funcName, "albumId is null or empty!")
      return null
    }

    val syncUrl = this.getSyncUrlBase()

    if (syncUrl.isNullOrEmpty()) {
      LOG.leave(TAG, funcName, "base URL is null or empty!")
      return null
    }

    var chapter = trackId

    try {
      if (trackId.isEmpty()) {
        // An empty track id is sent as chapter "0".
        chapter = "0"
      }

      // Milliseconds become fractional seconds for the query, e.g. 90500 becomes 90.5.
      val positionSeconds = position / 1000.0

      LOG.debug(
        TAG,
        funcName,
        "albumId = $albumId, trackId = $chapter, position = $positionSeconds"
      )

      val urlString = "$syncUrl/library/$albumId/last?chapter=$chapter&position=$positionSeconds"

      val url = URL(urlString)

      val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(this.FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

      val requestBuilder: Request.Builder = Request.Builder()
        .get()
        .url(url)
      this.mergeRequestHeaders(requestBuilder)

      val request: Request = requestBuilder.build()

      LOG.debug(TAG, funcName, "fetching last location from $url")
      // execute blocks the calling thread until the response arrives or the timeout fires.
      client.newCall(request).execute().let { response ->
        val body = response.body
        val responseBodyString = body?.string()

        LOG.debug(TAG, funcName, "server response = $responseBodyString")

        // An error status has no location in its body.
        if (!response.isSuccessful) return null

        val responseBodyJsonObject = JSONObject(responseBodyString)
        val responseTrackId = responseBodyJsonObject.optString("chapter", "")
        // A missing chapter gives "" and a missing position gives 0; seconds are converted back to
        // milliseconds, e.g. 12.3 becomes 12300.
        val responsePosition =
          (responseBodyJsonObject.optDouble("position", 0.0) * 1000).toLong()

        return TrackProgressTime(responseTrackId, responsePosition)
      }
    } catch (e: Exception) {
      LOG.error(TAG, funcName, e)
      // Every failure, including a timeout, a bad URL or unparsable JSON, yields null.
      return null
    } finally {
      LOG.leave(TAG, funcName)
    }
  }

  private fun getSyncUrlBase(): String? {
    val registry = Registry.getInstance()
    val config = registry?.playerConfig

    // Returns null when the registry or config is missing or syncUrl is empty; otherwise trailing
    // slashes are trimmed, e.g. "base//" becomes "base", so appended paths get exactly one slash.
    return if (config != null && config.syncUrl != "") {
      val syncUrl = config.syncUrl
      syncUrl.trimEnd('/')
    } else {
      null
    }
  }

  fun mergeRequestHeaders(requestBuilder: Request.Builder) {
    val registry = Registry.getInstance()
    // The !! throws when the registry, config or headers are missing; both callers invoke this
    // inside their try blocks, so the request is abandoned and the error logged.
    val headersJson = registry?.playerConfig?.headers!!

    val iter: Iterator<String> = headersJson.keys()
    while (iter.hasNext()) {
      val key: String = iter.next()
      val value: String = headersJson.getString(key)
      // addHeader appends rather than replaces, so each configured header is added alongside any
      // existing ones with the same name.
      requestBuilder.addHeader(key, value)
    }
  }
}
