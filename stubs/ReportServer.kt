/*
 * Stand-in for the staff report server, which can't be had here: a small working replacement
 * written from the app's calls in StaffApi, served over HTTP on 127.0.0.1 by the JDK's HttpServer.
 * It keeps everything in memory, seeded from seed.json beside it (staff logins and their assigned
 * projects): it checks logins and bearer tokens, assigns ids, stores reports, photos and
 * passwords, pages and filters, and answers errors with their status and
 * {"message": ..., "validationErrors": {...}}, as StaffApi.read expects.
 * Run alone: stubs.ReportServerKt [seed file] [port] (README gives the command).
 */
package stubs

import com.android.okhttp.HttpHandler
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ReportServer(private val seed: File, private var port: Int = 0) {
    private class Failure(val status: Int, message: String?, val fields: JSONObject? = null) : Exception(message)
    private class Reply(val status: Int, val type: String = "application/json", val bytes: ByteArray = ByteArray(0))
    private class Login(val staffId: Long, val expires: Instant)
    private class Photo(val id: Long, val filename: String, val type: String, val bytes: ByteArray)
    private class Part(val name: String, val filename: String, val type: String, val bytes: ByteArray)

    private var http: HttpServer? = null
    val url get() = "http://127.0.0.1:$port"

    private var staff = listOf<JSONObject>()
    private var projects = mapOf<Long, JSONObject>()
    private val tokens = HashMap<String, Login>()
    private val reports = LinkedHashMap<Long, JSONObject>()
    private val photos = HashMap<Long, MutableList<Photo>>()
    private var nextId = 1L

    init { reset() }

    /** Listens on the port it was given, or on the one it had before a stop, or on a free one. */
    fun start() = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> synchronized(this@ReportServer) { answer(exchange) } }
            start()
            port = address.port
        }
    }

    /** Stops listening, once the answers under way are sent; the data stays for the next start. */
    fun stop() = http?.stop(1)

    /** Back to seed.json: no reports, photos or sessions, the seeded passwords. */
    @Synchronized fun reset() {
        val data = JSONObject(seed.readText())
        staff = data.getJSONArray("staff").list()
        projects = data.getJSONArray("projects").list().associateBy { it.getLong("id") }
        tokens.clear(); reports.clear(); photos.clear(); nextId = 1
    }

    private fun answer(x: HttpExchange) {
        val reply = try {
            route(x)
        } catch (failure: Failure) {
            // A refused token gets an empty body, as many servers send, and the app falls back by status.
            if (failure.message == null) Reply(failure.status)
            else json(JSONObject().put("message", failure.message).putOpt("validationErrors", failure.fields), failure.status)
        } catch (error: Exception) {
            json(JSONObject().put("message", "Malformed request: ${error.message}"), 400)
        }
        x.responseHeaders.add("Content-Type", reply.type)
        x.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) x.responseBody.use { it.write(reply.bytes) }
        x.close()
    }

    private fun route(x: HttpExchange): Reply {
        val method = x.requestMethod
        val path = x.requestURI.path
        val query = x.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty)
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        if (method == "POST" && path == "/api/auth/login") return json(login(body(x)))
        if (!path.startsWith("/api/staff/")) throw Failure(404, "No such endpoint")
        val me = caller(x)
        val p = path.removePrefix("/api/staff/").split('/')
        return when {
            method == "GET" && p == listOf("profile") -> json(JSONObject(me.toString()).apply { remove("password"); remove("login"); remove("projects") })
            method == "GET" && p == listOf("projects") -> json(JSONArray(assigned(me)))
            method == "GET" && p == listOf("reports", "recent") -> json(recent(me, query, 5))
            method == "GET" && p == listOf("reports", "recent-10") -> json(recent(me, query, 10))
            method == "GET" && p == listOf("reports") -> json(page(me, query))
            method == "POST" && p == listOf("reports", "drafts") -> json(save(me, null, body(x)))
            method == "PATCH" && p == listOf("password-by-mobile") -> json(password(me, body(x)))
            p.size in 2..4 && p[0] == "reports" -> {
                val report = reports[p[1].toLongOrNull()]?.takeIf { it.getLong("staffId") == me.getLong("id") }
                    ?: throw Failure(404, "Report not found")
                val action = p.getOrNull(2)
                when {
                    method == "GET" && action == null -> json(full(report))
                    method == "PUT" && action == "draft" && p.size == 3 -> json(save(me, report, body(x)))
                    method == "POST" && action == "submit" && p.size == 3 -> json(submit(report))
                    method == "POST" && action == "images" && p.size == 3 -> json(upload(report, x))
                    action == "images" && p.size == 4 -> photo(report, p[3].toLongOrNull(), method)
                    else -> throw Failure(404, "No such endpoint")
                }
            }
            else -> throw Failure(404, "No such endpoint")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val account = staff.firstOrNull { it.getString("login").equals(body.optString("login"), true) && it.getString("password") == body.optString("password") }
            ?: throw Failure(401, "Invalid login or password")
        val token = UUID.randomUUID().toString()
        val expires = Instant.now().plus(Duration.ofHours(8)).truncatedTo(ChronoUnit.SECONDS)
        tokens[token] = Login(account.getLong("id"), expires)
        return JSONObject().put("token", token).put("userId", account.getLong("id")).put("expiresAt", expires.toString())
    }

    private fun caller(x: HttpExchange): JSONObject {
        val login = tokens[x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        if (login == null || login.expires.isBefore(Instant.now())) throw Failure(401, null)
        return staff.first { it.getLong("id") == login.staffId }
    }

    private fun assigned(me: JSONObject) = me.getJSONArray("projects").let { ids -> (0 until ids.length()).mapNotNull { projects[ids.getLong(it)] } }

    private fun mine(me: JSONObject, status: String? = null) = reports.values
        .filter { it.getLong("staffId") == me.getLong("id") && (status == null || it.getString("status") == status) }
        .sortedByDescending { it.getLong("id") }

    private fun recent(me: JSONObject, query: Map<String, String>, count: Int): JSONArray {
        if (query["staffId"] != me.getLong("id").toString()) throw Failure(403, "You can only view your own reports")
        return JSONArray(mine(me).take(count).map { report ->
            val time = Instant.parse(report.getString(if (report.isNull("submittedAt")) "updatedAt" else "submittedAt"))
            JSONObject().put("id", report.getLong("id")).put("date", report.getString("reportDate")).put("status", report.getString("status"))
                .put("time", time.atZone(ZoneId.systemDefault()).toLocalTime().truncatedTo(ChronoUnit.SECONDS).toString())
        })
    }

    private fun page(me: JSONObject, query: Map<String, String>): JSONObject {
        val status = query["status"]
        if (status != null && status !in listOf("DRAFT", "SUBMITTED")) throw Failure(400, "Unknown status $status")
        val page = query["page"]?.toInt() ?: 0
        val size = query["size"]?.toInt() ?: 20
        val all = mine(me, status)
        val content = all.drop(page * size).take(size).map { report ->
            JSONObject().apply { listOf("id", "projectName", "reportDate", "status", "submittedAt", "updatedAt").forEach { put(it, report.get(it)) } }
        }
        return JSONObject().put("content", JSONArray(content)).put("totalElements", all.size).put("last", (page + 1) * size >= all.size)
    }

    private fun save(me: JSONObject, existing: JSONObject?, body: JSONObject): JSONObject {
        if (existing != null && existing.getString("status") != "DRAFT") throw Failure(409, "Only a draft can be edited")
        val project = assigned(me).firstOrNull { it.getLong("id") == body.optLong("projectId") }
            ?: throw Failure(400, "Validation failed", JSONObject().put("projectId", "is not one of your assigned projects"))
        val now = Instant.now().toString()
        val report = existing ?: JSONObject().put("id", nextId++).put("status", "DRAFT").put("staffId", me.getLong("id"))
            .put("staffName", me.getString("name")).put("reportDate", LocalDate.now().toString())
            .put("createdAt", now).put("submittedAt", JSONObject.NULL)
        report.put("projectId", project.getLong("id")).put("projectName", project.getString("projectName")).put("updatedAt", now)
        listOf("workProgress", "progressDescription", "materialAvailability", "materialUsedToday", "materialRequired", "priority", "workCompleted", "remarks")
            .forEach { report.put(it, body.opt(it) ?: JSONObject.NULL) }
        report.put("contractors", JSONArray(body.optJSONArray("contractors")?.list().orEmpty().map { c ->
            val skilled = c.optInt("skilled", 0)
            val unskilled = c.optInt("unskilled", 0)
            if (skilled < 0 || unskilled < 0) throw Failure(400, "Validation failed", JSONObject().put("contractors", "labour counts must be 0 or more"))
            val work = c.optJSONArray("workItems")?.list().orEmpty().map { item ->
                val percent = item.optDouble("quantityPercent", 0.0)
                if (percent !in 0.0..100.0) throw Failure(400, "Validation failed", JSONObject().put("quantityPercent", "must be between 0 and 100"))
                JSONObject().put("description", item.optString("description")).put("quantityPercent", percent)
            }
            JSONObject().put("id", nextId++).put("name", c.optString("name")).put("skilled", c.opt("skilled")).put("unskilled", c.opt("unskilled"))
                .put("total", skilled + unskilled).put("workCompleted", c.optString("workCompleted")).put("workItems", JSONArray(work))
        }))
        reports[report.getLong("id")] = report
        return full(report)
    }

    private fun submit(report: JSONObject): JSONObject {
        if (report.getString("status") != "DRAFT") throw Failure(409, "This report has already been submitted")
        val same = reports.values.any {
            it !== report && it.getString("status") == "SUBMITTED" && it.getLong("staffId") == report.getLong("staffId") &&
                it.getLong("projectId") == report.getLong("projectId") && it.getString("reportDate") == report.getString("reportDate")
        }
        if (same) throw Failure(409, "A report for this project was already submitted today. Only one submission per day is allowed.")
        val now = Instant.now().toString()
        report.put("status", "SUBMITTED").put("submittedAt", now).put("updatedAt", now)
        return full(report)
    }

    private fun upload(report: JSONObject, x: HttpExchange): JSONObject {
        if (report.getString("status") != "DRAFT") throw Failure(409, "Photos can only be added to a draft")
        val boundary = x.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) throw Failure(400, "Expected multipart/form-data")
        val list = photos.getOrPut(report.getLong("id")) { mutableListOf() }
        parts(x.requestBody.readBytes(), boundary).filter { it.name == "images" }.forEach { part ->
            if (part.bytes.size > 5 * 1024 * 1024) throw Failure(413, "Photo too large. Maximum size is 5 MB per image.")
            if (part.type !in listOf("image/jpeg", "image/png")) throw Failure(400, "Validation failed", JSONObject().put("images", "must be JPEG or PNG"))
            if (list.size >= 10) throw Failure(400, "Validation failed", JSONObject().put("images", "at most 10 photos per report"))
            val id = nextId++
            list += Photo(id, "${id}_${part.filename}", part.type, part.bytes)
        }
        report.put("updatedAt", Instant.now().toString())
        return full(report)
    }

    private fun photo(report: JSONObject, id: Long?, method: String): Reply {
        val photo = photos[report.getLong("id")].orEmpty().firstOrNull { it.id == id } ?: throw Failure(404, "Photo not found")
        return when (method) {
            "GET" -> Reply(200, photo.type, photo.bytes)
            "DELETE" -> {
                if (report.getString("status") != "DRAFT") throw Failure(409, "Photos can only be removed from a draft")
                photos[report.getLong("id")]!!.remove(photo); report.put("updatedAt", Instant.now().toString()); Reply(204)
            }
            else -> throw Failure(404, "No such endpoint")
        }
    }

    private fun password(me: JSONObject, body: JSONObject): JSONObject {
        val phone = body.optString("phone")
        val secret = body.optString("newPassword")
        val errors = JSONObject()
        if (phone.isBlank()) errors.put("phone", "is required")
        if (secret.length < 6) errors.put("newPassword", "must be at least 6 characters")
        if (errors.length() > 0) throw Failure(400, "Validation failed", errors)
        if (phone != me.getString("mobile")) throw Failure(403, "This mobile number does not belong to your account")
        me.put("password", secret)
        return JSONObject().put("message", "Password updated")
    }

    /** The report as GET /reports/{id} answers it: the stored fields and its photos. */
    private fun full(report: JSONObject) = JSONObject(report.toString()).put("images", JSONArray(photos[report.getLong("id")].orEmpty().map {
        JSONObject().put("id", it.id).put("filename", it.filename).put("url", "/api/staff/reports/${report.getLong("id")}/images/${it.id}")
    }))

    private fun parts(body: ByteArray, boundary: String): List<Part> {
        // Latin-1 maps each byte to one char, so the photo bytes come back unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.map { segment ->
            val headers = segment.substringBefore("\r\n\r\n")
            val content = segment.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Part(Regex(" name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty(),
                Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty(),
                Regex("Content-Type: *([^\r\n]*)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1).orEmpty().trim(),
                content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun body(x: HttpExchange) = JSONObject(x.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
    private fun json(value: Any, status: Int = 200) = Reply(status, bytes = value.toString().toByteArray())

    companion object {
        /**
         * The stand-in that this JVM's app talks to: started once, with the app's base-URL setting
         * pointed at it. http URLs are handed to Android's own HttpURLConnection, as on a phone:
         * the JDK's refuses PATCH.
         */
        val local by lazy {
            URL.setURLStreamHandlerFactory { if (it == "http") HttpHandler() else null }
            ReportServer(File("stubs/seed.json")).start().also { System.setProperty("msi.base.url", it.url) }
        }
    }
}

private fun JSONArray.list() = (0 until length()).map(this::getJSONObject)

fun main(args: Array<String>) {
    val server = ReportServer(File(args.getOrElse(0) { "stubs/seed.json" }), args.getOrNull(1)?.toInt() ?: 8080).start()
    println("Report server stand-in listening on ${server.url} (stop with Ctrl+C)")
}
