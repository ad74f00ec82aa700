package com.nortafen.app.data

import com.nortafen.app.json.JSONArray
import com.nortafen.app.json.JSONObject

object NortafenApi {

    // ============================ 订单 ============================

    suspend fun createOrder(
        productId: Long, skuId: Long, qty: Int,
        amount: Double, phone: String, profileId: Long?, note: String?
    ): Long {
        val acc = Session.accountId() ?: throw AuthException("请先登录后再下单")
        val obj = JSONObject()
            .put("ud_kehu_df90a1_account", acc)
            .put("ud_chanpinguanlix_chanpinguanli_8d09f8", productId)
            .put("ud_fenlei_005b78", "商城订单")
            .put("ud_dingdanzhuangtai_c8f20e", "待付款")
            .put("ud_dingdanjine_6302b6", amount)
            .put("ud_gaijieyouhui_52e159", 0)
            .put("ud_chanpinshuliang_2553ca", qty)
            .put("ud_guige_886a0d", skuId.toString())
            .put("ud_shoujihao_e71b02", phone)
        if (profileId != null && profileId > 0) obj.put("ud_xinyonghuxinxi_xinyonghuxinxi_3921bb", profileId)
        if (!note.isNullOrBlank()) obj.put("ud_yonghubeizhu_488d22", note.take(300))
        val d = Gql.call(
            "mutation(\$o: ud_dingdanliebiao_454923_insert_input!){\n" +
                "            insert_ud_dingdanliebiao_454923_one(object: \$o) { id }\n" +
                "        }",
            mapOf("o" to obj)
        ) as JSONObject
        val oid = Json.long(d.optJSONObject("insert_ud_dingdanliebiao_454923_one"), "id")
        if (oid == 0L) throw ApiException("下单失败：未返回订单号")
        return oid
    }

    /** 订单列表 + 总数（分页）。status 传 "全部"/空 = 不按状态过滤 */
    suspend fun fetchOrders(
        status: String? = null, profileId: Long? = null, limit: Int = 10, offset: Int = 0
    ): Pair<List<Order>, Int> {
        val acc = Session.accountId() ?: throw AuthException("请先登录")
        val owner = JSONArray().put(eq("ud_kehu_df90a1_account", acc))
        if (profileId != null && profileId > 0) owner.put(eq("ud_xinyonghuxinxi_xinyonghuxinxi_3921bb", profileId))
        val whereArr = JSONArray().put(JSONObject().put("_or", owner))   // 账号或用户档案任一匹配
        if (!status.isNullOrBlank() && status != "全部") whereArr.put(eq("ud_dingdanzhuangtai_c8f20e", status))
        val where = JSONObject().put("_and", whereArr)
        val d = Gql.call(
            "query(\$where: ud_dingdanliebiao_454923_bool_exp!, \$limit: Int!, \$offset: Int!) {\n" +
                "             rows: ud_dingdanliebiao_454923(where: \$where, order_by: { id: desc }, limit: \$limit, offset: \$offset) {\n" +
                "                 \n" +
                "        id created_at ud_fenlei_005b78 ud_dingdanzhuangtai_c8f20e ud_dingdanjine_6302b6 ud_shifujine_dacb6b\n" +
                "        ud_zhifufangshi_66c148 ud_guige_886a0d ud_daoqiriqi_8efbb8 ud_chanpinshuliang_2553ca\n" +
                "        ud_yuedikoujine ud_yonghubeizhu_488d22\n" +
                "        ud_chanpinguanlix_2da7e1 { id chanpinmingcheng }\n" +
                "        payments { id status type grand_total_value transaction_id created_at }\n" +
                "    \n" +
                "             }\n" +
                "             agg: ud_dingdanliebiao_454923_aggregate(where: \$where) { aggregate { count } }\n" +
                "         }",
            mapOf("where" to where, "limit" to limit, "offset" to offset)
        ) as JSONObject
        val list = mutableListOf<Order>()
        d.optJSONArray("rows")?.let { rows ->
            for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { list += Order.from(it) }
        }
        val total = Json.int(d.optJSONObject("agg")?.optJSONObject("aggregate"), "count", list.size)
        return list to total
    }

