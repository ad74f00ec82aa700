/*
 * Holds the parsed top-level workspace response, built by one factory that hands each nested
 * object and array to the matching Ws type's own from method.
 */
package com.nortafen.app.data

import com.nortafen.app.data.Json.str
import org.json.JSONObject

/** Top level of the workspace response. */
data class WorkspaceData(
    val me: WsMe,
    val inviteCode: String,
    val project: WsProject,
    val stages: List<WsStage>,
    val tasks: List<WsTask>,
    val members: List<WsMember>,
    val files: List<WsFile>,
    val comments: List<WsComment>,
    val activity: List<WsActivity>,
) {
    companion object {
        /**
         * optJSONObject returns null instead of throwing when "me" or "project" is absent or not
         * an object, so WsMe.from and WsProject.from may receive null.
         */
        fun from(j: JSONObject) = WorkspaceData(
            me = WsMe.from(j.optJSONObject("me")),
            inviteCode = j.str("inviteCode"),
            project = WsProject.from(j.optJSONObject("project")),
            stages = j.listOf("stages") { WsStage.from(it) },
            tasks = j.listOf("tasks") { WsTask.from(it) },
            members = j.listOf("members") { WsMember.from(it) },
            files = j.listOf("files") { WsFile.from(it) },
            comments = j.listOf("comments") { WsComment.from(it) },
            activity = j.listOf("activity") { WsActivity.from(it) }
        )
    }
}
