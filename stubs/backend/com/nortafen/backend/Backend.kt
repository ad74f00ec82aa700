// Stand-in for the app's servers (not the real service): a small HTTP server on 127.0.0.1 that answers
// the GraphQL endpoint, the REST hosts, uploads/downloads, the AI proxy and the update check from an
// in-memory store loaded from seed.json. The app reaches it through the system property
// nortafen.backend (platform/Http.kt sends https://HOST/PATH?Q to BASE/HOST/PATH?Q).
// Tests call Backend.start(); stubs/backend/README.md has the command that runs it alone.
package com.nortafen.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    private var server: HttpServer? = null
    private var base = ""
    lateinit var store: Store
        private set

    /** Starts the stand-in once (port 0 = a free one), points the app at it and returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            store = Store.load()
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            s.createContext("/") { handle(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            s.start()
            server = s
            base = "http://127.0.0.1:${s.address.port}"
        }
        System.setProperty("nortafen.backend", base)
        return base
    }

    /** Puts the seed data back, for tests that need a fresh store. */
    @Synchronized
    fun reset() { store = Store.load() }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val raw = ex.requestURI.rawPath.removePrefix("/")
            val host = raw.substringBefore('/')
            val req = Req(ex.requestMethod.uppercase(), host, "/" + raw.substringAfter('/', ""),
                query(ex.requestURI.rawQuery), ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
                ex.requestBody.readBytes())
            try {
                synchronized(this) { route(req) }
            } catch (e: Fail) {
                jsonRes(JSONObject().put("ok", false).put("msg", e.message).put("code", e.code ?: JSONObject.NULL), e.status)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            jsonRes(JSONObject().put("ok", false).put("msg", "服务内部错误：${e.javaClass.simpleName}"), 500)
        }
        println("[backend] ${ex.requestMethod} ${ex.requestURI} -> ${res.status}")
        ex.responseHeaders.add("Content-Type", res.type)
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(res.status, if (res.bytes.isEmpty()) -1 else res.bytes.size.toLong())
        if (res.bytes.isNotEmpty()) ex.responseBody.use { it.write(res.bytes) }
        ex.close()
    }

    private fun route(r: Req): Res = when {
        r.host == "zion-app.functorz.com" && r.path.endsWith("/api/graphql-v2") -> GraphQl(r).answer()
        r.host == "ai-proxy-env.example" && r.path == "/ai-proxy" -> Rest.aiProxy(r)
        r.method == "PUT" && r.host == "cdn.example" -> Rest.putUpload(r)
        r.host == "www.pay.example" -> Rest.payPage(r)
        else -> Rest.route(r) ?: store.blobs["${r.host}${r.path}"]?.takeIf { r.method == "GET" }
            ?.let { Res(200, mimeOf(r.path), it) }
            ?: jsonRes(JSONObject().put("ok", false).put("msg", "404 Not Found: ${r.host}${r.path}"), 404)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
}

/** Runs the stand-in alone: an optional first argument is the port (default 8787). */
fun main(args: Array<String>) {
    val base = Backend.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("[backend] stand-in at $base — run the app with -Dnortafen.backend=$base")
    println("[backend] demo account: ${Backend.store.demo}")
    Thread.currentThread().join()
}

/** An HTTP request as the stand-in sees it: HOST is the first path segment. */
class Req(val method: String, val host: String, val path: String, val query: Map<String, String>,
          val headers: Map<String, String>, val body: ByteArray) {
    val text: String get() = String(body, Charsets.UTF_8)
    fun json(): JSONObject = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: Exception) { throw Fail("请求体不是 JSON") }

    /** The account of the Bearer token; null without one; Fail(401) when the token is bad or stale. */
    fun account(): JSONObject? {
        val t = headers["authorization"]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val id = Jwt.verify(t)
        return Backend.store.byId("account", id) ?: throw Fail("jwt: account not found", 401, auth = true)
    }

    fun login(): JSONObject = account() ?: throw Fail("未登录：缺少 Authorization", 401, code = "NO_JWT", auth = true)
}

class Res(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

/** A failed request: REST answers {ok:false,msg} with [status]; GraphQL answers errors[0].message. */
class Fail(msg: String, val status: Int = 400, val code: String? = null, val auth: Boolean = false) : Exception(msg)

fun jsonRes(o: Any, status: Int = 200) = Res(status, "application/json; charset=utf-8", o.toString().toByteArray())

fun ok(vararg pairs: Pair<String, Any?>): Res = jsonRes(obj("ok" to true, *pairs))

fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, jv(v)) } }

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(jv(it)) } }

fun jv(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is Iterable<*> -> arr(v)
    else -> v
}

fun isNull(v: Any?) = v == null || v == JSONObject.NULL

fun num(v: Any?): BigDecimal? = when (v) {
    is Number -> BigDecimal(v.toString())
    is String -> v.trim().toBigDecimalOrNull()
    else -> null
}

fun dbl(v: Any?): Double = num(v)?.toDouble() ?: 0.0

/** Orders two stored values: numerically when both read as numbers, else by text. */
fun cmp(a: Any?, b: Any?): Int {
    val x = num(a); val y = num(b)
    if (x != null && y != null && (a is Number || b is Number)) return x.compareTo(y)
    if (a is Boolean && b is Boolean) return a.compareTo(b)
    return a.toString().compareTo(b.toString())
}