    suspend fun fetchOrder(orderId: Long): Order? {
        val d = Gql.call(
            "query(\$id: bigint!) {\n" +
                "            o: ud_dingdanliebiao_454923(where: { id: { _eq: \$id } }, limit: 1) { \n" +
                "        id created_at ud_fenlei_005b78 ud_dingdanzhuangtai_c8f20e ud_dingdanjine_6302b6 ud_shifujine_dacb6b\n" +
                "        ud_zhifufangshi_66c148 ud_guige_886a0d ud_daoqiriqi_8efbb8 ud_chanpinshuliang_2553ca\n" +
                "        ud_yuedikoujine ud_yonghubeizhu_488d22\n" +
                "        ud_chanpinguanlix_2da7e1 { id chanpinmingcheng }\n" +
                "        payments { id status type grand_total_value transaction_id created_at }\n" +
                "     }\n" +
                "        }",
            mapOf("id" to orderId)
        ) as JSONObject
        return d.optJSONArray("o")?.takeIf { it.length() > 0 }?.getJSONObject(0)?.let { Order.from(it) }
    }

    // ===== 流版下单 =====
    /** 触发动作流：透传 args，返回结果对象（无结果时为空对象） */
    private suspend fun invokeFlow(flowId: String, args: JSONObject): JSONObject {
        val d = Gql.call(
            "mutation(\$args: Json!) {\n" +
                "            fz_invoke_action_flow_default_by_latest_version(actionFlowId: \"$flowId\", args: \$args)\n" +
                "        }",
            mapOf("args" to args)
        ) as JSONObject
        return d.optJSONObject("fz_invoke_action_flow_default_by_latest_version") ?: JSONObject()
    }

    /**
     * 下单（流版）：按商品配置决定是否创建项目/业务，调用动作流，返回订单号。
     */
    suspend fun createOrderViaFlow(
        productId: Long, specId: Long, quantity: Int, phone: String, paymentMethod: String = "支付宝"
    ): Long {
        // cjxm/cjyw：是否创建项目/业务（由商品配置决定，默认 false）
        val p = Gql.call(
            "query(\$id: bigint!) { p: chanpin(where: { id: { _eq: \$id } }, limit: 1) {\n" +
                "                ud_shifouchuangjianxiangmu_4adc94 ud_shifouchuangjianyewu_e9f514 } }",
            mapOf("id" to productId),
            false
        ) as JSONObject
        val prod = p.optJSONArray("p")?.optJSONObject(0)
        val args = JSONObject()
            .put("product_id", productId)
            .put("spec_id", specId)
            .put("quantity", quantity)
            .put("payment_method", paymentMethod)
            .put("beizhu", phone)
            .put("cjxm", prod?.optBoolean("ud_shifouchuangjianxiangmu_4adc94", false) ?: false)
            .put("cjyw", prod?.optBoolean("ud_shifouchuangjianyewu_e9f514", false) ?: false)
        val r = invokeFlow("cd65e012-423d-4070-9ae4-e6e7d26ae785", args)
        // 优先取 argsms84eo7l，其次 ddid
        r.optLong("argsms84eo7l", 0L).takeIf { it > 0 }?.let { return it }
        r.optLong("ddid", 0L).takeIf { it > 0 }?.let { return it }
        throw ApiException("服务端未返回订单号")
    }

    /** 备注写回（空白则跳过，最多 300 字）。 */
    suspend fun writeOrderNote(orderId: Long, note: String) {
        if (note.isBlank()) return
        Gql.call(
            "mutation(\$id: bigint!, \$n: String!) {\n" +
                "            update_ud_dingdanliebiao_454923(where: { id: { _eq: \$id } }, _set: { ud_yonghubeizhu_488d22: \$n }) { affected_rows }\n" +
                "        }",
            mapOf("id" to orderId, "n" to note.take(300))
        )
    }
}
