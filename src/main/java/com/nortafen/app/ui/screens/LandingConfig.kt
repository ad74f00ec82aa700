package com.nortafen.app.ui.screens

/** 单个落地页配置：文案与数据关联（category/关键词） */
data class LandingConfig(
    val badge: String,
    val title: String,
    val subtitle: String,
    val ctas: List<Cta>,
    val featureTitle: String,
    val features: List<Feature>,
    val stepTitle: String,
    val steps: List<Step>,
    val chipTitle: String,
    val chips: List<String>,
    val servicesTitle: String,
    /** 关联的分类 ID */
    val categoryId: Long? = null,
    /** 关联的关键词 */
    val keyword: String? = null,
)
