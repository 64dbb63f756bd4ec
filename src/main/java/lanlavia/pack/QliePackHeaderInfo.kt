/*
 * Immutable record of a pack header: file count, index offset, key, and signature result;
 * decryptedSignature may be null.
 */
package lanlavia.pack

data class QliePackHeaderInfo(
    val packName: String,
    val magic: String,
    val version: Int,
    val fileCount: Int,
    val indexOffset: Long,
    val packKey: Int,
    val decryptedSignature: String?,
    val signatureValid: Boolean,
)
