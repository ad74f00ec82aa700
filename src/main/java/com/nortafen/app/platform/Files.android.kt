/*
 * Lets a Compose screen open the system image or document picker and delivers each chosen item,
 * read fully into memory, as a PickedFile. rememberFilePicker registers four launchers and returns
 * a lambda that starts one of them based on multiple and imagesOnly. Every returned Uri goes to
 * readAndDeliver, which reads it with readPicked on the IO dispatcher and calls onPicked only when
 * the read gives a non-empty result within the byte cap.
 */
package com.nortafen.app.platform

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 选中的文件：文件名、MIME 与内容。 */
class PickedFile(val name: String, val mimeType: String, val bytes: ByteArray) {
    /** 文件名后缀（原样，不含点；无后缀为空串）。 */
    val ext: String get() = name.substringAfterLast('.', "")
}

/** 内容的 MD5 摘要，Base64 编码（上传预签名用）。 */
fun md5Base64(bytes: ByteArray): String =
    Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))

/** 单次读入内存上限：32 MB，避免一次点选把进程内存打爆。 */
private const val MAX_PICK_BYTES = 32L * 1024 * 1024

/**
 * 系统选择器选文件（[imagesOnly] 为图片选择器，否则任意文件）；[multiple] 时可多选，
 * 每个选中的文件各调用一次 [onPicked]。
 */
@Composable
fun rememberFilePicker(
    imagesOnly: Boolean = true,
    multiple: Boolean = false,
    onPicked: (PickedFile) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // This scope belongs to the composition, so reads still running when the picker leaves the
    // composition are cancelled and deliver nothing.
    val scope = rememberCoroutineScope()
    // 让 onPicked 永远取最新一份：launcher 的回调在组合时绑定，选中回来时应调用最新的 onPicked。
    val currentOnPicked = rememberUpdatedState(onPicked)

    // 图片走系统图片选择器（PickVisualMedia）。
    val imageLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            readAndDeliver(context, scope, uri, imagesOnly = true, onPicked = { currentOnPicked.value(it) })
        }

    // OpenDocument 需要传要过滤的 MIME 列表：用 "*/*" 表示任意文件。
    val documentLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            readAndDeliver(context, scope, uri, imagesOnly = false, onPicked = { currentOnPicked.value(it) })
        }

    // 多选：图片走多选图片选择器，其余走多选 OpenDocument；逐个读取投递。
    val multiImageLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickMultipleVisualMedia(),
        ) { uris ->
            uris.forEach { readAndDeliver(context, scope, it, imagesOnly = true, onPicked = { f -> currentOnPicked.value(f) }) }
        }
    // Each Uri gets its own coroutine, so with several files onPicked may fire in completion order
    // rather than selection order. An empty list, as on cancel, launches nothing.
    val multiDocumentLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris ->
            uris.forEach { readAndDeliver(context, scope, it, imagesOnly = false, onPicked = { f -> currentOnPicked.value(f) }) }
        }

    return {
        if (multiple && imagesOnly) {
            multiImageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else if (multiple) {
            multiDocumentLauncher.launch(arrayOf("*/*"))
        } else if (imagesOnly) {
            imageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else {
            documentLauncher.launch(arrayOf("*/*"))
        }
    }
}

/** 在 IO 线程读文件，再回到调用方协程投递结果（onPicked 触达 Compose 状态）。 */
private fun readAndDeliver(
    context: Context,
    scope: CoroutineScope,
    uri: Uri,
    imagesOnly: Boolean,
    onPicked: (PickedFile) -> Unit,
) {
    scope.launch {
        val picked =
            withContext(Dispatchers.IO) {
                // runCatching turns any exception from opening or reading the Uri into a logged
                // null, so a thrown failure takes the same branch as an empty or oversized file.
                val result = runCatching { readPicked(context, uri, imagesOnly) }
                result.onFailure { platformLog("FilePicker", "读取失败：${it.message}") }
                result.getOrNull()
            }
        // 回到协程所在的调度器再触达 Compose 状态。
        if (picked != null) onPicked(picked) else {
            platformLog("FilePicker", "未能读取选中文件（可能是空文件或超过上限）：$uri")
            SystemUi.toast("读取文件失败，请换一个文件重试")
        }
    }
}

/** 读取 [uri] 内容为 [PickedFile]；空文件 / 超上限 / 打不开返回 null。 */
private fun readPicked(
    context: Context,
    uri: Uri,
    imagesOnly: Boolean,
): PickedFile? {
    val resolver = context.contentResolver
    // 取不到 MIME 时，图片路径按 image/* 保底，其余按 application/octet-stream。
    val mime = resolver.getType(uri) ?: if (imagesOnly) "image/*" else "application/octet-stream"
    // When the provider gives no usable name, the name is built from the MIME type chosen above,
    // so PickedFile.ext is never derived from a missing name.
    val fileName = displayName(resolver, uri) ?: fallbackName(mime)
    val bytes =
        resolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            // Reads in 64 KB chunks and keeps a running total, so an oversized stream is abandoned
            // as soon as it passes the cap rather than after it is fully buffered. With the
            // 33,554,432-byte limit, the chunk that brings the total to 33,554,433 makes
            // readPicked return null through a non-local return, and use still closes the stream.
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = input.read(buffer)
                if (n <= 0) break
                total += n
                if (total > MAX_PICK_BYTES) return null
                out.write(buffer, 0, n)
            }
            out.toByteArray()
        } ?: return null
    if (bytes.isEmpty()) return null
    return PickedFile(name = fileName, mimeType = mime, bytes = bytes)
}

/** 通过 OpenableColumns 查选中 uri 的真实文件名；拿不到返回 null（由调用方兜底）。 */
private fun displayName(
    resolver: ContentResolver,
    uri: Uri,
): String? =
    runCatching {
        // A null cursor, a missing column, an empty result, a blank name or an exception from the
        // provider all end as null.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index)?.takeIf { it.isNotBlank() } else null
        }
    }.getOrNull()

/** 拿不到文件名时按 MIME 生成兜底名，后缀尽量可识别。 */
private fun fallbackName(mime: String): String {
    // If MimeTypeMap has no extension for the type, image types fall back to jpg and everything
    // else to bin. For example, an unmapped type produces a name like attachment-<millis>.bin.
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: if (mime.startsWith("image/")) "jpg" else "bin"
    return "attachment-${System.currentTimeMillis()}.$ext"
}
