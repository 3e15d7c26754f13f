/*
 * Pairs an attachment upload's HTTP status with its possibly absent vault item.
 */
package com.lorranex.android.data

data class VaskAttachmentUploadVaultItemResult(
    val statusCode: Int,
    val item: VaskVaultItem?,
)
