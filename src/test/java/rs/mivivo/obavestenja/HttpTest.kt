/*
 * Runs Http.get against a JDK HttpServer on a free loopback port. answer installs a handler that
 * replies with a fixed status, body and optional Retry-After header, and waitOf returns the
 * seconds carried by the Http.Restricted failure. Each handler must be removed before the next one
 * is created at "/", because createContext refuses a path that is already taken.
 */
package rs.mivivo.obavestenja

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val url = "http://127.0.0.1:${server.address.port}/"

    @After fun stop() = server.stop(0)

    private fun answer(code: Int, body: String, retryAfter: String? = null) = server.createContext("/") { ex ->
        retryAfter?.let { ex.responseHeaders.set("Retry-After", it) }
        val bytes = body.toByteArray()
        // A length of -1 tells the JDK server there is no body; 0 would mean a chunked body.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun waitOf(code: Int, body: String, retryAfter: String?): Long {
        answer(code, body, retryAfter)
        return (runCatching { Http.get(url) }.exceptionOrNull() as Http.Restricted).seconds.also { server.removeContext("/") }
    }

    /**
     * A 429 with a body of 120 and a header of 30 gives 120. A 403 with a body that is not JSON
     * takes the header's 90. An HTTP-date header with an empty body falls to the 60 s floor.
     */
    @Test fun restrictionsWaitTheLongestOfBodyHeaderAndAMinute() {
        assertEquals(120L, waitOf(429, """{"retryAfterSeconds":120}""", "30"))
        assertEquals(90L, waitOf(403, "nije JSON", "90"))
        assertEquals(60L, waitOf(429, "", "Wed, 21 Oct 2026 07:28:00 GMT"))
    }

    @Test fun anotherErrorCodeFailsAndSuccessReadsTheBody() {
        answer(500, "greška")
        // Any status other than 200, 403 or 429 fails with the message "HTTP <code>".
        assertEquals("HTTP 500", runCatching { Http.get(url) }.exceptionOrNull()?.message)
        server.removeContext("/")
        answer(200, "Vozovi ✓")
        // The non-ASCII check mark shows that the body is read back as the same text that was
        // written.
        assertEquals("Vozovi ✓", Http.get(url))
    }
}
