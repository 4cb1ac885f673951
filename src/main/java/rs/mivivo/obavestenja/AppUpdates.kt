/*
 * Checks for an app release newer than the installed one. fetch downloads the release manifest
 * over HTTPS, parse validates every field into a ReleaseInfo, and lookup combines the two, turning
 * any exception into a failed Result. due decides whether a check should run by comparing the
 * stored last-check string with today's ISO date.
 */
package rs.mivivo.obavestenja

import java.net.URL
import java.time.LocalDate

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

/**
 * Version check against the static release manifest. A bad server reply never
 * turns into an update offer.
 */
object AppUpdates {
    const val ENDPOINT = "https://updates.example/version.json"

    /** Cap on the manifest size, so a broken or hostile endpoint cannot eat the device. */
    private const val LIMIT = 32 * 1024

    /** True when a manual check was asked for or no check has run today yet. */
    fun due(last: String?, today: LocalDate, manual: Boolean): Boolean =
        manual || last != today.toString()

    /**
     * The manifest is trusted only after this: a non-positive code, a malformed
     * name, or a URL that is not the exact artifact we publish is never surfaced
     * as an offer.
     */
    @Throws(JSONException::class)
    fun parse(body: String): ReleaseInfo {
        // Checked before JSON parsing, so an oversized body is rejected without building a JSON
        // object; fetch enforces the same cap while reading.
        require(body.length <= LIMIT)
        val o = JSONObject(body)
        val code = o.get("versionCode") as Int
        require(code > 0)
        val name = o.getString("versionName")
        require(name.length in 1..32 && name.matches(Regex("[0-9]+(\\.[0-9]+){1,3}")))
        val url = o.getString("downloadUrl")
        // The URL must equal the path built from the validated name, so name "1.4" allows only
        // app-1.4.apk.
        require(url == "https://updates.example/app-$name.apk")
        val arr = o.getJSONArray("changes")
        require(arr.length() in 1..20)
        val changes = (0 until arr.length()).map {
            arr.getString(it).trim().also { change -> require(change.length in 1..500) }
        }
        return ReleaseInfo(code, name, url, changes)
    }

    /**
     * Reduces a manifest body to one question: is there a release strictly newer
     * than `installed`. A release that is not strictly newer yields no offer, and
     * a malformed body yields a failure, never a crash.
     */
    fun lookup(installed: Int, fetch: () -> String): Result<ReleaseInfo?> = runCatching {
        val latest = parse(fetch())
        // With installed 41, a manifest code of 42 yields an offer, while 41 or 40 yields null
        // inside a successful Result.
        if (latest.code > installed) latest else null
    }

    /** Strict HTTPS fetch with short timeouts and a size cap. */
    fun fetch(): String {
        val conn = (URL(ENDPOINT).openConnection() as HttpsURLConnection)
        conn.instanceFollowRedirects = false // a redirect is a reject
        conn.connectTimeout = 6_000
        conn.readTimeout = 8_000
        conn.useCaches = false
        conn.setRequestProperty("Accept", "application/json")
        // Keep cached responses out of the check.
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Any status other than 200, including a 3xx that is no longer followed, throws here
            // and still reaches the disconnect.
            check(conn.responseCode == 200)
            return conn.inputStream.bufferedReader().use {
                val buf = CharArray(2048)
                val sb = StringBuilder()
                while (true) {
                    val n = it.read(buf)
                    if (n < 0) break
                    // The cap is checked per chunk before appending, so reading stops as soon as
                    // the total would exceed LIMIT characters.
                    check(sb.length + n <= LIMIT)
                    sb.appendRange(buf, 0, n)
                }
                sb.toString()
            }
        } finally {
            conn.disconnect()
        }
    }
}
