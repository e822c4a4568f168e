/*
 * Sends debug messages to the Android log and times function calls. Every overload ends in `log`,
 * which prefixes the tag with "MPP:" and the message with the current thread name. `enter` stores
 * a start time in the shared `times` map, keyed by tag and function name joined together. A later
 * `leave` with the same two strings reads that entry, removes it and adds the elapsed milliseconds
 * to its message.
 */
package com.quasalio.mediaplayerplugin.common

import android.util.Log
import org.json.JSONArray

class LOG {
    companion object {
        /**
         * A var, so reassigning it changes the tag prefix that both `d` overloads use.
         */
        var DEBUG = "DEBUG"
        // start times of entered functions, keyed by tag + function name
        var times = HashMap<String,Long>()
        @JvmStatic fun d(tag:String, msg:String) { log("$DEBUG:$tag", msg) }
        @JvmStatic fun d(tag: String, func:String, msg:String) { log("$DEBUG:$tag", "-- $func: $msg") }
        @JvmStatic fun enter(tag: String, func:String):String {
            times["$tag$func"] = System.currentTimeMillis()
            log(tag, ">> $func")
            return func
        }
        /**
         * With `time` false nothing is stored, so a matching `leave` prints no duration unless an
         * older entry is still there.
         */
        @JvmStatic fun enter(tag: String, func:String, time:Boolean):String {
            if (time) { times["$tag$func"] = System.currentTimeMillis() }
            log(tag, ">> $func")
            return func
        }
        @JvmStatic fun enter(tag: String, func:String, msg:String):String {
            times["$tag$func"] = System.currentTimeMillis()
            log(tag, ">> $func: $msg")
            return func
        }
        @JvmStatic fun enter(tag: String, func: String, args: JSONArray):String {
            // Strips backslashes from the JSON text, so an escaped "a\/b" logs as "a/b". Timing
            // then comes from the `msg` overload.
            val cleanedArgs = args.toString().replace("\\","")
            enter(tag, func, "args = $cleanedArgs")
            return func
        }
        @JvmStatic fun leave(tag: String, func:String) {
            var msg = "<< $func"
            if( null != times["$tag$func"]) {
                val now = System.currentTimeMillis()
                val then = times["$tag$func"] ?: 0
                // For example, entry at 1000 and leave at 1250 gives " (250ms)".
                val elapsed = now - then
                times.remove("$tag$func")
                msg += " (${elapsed}ms)"
            }
            log(tag, msg)
        }
        @JvmStatic fun leave(tag: String, func:String, error:String) {
            // The entry is dropped so it cannot affect a later call, but no duration is logged on
            // error.
            if( null != times["$tag$func"]) {
                times.remove("$tag$func")
            }
            log(tag, "<< $func ERROR: $error")
        }
        @JvmStatic fun event(tag:String, event:String) { log(tag, "** $event event") }
        @JvmStatic fun debug(tag:String, msg:String) { log(tag, msg) }
        @JvmStatic fun debug(tag:String, func:String, msg:String) { log(tag, "-- $func: $msg") }
        @JvmStatic fun error(tag:String, msg:String) { log(tag, "ERROR: $msg") }
        @JvmStatic fun error(tag:String, func:String, e:Throwable)     { log(tag, "-- $func ERROR: $e") }
        @JvmStatic fun error(tag:String, func:String, msg:String)      { log(tag, "-- $func ERROR: $msg") }
        /**
         * For example, `d("Player", ...)` logs under the tag "MPP:DEBUG:Player".
         */
        @JvmStatic fun log(tag: String, msg:String)                    { Log.d("MPP:$tag", "@${Thread.currentThread().name} $msg") }
    }
}