fun same(a: Any?, b: Any?) = !isNull(a) && !isNull(b) && cmp(a, b) == 0

fun str(o: JSONObject?, k: String): String = if (o == null || o.isNull(k)) "" else o.optString(k)

fun now(): String = OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

fun today(): LocalDate = LocalDate.now(ZoneOffset.ofHours(8))

fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

fun sha256(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

fun md5b64(b: ByteArray): String = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(b))

private val random = SecureRandom()

fun randomCode(len: Int, chars: String = "0123456789"): String = (1..len).map { chars[random.nextInt(chars.length)] }.joinToString("")

fun mimeOf(path: String): String = when (path.substringAfterLast('.').lowercase()) {
    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
    "pdf" -> "application/pdf"; "apk" -> "application/vnd.android.package-archive"; "html" -> "text/html; charset=utf-8"
    "txt" -> "text/plain; charset=utf-8"; else -> "application/octet-stream"
}

/** HS256 tokens whose payload carries sub (account id), iat and exp, as Session.expiresAtMillis reads them. */
object Jwt {
    private val key = ByteArray(32).also { random.nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    const val TTL_SECONDS = 7 * 24 * 3600L

    private fun sign(s: String) = b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(s.toByteArray()))

    fun issue(accountId: Long): String {
        val now = System.currentTimeMillis() / 1000
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(obj("sub" to accountId.toString(), "iat" to now, "exp" to now + TTL_SECONDS).toString().toByteArray())
        return head + "." + sign(head)
    }

    /** The account id of a valid token; Fail(401) otherwise. */
    fun verify(token: String): Long {
        val parts = token.split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) throw Fail("invalid jwt", 401, code = "NO_LOGIN", auth = true)
        val p = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (p.optLong("exp") * 1000 < System.currentTimeMillis()) throw Fail("jwt expired", 401, code = "NO_LOGIN", auth = true)
        return p.optString("sub").toLong()
    }
}

/** The in-memory data: rows per table (JSON objects) and stored files keyed by HOST/PATH. */
class Store(val tables: MutableMap<String, MutableList<JSONObject>>, val blobs: MutableMap<String, ByteArray>, val demo: JSONObject) {
    fun rows(t: String): MutableList<JSONObject> = tables.getOrPut(t) { mutableListOf() }

    fun byId(t: String, id: Any?): JSONObject? = if (isNull(id)) null else rows(t).firstOrNull { same(it.opt("id"), id) }

    fun find(t: String, vararg eq: Pair<String, Any?>): List<JSONObject> = rows(t).filter { r -> eq.all { (k, v) -> same(r.opt(k), v) } }

    /** Adds a row with the next id and created_at (unless given) and returns it. */
    fun insert(t: String, o: JSONObject): JSONObject {
        val list = rows(t)
        o.put("id", (list.maxOfOrNull { it.optLong("id") } ?: 0L) + 1)
        if (!o.has("created_at")) o.put("created_at", now())
        list += o
        return o
    }

    companion object {
        /** Reads seed.json from stubs/backend (found from the working dir or from where these classes were loaded). */
        fun load(): Store {
            val f = seedFile() ?: error("stubs/backend/seed.json not found")
            val seed = JSONObject(f.readText())
            val tables = mutableMapOf<String, MutableList<JSONObject>>()
            val t = seed.getJSONObject("tables")
            t.keys().forEach { name ->
                val a = t.getJSONArray(name)
                tables[name] = (0 until a.length()).map { relDates(a.getJSONObject(it)) as JSONObject }.toMutableList()
            }
            val blobs = mutableMapOf<String, ByteArray>()
            val b = seed.getJSONObject("blobs")
            b.keys().forEach { k -> blobs[k] = b.getString(k).let { v -> Base64.getDecoder().decode(if (v.startsWith("@")) b.getString(v.drop(1)) else v) } }
            return Store(tables, blobs, seed.getJSONObject("demo"))
        }

        private fun seedFile(): File? {
            System.getProperty("nortafen.backend.seed")?.let { return File(it) }
            val classes = Backend::class.java.protectionDomain?.codeSource?.location?.let { File(it.toURI()) }
            val starts = listOf(File("").absoluteFile) + generateSequence(classes) { it.parentFile }.toList()
            return starts.map { File(it, "stubs/backend/seed.json") }.firstOrNull { it.isFile }
        }

        /** "@+20d" / "@-3dT10:00:00+08:00" in the seed stand for dates relative to today. */
        private fun relDates(v: Any?): Any? = when (v) {
            is JSONObject -> v.also { o -> o.keys().asSequence().toList().forEach { k -> o.put(k, relDates(o.get(k))) } }
            is JSONArray -> v.also { a -> (0 until a.length()).forEach { a.put(it, relDates(a.get(it))) } }
            is String -> Regex("^@([+-]\\d+)d(.*)$").find(v)?.let { m -> today().plusDays(m.groupValues[1].toLong()).toString() + m.groupValues[2] } ?: v
            else -> v
        }
    }
}
