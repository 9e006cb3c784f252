/*
 * Wraps every call the staff app makes to the report server over HttpURLConnection. connection
 * builds a request pinned to one origin and, when asked, attaches the session bearer token. read
 * turns any non-2xx reply into an ApiException with a readable message, and every caller
 * disconnects in finally. The typed helpers parse replies as JSONObject or JSONArray. Photos from
 * a content Uri always pass through photoBytes, which limits their size and format, before upload
 * sends them as multipart or preview decodes a thumbnail. All calls block the calling thread.
 */
package com.tcc.staff.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.tcc.staff.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object StaffApi {
    private const val ROOT = "/api/staff"

    // Rejects any path that resolves outside the API origin.
    private fun connection(path: String, method: String, authenticated: Boolean): HttpURLConnection {
        // Appending one slash makes base a directory URL, so URL(base, path) resolves relative
        // paths under it, while absolute paths such as /api/staff/... replace only the path and
        // keep the origin.
        val base = URL(BuildConfig.MSI_BASE_URL.trimEnd('/') + "/")
        val url = URL(base, path)
        // A path that is itself a full URL or a //host reference would resolve to another server.
        // Comparing protocol, host and port rejects it, and the bearer token below is attached
        // only after this check passes.
        if (url.protocol != base.protocol || url.host != base.host || url.port != base.port) {
            throw IllegalArgumentException("Invalid API image origin")
        }
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx reply reaches read as a non-2xx code and
            // becomes an ApiException.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (authenticated) {
                // The session is checked before anything is sent, so an expired session fails at
                // once with the same 401 text that read uses.
                if (!Session.valid()) throw ApiException(401, "Your session has expired. Please sign in.")
                setRequestProperty("Authorization", "Bearer ${Session.token}")
            }
        }
    }

    private fun read(c: HttpURLConnection): ByteArray {
        val code = c.responseCode
        // errorStream can be null, for example when there is no body. An empty array is then used,
        // and the JSON parse below yields null.
        val bytes = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        if (code !in 200..299) {
            val error = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
            // Each validationErrors key becomes a "key: value" line, so {"phone":"required"} gives
            // "phone: required".
            val fields = error?.optJSONObject("validationErrors")?.let { o ->
                o.keys().asSequence().joinToString("\n") { "$it: ${o.opt(it)}" }
            }.orEmpty()
            val fallback = when (code) {
                401 -> "Your session has expired. Please sign in."
                403 -> "This account is not allowed to perform this action."
                404 -> "Report or photo no longer available."
                409 -> "Report conflict. Only one submission per day is allowed. Refresh and check your reports."
                413 -> "Photo too large. Maximum size is 5 MB per image."
                else -> "Request failed ($code). Please retry."
            }
            // optString gives the text "null" for a JSON null. That text and blank messages are
            // skipped, so the status-based fallback applies instead.
            val message = error?.optString("message")?.takeIf { it != "null" && it.isNotBlank() } ?: fallback
            // Blank parts are dropped, so a reply with no validation fields produces a single-line
            // message.
            throw ApiException(code, listOf(message, fields).filter(String::isNotBlank).joinToString("\n"))
        }
        return bytes
    }

    fun request(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): String {
        val c = connection(path, method, auth)
        try {
            // A body switches the connection to output mode and is written as UTF-8 JSON before
            // read triggers the response.
            body?.let {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            return read(c).toString(Charsets.UTF_8)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Login is the only call sent without the token, since no session exists yet. The login name
     * is trimmed, but the password is sent as typed.
     */
    fun login(login: String, password: String) =
        JSONObject(request("/api/auth/login", "POST", JSONObject().put("login", login.trim()).put("password", password), false))

    fun profile() = JSONObject(request("$ROOT/profile"))
    fun projects() = JSONArray(request("$ROOT/projects"))
    /**
     * ten selects the recent-10 endpoint. Both endpoints take the session's userId as staffId.
     */
    fun recent(ten: Boolean = false) =
        JSONArray(request("$ROOT/reports/${if (ten) "recent-10" else "recent"}?staffId=${Session.userId}"))

    /**
     * Pages hold 20 items, and the status filter is appended only when status is non-null.
     */
    fun history(page: Int, status: String? = null) =
        JSONObject(request("$ROOT/reports?page=$page&size=20${status?.let { "&status=$it" } ?: ""}"))

    fun detail(id: Long) = JSONObject(request("$ROOT/reports/$id"))
    /**
     * A null id creates a new draft with POST, while an existing id updates that draft with PUT.
     */
    fun save(id: Long?, body: JSONObject) =
        JSONObject(if (id == null) request("$ROOT/reports/drafts", "POST", body) else request("$ROOT/reports/$id/draft", "PUT", body))

    fun submit(id: Long) = JSONObject(request("$ROOT/reports/$id/submit", "POST"))

    fun removeImage(reportId: Long, imageId: Long) {
        request("$ROOT/reports/$reportId/images/$imageId", "DELETE")
    }

    fun password(phone: String, password: String) {
        request("$ROOT/password-by-mobile", "PATCH", JSONObject().put("phone", phone).put("newPassword", password))
    }

    fun imageBytes(path: String): ByteArray {
        val c = connection(path, "GET", true)
        // Replaces the JSON Accept header set in connection, since this endpoint returns image
        // bytes.
        c.setRequestProperty("Accept", "image/jpeg, image/png")
        try {
            return read(c)
        } finally {
            c.disconnect()
        }
    }

    fun image(path: String): Bitmap {
        val bytes = imageBytes(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample until both sides fit within 1600 px. For example, a 4000x3000 image
        // gives sample 4, which decodes at 1000x750.
        while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IOException("Unable to decode photo")
    }

    /**
     * The bytes come from photoBytes, already limited to 5 MB and JPEG or PNG, and are sent
     * unchanged. The header is decoded here only to read the MIME type.
     */
    fun upload(reportId: Long, uri: Uri): JSONObject {
        val source = photoBytes(uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)

        // A random UUID makes it unlikely that the boundary text occurs inside the photo bytes.
        val boundary = "MSI${UUID.randomUUID()}"
        val c = connection("$ROOT/reports/$reportId/images", "POST", true)
        try {
            c.doOutput = true
            // Chunked mode streams the body in 8 KB chunks, so no Content-Length has to be
            // computed first.
            c.setChunkedStreamingMode(8192)
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.outputStream.use { out ->
                val ext = if (bounds.outMimeType == "image/png") "png" else "jpg"
                // The form field is named images, and the filename extension follows the decoded
                // MIME type, with anything that is not PNG labelled jpg.
                out.write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"images\"; filename=\"site.$ext\"\r\n" +
                        "Content-Type: ${bounds.outMimeType}\r\n\r\n").toByteArray(),
                )
                out.write(source)
                // The closing boundary carries the trailing -- that ends the multipart body.
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            return JSONObject(read(c).toString(Charsets.UTF_8))
        } finally {
            c.disconnect()
        }
    }

    fun preview(uri: Uri): Bitmap {
        val source = photoBytes(uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        var sample = 1
        // Previews fit within 512 px. For example, a 3000x2000 photo gives sample 8, which decodes
        // at 375x250.
        while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) sample *= 2
        return BitmapFactory.decodeByteArray(
            source,
            0,
            source.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IOException("Photo unavailable")
    }

    /**
     * Copies the Uri's stream into memory through Session's content resolver. It stops with an
     * IOException as soon as the total would pass 5 MiB (5,242,880 bytes), then checks the decoded
     * header before returning the bytes.
     */
    private fun photoBytes(uri: Uri): ByteArray {
        val source = Session.context.contentResolver.openInputStream(uri)?.use { input ->
            ByteArrayOutputStream().also { out ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (out.size() + read > 5 * 1024 * 1024) {
                        throw IOException("Each photo must be 5 MB or smaller")
                    }
                    out.write(buffer, 0, read)
                }
            }.toByteArray()
        } ?: throw IOException("Photo unavailable. Please select it again.")

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // Anything that is not a JPEG or PNG with positive dimensions fails here. require throws
        // IllegalArgumentException, unlike the IOException from the read loop.
        require(bounds.outMimeType in listOf("image/jpeg", "image/png") && bounds.outWidth > 0 && bounds.outHeight > 0) {
            "Select an actual JPEG or PNG photo"
        }
        // The width is widened to Long before multiplying. With this limit, 6000x4000 (24 MP)
        // passes and 6000x5000 (30 MP) fails.
        if (bounds.outWidth.toLong() * bounds.outHeight > 25_000_000L) {
            throw IllegalArgumentException("Maximum photo resolution is 25 megapixels")
        }
        return source
    }
}

/**
 * Both a missing key and a JSON null give an empty string, where optString alone would return
 * "null" for the latter.
 */
fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)
/**
 * getJSONObject throws if any element is not a JSON object.
 */
fun JSONArray.objects() = (0 until length()).map(this::getJSONObject)
