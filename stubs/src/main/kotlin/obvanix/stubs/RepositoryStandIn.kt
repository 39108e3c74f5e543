// A stand-in for the model repository server, written from the client's callers (repository/,
// util/WebUtil, util/FileHandling), not from the real server; the README's stand-in section
// gives the protocol facts a user needs. It serves the model files of a folder laid out
// <project>/<target>/<commit time>/<file> and answers login, catalogue, analysis, file and
// feedback requests from that folder and its own state. It listens on 127.0.0.1 only.
package obvanix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RepositoryStandIn(val folder: File, private val user: String, private val password: String, port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = HashSet<String>()
    val feedbackFile = File(folder, "feedback.txt")

    /** The address to give ModelRepository.repositoryDomain. */
    val address: String get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start(): RepositoryStandIn { server.start(); return this }

    fun stop() = server.stop(0)

    private fun projectDirs(): List<File> = folder.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }

    private fun projectId(name: String) = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

    private fun project(id: String): File? = projectDirs().firstOrNull { projectId(it.name) == id }

    private fun dirs(f: File): List<File> = f.listFiles { d -> d.isDirectory }.orEmpty().sortedBy { it.name }

    private fun filesUnder(commit: File): List<String> =
        commit.walk().filter { it.isFile }.map { it.relativeTo(commit).invariantSeparatorsPath }.sorted().toList()

    private fun category(target: String) = when {
        target == "master" || target == "main" -> "master"
        target == "develop" || target.startsWith("release") -> "long-living"
        target.startsWith("feature") || target.startsWith("topic") || target.startsWith("bugfix") -> "topic"
        else -> "unknown"
    }

    private fun handle(ex: HttpExchange) {
        ex.requestBody.readAllBytes().let { body -> handle(ex, String(body, Charsets.UTF_8)) }
    }

    private fun handle(ex: HttpExchange, body: String) {
        val path = ex.requestURI.path
        val parts = path.split("/").filter { it.isNotEmpty() }
        if (ex.requestMethod == "POST" && path == "/api/auth/token") {
            val login = JSONObject(body.ifEmpty { "{}" })
            if (login.optString("email") != user || login.optString("password") != password) {
                return json(ex, 401, JSONObject().put("error", "Invalid email or password"))
            }
            val token = UUID.randomUUID().toString()
            synchronized(tokens) { tokens.add(token) }
            return json(ex, 200, JSONObject().put("auth_token", token))
        }
        if (parts.firstOrNull() == "models") {
            return file(ex, File(folder, parts.drop(1).joinToString("/")))
        }
        if (parts.firstOrNull() != "api") return json(ex, 404, JSONObject().put("error", "Not found: $path"))
        if (synchronized(tokens) { ex.requestHeaders.getFirst("Auth-Token") !in tokens }) {
            return json(ex, 401, JSONObject().put("error", "Not authenticated"))
        }
        when {
            ex.requestMethod == "POST" && path == "/api/feedback" -> {
                val message = JSONObject(body.ifEmpty { "{}" }).optString("message")
                synchronized(this) { feedbackFile.appendText(message + "\n----\n") }
                json(ex, 200, JSONObject().put("status", "received"))
            }
            path == "/api/models" -> models(ex)
            path == "/api/projects" ->
                json(ex, 200, JSONArray(projectDirs().map { JSONObject().put("id", projectId(it.name)).put("name", it.name) }))
            parts.size == 4 && parts[1] == "projects" && parts[3] == "analyses" -> analyses(ex, parts[2])
            parts.size == 6 && parts[1] == "projects" && parts[3] == "analyses" -> analysisFiles(ex, parts)
            parts.size >= 7 && parts[1] == "projects" && parts[3] == "analysis-file" -> {
                val p = project(parts[2]) ?: return json(ex, 404, JSONObject().put("error", "No such project"))
                file(ex, File(p, parts.drop(4).joinToString("/")))
            }
            else -> json(ex, 404, JSONObject().put("error", "Not found: $path"))
        }
    }

    /** One entry a line: ["name", "id", "target/commitTime/file", updatedMillis, size]. */
    private fun models(ex: HttpExchange) {
        val lines = ArrayList<String>()
        for (p in projectDirs()) for (t in dirs(p)) for (c in dirs(t)) for (f in filesUnder(c)) {
            val file = File(c, f)
            lines.add("[\"${p.name}\", \"${projectId(p.name)}\", \"${t.name}/${c.name}/$f\", ${file.lastModified()}, ${file.length()}]")
        }
        send(ex, 200, "application/json", "{\"models\": [\n" + lines.joinToString(",\n") + "\n]}\n")
    }

    private fun analyses(ex: HttpExchange, id: String) {
        val p = project(id) ?: return json(ex, 404, JSONObject().put("error", "No such project"))
        val limit = Regex("per_target_limit=(\\d+)").find(ex.requestURI.rawQuery ?: "")?.groupValues?.get(1)?.toInt()
        val result = JSONObject()
        for (t in dirs(p)) {
            val commits = dirs(t).reversed().let { if (limit != null) it.take(limit) else it }
            result.put(t.name, JSONArray(commits.map {
                JSONObject().put("url", "/api/projects/$id/analyses/${t.name}/${it.name}")
                    .put("commit_time", it.name).put("category", category(t.name))
            }))
        }
        json(ex, 200, result)
    }

    private fun analysisFiles(ex: HttpExchange, parts: List<String>) {
        val commit = project(parts[2])?.let { File(it, parts[4] + "/" + parts[5]) }
        if (commit == null || !commit.isDirectory) return json(ex, 404, JSONObject().put("error", "No such analysis"))
        val base = "/api/projects/${parts[2]}/analysis-file/${parts[4]}/${parts[5]}/"
        json(ex, 200, JSONArray(filesUnder(commit).map { JSONObject().put("url", base + it) }))
    }

    private fun file(ex: HttpExchange, f: File) {
        if (!f.isFile || !f.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
            return json(ex, 404, JSONObject().put("error", "No such file"))
        }
        val lastModified = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        lastModified.timeZone = TimeZone.getTimeZone("GMT")
        ex.responseHeaders.add("Last-Modified", lastModified.format(Date(f.lastModified())))
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun json(ex: HttpExchange, status: Int, body: Any) = send(ex, status, "application/json", body.toString())

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/**
 * Starts the stand-in: args [port] [folder] (defaults 8080 and stubs/sample); port 0 takes a free
 * one. The account comes from the system properties stub.user and stub.password.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val folder = File(args.getOrNull(1) ?: "stubs/sample")
    val standIn = RepositoryStandIn(folder, System.getProperty("stub.user", "demo@localhost"),
        System.getProperty("stub.password", "demo"), port).start()
    println("Model repository stand-in at ${standIn.address} serving ${folder.absolutePath}")
}
