// Stand-in backend (not the real service): the GraphQL endpoint. The document is parsed with
// graphql-java's parser; the Hasura-style table dialect is evaluated generically over the store
// (Schema.kt), and the custom operations the app calls are answered below.
package com.nortafen.backend

import graphql.language.ArrayValue
import graphql.language.BooleanValue
import graphql.language.EnumValue
import graphql.language.Field
import graphql.language.FloatValue
import graphql.language.IntValue
import graphql.language.NullValue
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.StringValue
import graphql.language.Value
import graphql.language.VariableReference
import graphql.parser.InvalidSyntaxException
import graphql.parser.Parser
import org.json.JSONArray
import org.json.JSONObject

/** One GraphQL request: {query, variables} in, {data} or {data:null, errors:[{message}]} out. */
class GraphQl(private val req: Req) {
    private val store = Backend.store
    private var vars = JSONObject()
    private var user: JSONObject? = null

    fun answer(): Res = try {
        jsonRes(obj("data" to execute()))
    } catch (e: Fail) {
        // Only a login fault may carry the words the app treats as "logged out".
        val msg = if (e.auth) e.message!! else e.message!!.replace(Regex("(?i)jwt|token|expired|authorization|未登录|登录已失效"), "…")
        jsonRes(obj("data" to null, "errors" to listOf(obj("message" to msg, "extensions" to obj("code" to (e.code ?: "validation-failed"))))))
    }

    private fun execute(): JSONObject {
        val body = req.json()
        vars = body.optJSONObject("variables") ?: JSONObject()
        val doc = try {
            Parser.parse(body.optString("query"))
        } catch (e: InvalidSyntaxException) {
            throw Fail("invalid GraphQL syntax at line ${e.location?.line} column ${e.location?.column}")
        }
        // Only the first operation in the document is run, and the request's operationName is not
        // read; a GraphQL server runs the named operation and rejects a document with several
        // operations but no name.
        val op = doc.definitions.filterIsInstance<OperationDefinition>().firstOrNull() ?: throw Fail("no operation in the document")
        op.variableDefinitions.forEach { d -> if (!vars.has(d.name) && d.defaultValue != null) vars.put(d.name, jv(value(d.defaultValue))) }
        user = req.account()
        val mutation = op.operation == OperationDefinition.Operation.MUTATION
        val out = JSONObject()
        // Only plain fields are read here and in every nested selection, so fragment spreads and
        // inline fragments are dropped and @skip/@include are not applied; a GraphQL server
        // expands the fragments and honours those directives.
        fields(op.selectionSet).forEach { f -> out.put(f.resultKey, jv(root(f, mutation))) }
        return out
    }

    private fun login(): JSONObject = user ?: throw Fail("未登录：需要 Authorization", code = "access-denied", auth = true)

    // ---- AST helpers -------------------------------------------------------------------------

    private fun fields(s: SelectionSet?): List<Field> = s?.selections?.filterIsInstance<Field>().orEmpty()

    private fun args(f: Field): JSONObject = JSONObject().also { o -> f.arguments.forEach { o.put(it.name, jv(value(it.value))) } }

    private fun value(v: Value<*>): Any? = when (v) {
        is VariableReference -> vars.opt(v.name)
        is StringValue -> v.value
        is IntValue -> v.value.toLong().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
        is FloatValue -> v.value.toDouble()
        is BooleanValue -> v.isValue
        is EnumValue -> v.name
        is NullValue -> JSONObject.NULL
        is ArrayValue -> arr(v.values.map { value(it) })
        is ObjectValue -> JSONObject().also { o -> v.objectFields.forEach { o.put(it.name, jv(value(it.value))) } }
        else -> throw Fail("unsupported value ${v.javaClass.simpleName}")
    }

    private fun list(v: Any?): List<Any?> = when (v) {
        is JSONArray -> (0 until v.length()).map { v.get(it) }
        null, JSONObject.NULL -> emptyList()
        else -> listOf(v)
    }

    private fun table(name: String) = Schema.tables[name] ?: throw Fail("table '$name' not found")

    // ---- the table dialect ---------------------------------------------------------------------

