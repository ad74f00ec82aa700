// Stand-in backend (not the real service): the tables, columns and relations that the GraphQL stand-in
// serves, as the app's queries name them. Names of foreign-key columns that the app never names are
// this stand-in's own.
package com.nortafen.backend

class Rel(val table: String, val col: String, val many: Boolean)

class Table(val name: String, val cols: Set<String>, val rels: Map<String, Rel>, val auth: Boolean, val anonInsert: Boolean)

/**
 * One table per line (indented lines continue it): `[*][+]name = tokens`. `*` = only with a valid login,
 * `+` = anyone may insert. A token is a column, `rel>table.col` (object relation through this row's col)
 * or `rel<table.col` (array relation: rows of table whose col is this row's id).
 */
private const val TABLES = """
*account = id username email phoneNumber ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7
chanpin = id chanpinmingcheng chanpinjianjie chanpinxiangqing ud_leimubiaoqian_65204e ud_banlizhouqi_1a034f
    ud_tuijiejingxuan_7dae12 ud_shifouxiajia_b9ce4d ud_shifouchajian_c1c01c ud_xiaoshoujie_63937d
    ud_chanpinleimu_chanpinleimu_79bc1c ud_kaifanandu_d1d7b4 ud_shifouchuangjianxiangmu_4adc94
    ud_shifouchuangjianyewu_e9f514 xiadanziduan ud_yasuoliebiaotu_41a820 ud_tubiao_44d4ea mingpian_id
    ud_chanpinguige_d7200e<chanpinguige.chanpin_id
chanpinguige = id chanpin_id ud_guigemingcheng_fac579 ud_jianjie_739009 ud_xiaoshoujie_27079d
hangye = id hangyemingcheng
jiejuefangan = id fanganmingcheng fanganjianjie fanganxiangqing biaoqian recommend ud_jiagoujieshao_8f8887
    ud_kaifawendang_f4088c ud_shipindizhi_4039fc fanganpeitu ud_jiejuefanganjiagoutu_2956c3 ud_shipin_35197a
    fenlei>hangye.hangye_id ud_wenan_44aa8f<wenan.jiejuefangan_id
    ud_chanpin002dfangan_709f9c<ud_fangan002dchanpin_5b4ec9.ud_fangan_fangan_id ud_xkehuanli_6fe4e5<kehuanli.jiejuefangan_id
wenan = id jiejuefangan_id ud_wenanfenlei_9e94e4 ud_wenanbiaoti_e01b54 ud_wenanshuoming_d5cb6b ud_beijingtu_2ddbf5
kehuanli = id anlimingcheng anlijiajie ud_biaoqian_e8026a ud_diqu_db9ed4 appid ud_shouyetuijian_40ce6a
    ud_shangjiazhuangtai_02276c anlipeitu jiejuefangan_id
+xuqiu = id created_at updated_at xuqiumingcheng xuqiumiaoshu yushangxianshijian ud_yusuanjine_3a6d25
    ud_xuqiufenleibiaoqian_ba9f04 demand_category_code demand_status_code ud_laiyuanbiaoqian_3e694b account_account
    ud_shichangzhanshi_4609ab lianxiren dianhua status_updated_at feedback_kind_code ud_jiejuefangan_09ed7e
    ud_wangyebanjiejuefangan_3facfa ud_tupianfujian_db52ec xiangmu_id
*ud_renwu_098451 = id created_at updated_at start_date ud_mingcheng_83557b ud_xiangqing_7e3acb ud_fenlei_d73979
    ud_biaoqian_4a20dd ud_wanchengzhuangtai_079053 ud_wanchengriqi_c63c29 ud_wanchengjieguo_3ea527 ud_gongshi_42c2b5
    ud_feiyong_9c920b ud_quren_gongshi ud_account_account_834fe1 ud_accountrenwuchengjieren_account_54b5c0
    priority real_hours real_start real_end stage_id
    ud_xiangmuliebiao_2391dc>ud_xiangmuliebiao_8fc9ab.ud_xiangmuliebiao_xiangmuliebiao_963993
*deliverable = id created_at name kind status note ud_suoshurenwu_id ud_suoshu_xiangmu_id file>file.file_id
*file = id url name sizeBytes suffix contentType md5
*image = id url md5
*ud_yonghu002dxiangmu_4d7a08 = id created_at ud_shoujihao_7cd753 role account>account.account_id
    ud_xiangmu_eba66b>ud_xiangmuliebiao_8fc9ab.ud_xiangmu_xiangmuliebiao_1c0b83
*ud_xiangmuliebiao_8fc9ab = id created_at updated_at ud_xiangmumingcheng_b42245 ud_xiangmuzhuangtai_bf3b1c
    ud_xiangmujindu_5e9801 ud_xiangmukaishiriqi_21f478 ud_jiezhiriqi_af8d78 ud_wanchengriqi_2c8d95 ud_biaoqian_b9f05f
    ud_youxianji_2edca4 ud_xiangmubeizhu_72fd95 ud_xiangmufenlei_ac10a7 ud_xiangmuwendang_07bf43
    ud_guanlianwendang_df122d ud_xiangmumima_080a72 ud_xiangmuxiangqingdizhi_923b7d ud_xiangmudingyuedizhi_d19af1
    ud_jiaofuliebiao_b16df0 ud_jiaofudizhi_d7fa90 ud_xiangmumoban_c603c3 ud_xiangmumobanxin_972522 xinyonghuxinxi_id
    ud_xchanpin_f53999>chanpin.chanpin_id ud_yewuguanli_d4aec2>ud_yewuguanli_0ebcfa.yewu_id
    ud_dingdanliebiao_42d485<ud_dingdanliebiao_454923.xiangmu_id ud_fuwushangdingdan_560b1d<fuwushangdingdan.xiangmu_id
    xiangmujindu<xiangmujindu.xiangmu_id ud_renwu_72bce3<ud_renwu_098451.ud_xiangmuliebiao_xiangmuliebiao_963993
    ud_banbenguanli_f1e303<banben.xiangmu_id ud_pinglun_eb4fd6<pinglun.xiangmu_id
fuwushangdingdan = id xiangmu_id ud_kaishiriqi_149c52 ud_daoqiriqi_3aacb7 ud_dingdanjine_aefd87
    ud_shijifukuanjine_8b2570 ud_fukuanzhuangtai_08b887 ud_beizhu_7639a3
xiangmujindu = id created_at xiangmu_id ud_jiedianjinduzhuangtai_41337b ud_shifouqueren_b11c16 ud_jindushuoming_504cb0
    ud_wanchengzhuangtai_455f3b ud_xiangqing_279c0f ud_shunxu_e01571 ud_fujian_0be262 ud_tupian_60d98e
    ud_xiangmujiedian_f3cc6e>xiangmujiedian.jiedian_id
xiangmujiedian = id ud_jiedianmingcheng_fe6cc5 ud_jiedianshunxu_ecdfec ud_jiedianshuoming_dd1d39 ud_shifouxuyaoqueren_8b671e
banben = id created_at xiangmu_id ud_banbenhao_73f775 ud_banbengengxin_49b932
pinglun = id created_at xiangmu_id task_id account_id ud_pinglunneirong_d9c5df ud_nicheng_8c3840
*ud_xinyonghuxinxi_814112 = id created_at ud_yonghuming_2389e0 ud_youxiang_04e763 ud_shoujihao_b9d0bd
    ud_gongsimingcheng_83f069 ud_shuihao_76507e ud_jifen_c11842 ud_zhanghuyue_58efe0 ud_shimingrenzhengzhuangtai_94f5a9
    ud_jiaose_100c81 ud_shenqingrenleixing_d35677 ud_gongsidizhi_a0be0f ud_guihuashiguanli_id_9b803e yingyezhizhao_id
    ud_account_1285c0>account.account_id ud_yewuguanli_2963df<ud_yewuguanli_0ebcfa.xinyonghuxinxi_id
    ud_xiangmuliebiao_310cbe<ud_xiangmuliebiao_8fc9ab.xinyonghuxinxi_id ud_hetongguanli_fcb3cd<hetong.xinyonghuxinxi_id
    ud_qiyezizhi_6928e1<qiyezizhi.xinyonghuxinxi_id
hetong = id created_at xinyonghuxinxi_id ud_jiafangxingming_166323 ud_dingdanheji_e91816 ud_shifujine_68bcf5
    ud_qianshuzhuangtai_0a4289 ud_qianshuriqi_cfb541 ud_daoqiriqi_f998f1
qiyezizhi = id created_at xinyonghuxinxi_id ud_zizhimingcheng_bd1c9c ud_zhengshubianhao_3927e8 ud_fenlei_583844
    ud_fazhengriqi_644810 ud_daoqiriqi_60cf69 ud_yulantu_89968e ud_zhengshuzhuangtai_59914a ud_fazhengjiguan_910868
    ud_fujianlianjie_02febb abnormal_types abnormal_note status_merged_code qual_type_code current_stage_code
    next_renewal_date renewal_status cert_no_norm tm_class_no ud_zhuanlileixing_4b7c21 ud_shenqingri_9e3f08
    ud_shujulaiyuan_2a6d54 ud_tongbushijian_c83b7a ud_fujian_c610b4 ud_zizhifujian_7693a2<zizhifujian.qiyezizhi_id
zizhifujian = id qiyezizhi_id ud_mingcheng_e026ef ud_fujianlianjie_c48388 ud_leixing_cc801b doc_type_code
    doc_stage_code doc_date issuer_party version_no ud_fujian_0719c7
*ud_account002dxinyonghuxinxi_2200f0 = id account_id ud_xinyonghuxinxi_id_ae74ad
*ud_dingdanliebiao_454923 = id created_at ud_fenlei_005b78 ud_dingdanzhuangtai_c8f20e ud_dingdanjine_6302b6
    ud_shifujine_dacb6b ud_yuedikoujine ud_zhifufangshi_66c148 ud_guige_886a0d ud_daoqiriqi_8efbb8
    ud_chanpinshuliang_2553ca ud_yonghubeizhu_488d22 ud_kehu_df90a1_account ud_xinyonghuxinxi_xinyonghuxinxi_3921bb
    ud_gaijieyouhui_52e159 ud_shoujihao_e71b02 xiadancanshu ud_yewuguanli002dyewu_yewuguanli_9de4a6 xiangmu_id
    ud_chanpinguanlix_2da7e1>chanpin.ud_chanpinguanlix_chanpinguanli_8d09f8 payments<payment.order_id
*payment = id created_at order_id status type grand_total_value transaction_id
*ud_yewuguanli_0ebcfa = id created_at updated_at ud_yewumingcheng_8a5887 ud_yewuzhuangtai_eafc5b ud_yewujine_7bc862
    ud_kaitongriqi_85f777 ud_daoqiriqi_4981d3 ud_xufeiriqi_216144 ud_biaoqian_7438d8 ud_xiangmubianhao_11d4bb
    ud_beizhu_026c02 ud_qianduandizhi_eac306 ud_yewujieguo_30eda2 ud_tongzhicishu_de9f65 xinyonghuxinxi_id
    qualification_id biz_type renew_amount ud_chanpinguanli_350783>chanpin.ud_chanpinguanli_chanpinguanli_d635a2
    ud_dingdanliebiao002ddingdan_2be924<ud_dingdanliebiao_454923.ud_yewuguanli002dyewu_yewuguanli_9de4a6
    ud_xiangmuliebiao_b3f9a5>ud_xiangmuliebiao_8fc9ab.xiangmu_id ud_ziyuanguanli_5b628c<ziyuan.yewu_id
ziyuan = id yewu_id ud_mingcheng_277852 ud_shuliang_59a0e2 ud_shiyongshuliang_eac32f ud_shuoming_6df7a9 ud_jindu_960a7f
mingpian = id name zhiwei gongsi phone email weixin gerenjianjie tuwenjianjie expert_type ud_songshufen_a464d1
    ud_haopinlu_3675e3 ud_lishichengjiao_0496ad ud_tuijianguihuashi_451db1 recommend ud_qifuguihuashi_407a46 touxiang
    ud_erweima_fa4bca ud_qiyeweixin_dfb17f ud_xingye_418d9a>hangye.hangye_id ud_chanpinguanli_469f8c<chanpin.mingpian_id
ud_anli002dchanpin_45925d = id ud_chanpinguanli_chanpinguanli_204c04 ud_kehuanli_869de6>kehuanli.kehuanli_id
ud_fangan002dchanpin_5b4ec9 = id ud_fangan_563eed>jiejuefangan.ud_fangan_fangan_id
    ud_chanpin_dca822>chanpin.ud_chanpin_chanpinguanli_f15486
ud_fabutiezi_99b228 = id ud_guihuashiguanli_guihuashiguanli_1a8142 ud_biaoti_714e1a ud_zhaiyao_bac82e ud_faburiqi_fd6d9e
ud_chanpinleimu_56a2e0 = id ud_leimumingcheng_943b97 idx ud_achanpinleimu_id_81ab55 ud_shangxianzhuangtai_7e7147
    ud_qifushichang_7e4c5c
ud_huandengguanli_61dd0d = id ud_biaoti_b4285c ud_fenlei_87a1fd ud_canshuyi_b66a07 ud_canshuer_70c8e8
    ud_canshusan_67ac93 ud_shoutu_aa6107
ud_xitongshezhi_f24d13 = id ud_xianshifuwuxuanfuan
*ud_shenqingrenguanli_c91f18 = id account_id ud_qiyemingcheng_f7e9f9 ud_tongyishehuixinyongdaima_c054e2
    ud_yingyezhizhaodizhi_c9d42f ud_shoujianrenxingming_5ea868 ud_shoujianrendianhua_1745d2
    ud_shoujianrenyouxiang_206bfe ud_shoujianrendizhi_d3e461 ud_shoujianrenyoubian_a6a1f7
    ud_weituoshuwenjiandizhi_08c141 ud_yingyezhizhao_fd2b30>image.ud_yingyezhizhao_fd2b30_id
    ud_shouquanshu_b38050>image.ud_shouquanshu_b38050_id ud_weituoshuwenjian_46c95c>file.ud_weituoshuwenjian_46c95c_id
"""

object Schema {
    val tables: Map<String, Table> = TABLES.replace(Regex("\n\\s+"), " ").lines().filter { it.isNotBlank() }.associate { line ->
        val head = line.substringBefore('=').trim()
        val name = head.trimStart('*', '+')
        val cols = mutableSetOf<String>()
        val rels = mutableMapOf<String, Rel>()
        line.substringAfter('=').trim().split(Regex("\\s+")).forEach { tok ->
            val m = Regex("^(\\w+)([<>])(\\w+)\\.(\\w+)$").find(tok)
            if (m == null) cols += tok else {
                val (rel, kind, table, col) = m.destructured
                rels[rel] = Rel(table, col, kind == "<")
                if (kind == ">") cols += col
            }
        }
        name to Table(name, cols, rels, '*' in head, '+' in head)
    }
}
