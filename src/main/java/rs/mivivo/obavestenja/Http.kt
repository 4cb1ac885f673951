/*
 * Performs blocking HTTP GET requests and returns the response body decoded as UTF-8. Any non-200
 * response throws: 429 and 403 become Restricted carrying a wait in seconds, and other codes
 * become IllegalStateException. The connection is disconnected in finally, whether reading
 * succeeds or an exception is thrown.
 */
package rs.mivivo.obavestenja

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Http {
    /**
     * The wait carried here is at least 60 seconds, as computed in get.
     */
    class Restricted(val seconds: Long) :
        IOException("Srbija Voz privremeno ograničava pristup.")

    fun get(url: String, accept: String = "text/html"): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("User-Agent", "IdeLiVoz/1.0 (Android; https://trains.example)")
        conn.setRequestProperty("Accept", accept)
        try {
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == 429 || code == 403) {
                    // čekanje: najveće od vrednosti iz tela, Retry-After zaglavlja i 60 s
                    val body = conn.errorStream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readLine() }
                        ?.take(2048)
                        ?: ""
                    // An empty, non-JSON or field-less body yields 0 instead of failing, so the
                    // header or the 60 s floor still decides; e.g. body 120 and header 30 give
                    // 120.
                    val serverRetry = runCatching { JSONObject(body).optLong("retryAfterSeconds", 0L) }
                        .getOrDefault(0L)
                    // Only numeric seconds are read; an HTTP-date Retry-After fails toLongOrNull
                    // and counts as 0.
                    val headerRetry = conn.getHeaderField("Retry-After")?.toLongOrNull() ?: 0L
                    throw Restricted(maxOf(serverRetry, headerRetry, 60L))
                }
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