    private fun root(f: Field, mutation: Boolean): Any? {
        val a = args(f)
        custom[f.name]?.let { return plain(it(a), f.selectionSet) }
        val n = f.name
        val type = if (mutation) "mutation_root" else "query_root"
        // Only these root field shapes are recognised. Hasura's bulk insert_<table> and
        // delete_<table> mutations end in the empty kind here and are reported as unknown fields.
        val (kind, t) = when {
            !mutation && n in Schema.tables -> "select" to n
            !mutation && n.endsWith("_by_pk") -> "by_pk" to n.removeSuffix("_by_pk")
            !mutation && n.endsWith("_aggregate") -> "aggregate" to n.removeSuffix("_aggregate")
            mutation && n.startsWith("insert_") && n.endsWith("_one") -> "insert" to n.removePrefix("insert_").removeSuffix("_one")
            mutation && n.startsWith("update_") && n.endsWith("_by_pk") -> "update_by_pk" to n.removePrefix("update_").removeSuffix("_by_pk")
            mutation && n.startsWith("update_") -> "update" to n.removePrefix("update_")
            mutation && n.startsWith("delete_") && n.endsWith("_by_pk") -> "delete_by_pk" to n.removePrefix("delete_").removeSuffix("_by_pk")
            else -> "" to ""
        }
        val tb = Schema.tables[t] ?: throw Fail("field '$n' not found in type: '$type'", code = "validation-failed")
        if (tb.auth || (mutation && !(kind == "insert" && tb.anonInsert))) login()
        // The aggregate branch serves only count, and nodes beside it. Hasura's other aggregate
        // fields, such as sum, avg, max and min, throw here.
        return when (kind) {
            "select" -> arr(select(tb, a, store.rows(t)).map { project(tb, it, f.selectionSet) })
            "by_pk" -> store.byId(t, a.opt("id"))?.let { project(tb, it, f.selectionSet) }
            "aggregate" -> select(tb, a, store.rows(t)).let { rows ->
                JSONObject().also { o ->
                    fields(f.selectionSet).forEach { g ->
                        o.put(g.resultKey, when (g.name) {
                            "aggregate" -> JSONObject().also { x ->
                                fields(g.selectionSet).forEach { h -> x.put(h.resultKey, if (h.name == "count") rows.size else throw Fail("aggregate '${h.name}' is not served")) }
                            }
                            "nodes" -> arr(rows.map { project(tb, it, g.selectionSet) })
                            else -> throw Fail("field '${g.name}' not found in type: '${t}_aggregate'")
                        })
                    }
                }
            }
            "insert" -> {
                val o = a.optJSONObject("object") ?: throw Fail("missing argument 'object'")
                checkCols(tb, o)
                val row = JSONObject(o.toString())
                if ("updated_at" in tb.cols) row.put("updated_at", now())
                project(tb, store.insert(t, row), f.selectionSet)
            }
            "update" -> {
                // A missing where argument selects and updates every row. In Hasura, where is a
                // required argument of update_<table>, so such a request is rejected there.
                val rows = select(tb, JSONObject().put("where", a.opt("where") ?: JSONObject()), store.rows(t))
                rows.forEach { set(tb, it, a.optJSONObject("_set")) }
                JSONObject().also { o ->
                    fields(f.selectionSet).forEach { g ->
                        o.put(g.resultKey, if (g.name == "affected_rows") rows.size else arr(rows.map { project(tb, it, g.selectionSet) }))
                    }
                }
            }
            "update_by_pk" -> store.byId(t, a.optJSONObject("pk_columns")?.opt("id"))?.let { set(tb, it, a.optJSONObject("_set")); project(tb, it, f.selectionSet) }
            else -> store.byId(t, a.opt("id"))?.let { row -> store.rows(t).remove(row); project(tb, row, f.selectionSet) }
        }
    }

    private fun checkCols(t: Table, o: JSONObject) = o.keys().forEach {
        if (it !in t.cols) throw Fail("field '$it' not found in type: '${t.name}_insert_input'")
    }

    private fun set(t: Table, row: JSONObject, s: JSONObject?) {
        if (s == null) return
        checkCols(t, s)
        s.keys().forEach { row.put(it, s.get(it)) }
        if ("updated_at" in t.cols) row.put("updated_at", now())
    }

    /** where, order_by, offset and limit over [rows]. */
    private fun select(t: Table, a: JSONObject, rows: List<JSONObject>): List<JSONObject> {
        val w = a.optJSONObject("where")
        var out = if (w == null) rows.toList() else rows.filter { match(t, it, w) }
        if (!isNull(a.opt("order_by"))) out = out.sortedWith(sorter(t, a.get("order_by")))
        val off = a.optInt("offset", 0)
        val lim = if (isNull(a.opt("limit"))) Int.MAX_VALUE else a.getInt("limit")
        return out.drop(off).take(lim)
    }

