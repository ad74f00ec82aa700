package com.nortafen.app.ui.screens

import com.nortafen.app.platform.isoDateToEpochDay

/** 日期串（取前 10 位 yyyy-MM-dd）的 epochDay；空或解析不了 null。甘特图与按截止日排序共用。 */
internal fun dayIndex(date: String?): Int? = date?.let { isoDateToEpochDay(it) }?.toInt()
