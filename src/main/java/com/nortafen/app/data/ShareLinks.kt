/*
 * Builds share URLs: portal web pages by id or code, an in-app task deep link, and download-page
 * links.
 */
package com.nortafen.app.data

object ShareLinks {
    fun product(productId: Long) = "https://www.portal.example/product.html?id=$productId"
    fun project(projectId: Long) = "https://www.portal.example/project.html?id=$projectId"
    fun distributor(code: String) = "https://www.portal.example/r/$code"
    fun demand(demandId: Long) = "https://www.portal.example/crowd-detail.html?id=$demandId"
    fun caseDetail(caseId: Long) = "https://www.portal.example/case.html?id=$caseId"
    fun solution(solutionId: Long) = "https://www.portal.example/detail.html?id=$solutionId"
    fun appTask(taskId: Long) = "portal://task-detail/$taskId"
    fun appDownload() = "https://dl.portal.example/app/"
    fun appOpen(deepLink: String): String {
        val encoded = deepLink
            .replace("%", "%25")
            .replace(":", "%3A")
            .replace("/", "%2F")
        return "https://dl.portal.example/app/open.html?to=$encoded"
    }
}
