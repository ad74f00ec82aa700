package com.nortafen.app.data

/** Text helpers for advisor records: phone lists and the images / text of the 图文简介 HTML. */
object AdvisorText {
    private val PHONE_SEP = Regex("[,，;；/、|]+")
    private val IMG_SRC = Regex("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)

    /** "0571-8888 8888 / 138…" → each number as written, blanks dropped. */
    fun splitPhone(phone: String): List<String> =
        phone.split(PHONE_SEP).map { it.trim() }.filter { it.isNotEmpty() }

    /** src of every <img>, in document order. */
    fun imgSources(html: String): List<String> =
        IMG_SRC.findAll(html).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()

    fun plain(html: String): String = HtmlText.plain(html)
}