    private fun related(row: JSONObject, r: Rel): List<JSONObject> =
        if (r.many) store.rows(r.table).filter { same(it.opt(r.col), row.opt("id")) } else listOfNotNull(store.byId(r.table, row.opt(r.col)))

    private fun match(t: Table, row: JSONObject, w: JSONObject): Boolean = w.keys().asSequence().toList().all { k ->
        val v = w.get(k)
        val rel = t.rels[k]
        when {
            k == "_and" -> list(v).all { match(t, row, it as JSONObject) }
            k == "_or" -> list(v).any { match(t, row, it as JSONObject) }
            k == "_not" -> !match(t, row, v as JSONObject)
            rel != null -> related(row, rel).any { match(table(rel.table), it, v as JSONObject) }
            k in t.cols -> (v as JSONObject).keys().asSequence().toList().all { op -> test(row.opt(k), op, v.get(op)) }
            else -> throw Fail("field '$k' not found in type: '${t.name}_bool_exp'")
        }
    }

    /** One comparison; a null argument matches everything (as Hasura), a null column only _is_null. */
    private fun test(x: Any?, op: String, arg: Any?): Boolean {
        if (op == "_is_null") return isNull(x) == (arg == true)
        if (isNull(arg)) return true
        if (isNull(x)) return false
        // Any operator not listed below throws here, including Hasura's _nlike, _nilike, _similar
        // and _regex.
        return when (op) {
            "_eq" -> cmp(x, arg) == 0
            "_neq" -> cmp(x, arg) != 0
            "_in" -> list(arg).any { cmp(x, it) == 0 }
            "_nin" -> list(arg).none { cmp(x, it) == 0 }
            "_gt" -> cmp(x, arg) > 0
            "_gte" -> cmp(x, arg) >= 0
            "_lt" -> cmp(x, arg) < 0
            "_lte" -> cmp(x, arg) <= 0
            "_like", "_ilike" -> {
                // Only % and _ act as wildcards here; a backslash is matched literally. In
                // PostgreSQL's LIKE, a backslash escapes the next % or _ so that it matches
                // itself.
                val re = arg.toString().map { c -> if (c == '%') ".*" else if (c == '_') "." else Regex.escape(c.toString()) }.joinToString("")
                Regex(re, if (op == "_ilike") setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL) else setOf(RegexOption.DOT_MATCHES_ALL)).matches(x.toString())
            }
            else -> throw Fail("unexpected operator '$op'")
        }
    }

    /** order_by as Hasura reads it: asc = nulls last, desc = nulls first, unless *_nulls_first/last says so. */
    private fun sorter(t: Table, ob: Any): Comparator<JSONObject> {
        val parts = list(ob).flatMap { o -> (o as JSONObject).keys().asSequence().map { it to o.get(it).toString() }.toList() }
        return parts.map { (k, dir) ->
            if (k !in t.cols) throw Fail("field '$k' not found in type: '${t.name}_order_by'")
            val desc = dir.startsWith("desc")
            val nullsFirst = if (dir.endsWith("nulls_first")) true else if (dir.endsWith("nulls_last")) false else desc
            Comparator<JSONObject> { a, b ->
                val x = a.opt(k); val y = b.opt(k)
                when {
                    isNull(x) && isNull(y) -> 0
                    isNull(x) -> if (nullsFirst) -1 else 1
                    isNull(y) -> if (nullsFirst) 1 else -1
                    else -> if (desc) -cmp(x, y) else cmp(x, y)
                }
            }
        }.reduceOrNull { a, b -> a.then(b) } ?: Comparator { _, _ -> 0 }
    }

    private fun project(t: Table, row: JSONObject, sel: SelectionSet?): JSONObject = JSONObject().also { out ->
        fields(sel).forEach { f ->
            val rel = t.rels[f.name]
            out.put(f.resultKey, jv(when {
                f.name == "__typename" -> t.name
                rel != null && rel.many -> table(rel.table).let { tt -> arr(select(tt, args(f), related(row, rel)).map { project(tt, it, f.selectionSet) }) }
                rel != null -> related(row, rel).firstOrNull()?.let { project(table(rel.table), it, f.selectionSet) }
                f.name in t.cols -> plain(row.opt(f.name), f.selectionSet)
                else -> throw Fail("field '${f.name}' not found in type: '${t.name}'")
            }))
        }
    }

    /** A stored JSON value (or a custom operation's answer) cut to the selection, if there is one. */
    private fun plain(v: Any?, sel: SelectionSet?): Any? = when {
        sel == null || isNull(v) -> v
        v is JSONObject -> JSONObject().also { o -> fields(sel).forEach { f -> o.put(f.resultKey, jv(plain(v.opt(f.name), f.selectionSet))) } }
        v is JSONArray -> arr(list(v).map { plain(it, sel) })
        else -> v
    }

    // ---- custom operations -------------------------------------------------------------------

    private val custom: Map<String, (JSONObject) -> Any?> = mapOf(
        "sendVerificationCodeToPhone" to { a -> Rest.sendCode(phoneOf(a.optString("telephone")), a.optString("verificationEnumType")); true },
        "authenticateWithPhoneNumber" to { a ->
            val phone = phoneOf(a.optString("telephone"))
            var acc = store.rows("account").firstOrNull { phoneOf(str(it, "phoneNumber")) == phone }
            if (a.has("password")) {
                if (acc == null && a.optBoolean("register")) acc = store.insert("account", obj("username" to "用户" + phone.takeLast(4), "phoneNumber" to phone, "password_hash" to sha256(a.optString("password"))))
                if (acc == null || acc.optString("password_hash") != sha256(a.optString("password"))) throw Fail("手机号或密码错误")
            } else {
                Rest.useCode(phone, a.optString("verificationCode"))
                if (acc != null && a.optBoolean("register")) throw Fail("this phone number is already registered")
                if (acc == null && !a.optBoolean("register")) throw Fail("account not found, please register first")
                acc = acc ?: store.insert("account", obj("username" to "用户" + phone.takeLast(4), "phoneNumber" to phone))
            }
            authPayload(acc)
        },
        "authenticateWithUsername" to { a ->
            val name = a.optString("username").trim()
            var acc = store.rows("account").firstOrNull { str(it, "username") == name }
            if (acc == null && a.optBoolean("register") && name.isNotEmpty()) acc = store.insert("account", obj("username" to name, "password_hash" to sha256(a.optString("password"))))
            if (acc == null || acc.optString("password_hash") != sha256(a.optString("password"))) throw Fail("用户名或密码错误")
            authPayload(acc)
        },
        "bindPhoneNumberByVerificationCode" to { a ->
            val me = login()
            val phone = phoneOf(a.optString("telephone"))
            Rest.useCode(phone, a.optString("verificationCode"))
            if (store.rows("account").any { it !== me && phoneOf(str(it, "phoneNumber")) == phone }) throw Fail("this phone number already exists on another account")
            me.put("phoneNumber", phone)
            true
        },
        "fz_invoke_action_flow_default_by_latest_version" to { a -> Flows.run(login(), a.optString("actionFlowId"), a.optJSONObject("args") ?: JSONObject()) },
        "imagePresignedUrlV2" to { a ->
            login()
            val ext = when (val s = a.optString("imageSuffix")) { "JPG" -> "jpg"; "OTHER", "" -> "bin"; else -> s.lowercase() }
            val img = store.insert("image", obj("md5" to a.optString("imgMd5Base64")))
            val url = presign("img-${img.optLong("id")}.$ext", a.optString("imgMd5Base64"))
            img.put("url", url)
            obj("imageId" to img.optLong("id"), "uploadUrl" to url, "uploadHeaders" to obj("Content-MD5" to img.optString("md5")), "downloadUrl" to url)
        },
        "getImageById" to { a -> login(); store.byId("image", a.opt("imageId")) },
        "filePresignedUrl" to { a ->
            login()
            val fmt = a.optString("format").ifBlank { "OTHER" }
            val ext = if (fmt == "OTHER") "bin" else fmt.lowercase().replace("jpeg", "jpg")
            val f = store.insert("file", obj("md5" to a.optString("md5Base64"), "suffix" to ext, "contentType" to mimeOf("x.$ext")))
            f.put("name", "file-${f.optLong("id")}.$ext").put("url", presign(f.optString("name"), a.optString("md5Base64")))
            obj("fileId" to f.optLong("id"), "uploadUrl" to f.optString("url"), "uploadHeaders" to obj("Content-MD5" to f.optString("md5")),
                "downloadUrl" to f.optString("url"), "name" to f.optString("name"), "suffix" to ext, "contentType" to f.optString("contentType"))
        },
        "alipayTrade" to { a ->
            val (order, biz) = trade(a.optJSONObject("bizContent"), "ALIPAY", a.optJSONObject("bizContent")?.optString("out_trade_no").orEmpty())
            val ret = a.optString("returnUrl").ifBlank { "https://www.shop.example/order.html?id=${order.optLong("id")}&pay=return" }
            val form = """<form name="alipaysubmit" method="post" action="https://www.pay.example/alipay/gateway?out_trade_no=${biz.optString("out_trade_no")}">""" +
                """<input type="hidden" name="biz_content" value="${biz.toString().replace("\"", "&quot;")}"/>""" +
                """<input type="hidden" name="return_url" value="$ret"/><input type="submit" value="立即支付"/></form>"""
            arr(listOf(form, ret))
        },
        "alipayAppTrade" to { a ->
            val (_, biz) = trade(a.optJSONObject("bizContent"), "ALIPAY_APP", a.optJSONObject("bizContent")?.optString("out_trade_no").orEmpty())
            val unsigned = "app_id=2021000000000000&biz_content=${enc(biz.toString())}&charset=utf-8&method=alipay.trade.app.pay" +
                "&sign_type=RSA2&timestamp=${enc(now())}&version=1.0"
            // The sign value is an MD5 digest of the unsigned string. Alipay's RSA2 sign_type
            // stands for an RSA signature over SHA-256.
            unsigned + "&sign=" + enc(md5b64(unsigned.toByteArray()))
        },
        "mobileWechatPaymentUrl" to { a ->
            val no = a.optString("outTradeNo")
            val id = Regex("^SSYQ(\\d+)T").find(no)?.groupValues?.get(1) ?: throw Fail("outTradeNo does not name an order")
            trade(obj("out_trade_no" to id, "total_amount" to a.optInt("amount") / 100.0, "subject" to a.optString("description")), "WECHAT_H5", no)
            obj("h5Url" to "https://www.pay.example/wechat/h5?out_trade_no=${enc(no)}&amount=${a.optInt("amount")}")
        },
    )

    private fun phoneOf(s: String) = s.trim().removePrefix("+86").replace(" ", "")

    private fun authPayload(acc: JSONObject) = obj(
        "account" to obj("id" to acc.optLong("id"), "username" to acc.opt("username"), "email" to acc.opt("email"), "phoneNumber" to acc.opt("phoneNumber")),
        "jwt" to obj("token" to Jwt.issue(acc.optLong("id"))))

    /** Registers an upload slot on the stand-in's file host; the PUT must carry these bytes' MD5. */
    private fun presign(name: String, md5: String): String {
        val key = "cdn.example/uploads/${randomCode(8, "abcdefghijklmnopqrstuvwxyz0123456789")}/$name"
        store.insert("upload", obj("key" to key, "md5" to md5))
        return "https://$key"
    }

    /** A payment attempt for one of the caller's unpaid orders: kept as an unpaid payment row. */
    private fun trade(biz: JSONObject?, type: String, tradeNo: String): Pair<JSONObject, JSONObject> {
        val me = login()
        val b = biz ?: throw Fail("missing bizContent")
        val order = store.byId("ud_dingdanliebiao_454923", b.optString("out_trade_no").toLongOrNull())
            ?.takeIf { same(it.opt("ud_kehu_df90a1_account"), me.opt("id")) } ?: throw Fail("order ${b.optString("out_trade_no")} not found")
        if (Rest.paid(order)) throw Fail("order ${order.optLong("id")} is already paid")
        if (dbl(b.opt("total_amount")) <= 0) throw Fail("total_amount must be positive")
        val p = store.find("payment", "order_id" to order.opt("id"), "transaction_id" to tradeNo).firstOrNull { it.optString("type") == type }
            ?: store.insert("payment", obj("order_id" to order.opt("id"), "type" to type, "transaction_id" to tradeNo))
        p.put("status", "WAIT_BUYER_PAY").put("grand_total_value", dbl(b.opt("total_amount")))
        return order to b
    }
}
