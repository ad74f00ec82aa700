package com.nortafen.app.ui.screens

import com.nortafen.app.data.AiAttachment
import com.nortafen.app.data.AiConcierge
import com.nortafen.app.data.Product

/** Uma mensagem exibida no chat. */
data class UiMsg(
    val fromUser: Boolean,
    val text: String,
    val agentId: String = "",   // id do agente; vazio por padrão
    val system: Boolean = false,
    val products: List<Product> = emptyList(),
    val actions: List<AiConcierge.Action> = emptyList(),
    val skipTransfer: String = "",
    /** Anexos que acompanharam esta mensagem. */
    val attachments: List<AiAttachment> = emptyList()
)
