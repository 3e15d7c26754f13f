/*
 * Builds the chat attachment bottom sheet and its parts: a gallery grid and a files list of recent
 * items, selection badges, pane-switching action buttons and a camera action with a live preview.
 * It also holds the MediaStore queries that supply the recent items. The sheet itself keeps only
 * the chosen pane and the launcher for the camera result. Item lists, permission state and
 * selected keys all come from the caller. loadRecentMediaItems and loadRecentDocumentItems run off
 * the main thread and share queryRecentItems, differing only in their filter, their limit and how
 * a row id becomes a content URI.
 */
package com.lorranex.android.chat

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.fileSizeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The key a recent item is selected under: its content URI. */
fun RecentAttachmentItem.selectionKey(): String = uri.toString()

/**
 * The attachment sheet of a chat: recent photos and videos (or, on the Files tab, recent
 * documents) to pick from, and the actions Gallery, Files, Camera and Location.
 *
 * The sheet keeps no selection of its own: [selectedKeys] (see [selectionKey]) and [onToggleItem]
 * belong to the caller, and [footer] is drawn under the panes (for example a send bar for the
 * selection). [onGallery] and [onFiles] are called when their tab is chosen, [onAddMore] by the
 * gallery picker tile. The Camera action opens [VaskCameraCaptureActivity] for a result: after
 * [onCamera], the photo or video it returns comes back through [onCameraCaptured] as a pending
 * attachment to send (the sheet has to stay open until then).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaskAttachmentSheet(
    onDismiss: () -> Unit,
    mediaItems: List<RecentAttachmentItem>,
    hasMediaPermission: Boolean,
    onRequestMediaPermission: () -> Unit,
    footer: @Composable () -> Unit,
    selectedKeys: List<String>,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onFiles: () -> Unit,
    onLocation: () -> Unit,
    onClose: () -> Unit,
    documentItems: List<RecentAttachmentItem>,
    onToggleItem: (RecentAttachmentItem) -> Unit,
    onAddMore: () -> Unit,
    onCameraCaptured: (PendingChatAttachment) -> Unit = {},
) {
    val context = LocalContext.current
    // rememberSaveable keeps the chosen pane across configuration changes; false shows the
    // gallery.
    var showFiles by rememberSaveable { mutableStateOf(false) }
    // A result is dropped silently when it is not RESULT_OK, has no data or has no URI extra, so
    // onCameraCaptured runs only for a usable capture.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) return@rememberLauncherForActivityResult
        val uri = data.getStringExtra(VaskCameraCaptureActivity.RESULT_URI)?.let(Uri::parse) ?: return@rememberLauncherForActivityResult
        // Only the exact kind string video counts as a video; any other kind, or a missing one, is
        // treated as a photo.
        val isVideo = data.getStringExtra(VaskCameraCaptureActivity.RESULT_KIND) == "video"
        // The name is the URI's last path segment, so a path ending in IMG_1.jpg yields IMG_1.jpg.
        // The video.mp4 or photo.jpg fallback applies only when the URI has no path segment.
        onCameraCaptured(
            PendingChatAttachment(
                uri = uri,
                displayName = uri.lastPathSegment?.substringAfterLast('/') ?: if (isVideo) "video.mp4" else "photo.jpg",
                contentType = if (isVideo) "video/mp4" else "image/jpeg",
            ),
        )
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = VaskColors.cardBackground) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.photos_and_files),
                    color = VaskColors.primaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = VaskColors.secondaryText)
                }
            }
            // Both panes share this modifier, so switching panes keeps the same 120 to 360 dp
            // height range.
            val paneModifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp).padding(horizontal = 10.dp)
            if (showFiles) {
                VaskFileAttachmentPane(documentItems, selectedKeys, onToggleItem, paneModifier)
            } else {
                VaskGalleryAttachmentPane(hasMediaPermission, mediaItems, onRequestMediaPermission, selectedKeys, onToggleItem, onAddMore, paneModifier)
            }
            // The caller's footer sits between the active pane and the action row, so it shows on
            // both panes.
            footer()
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Each pane action switches the local pane first and then notifies the caller. The
                // selected flag only drives the highlight.
                VaskAttachmentAction(Icons.Filled.PhotoLibrary, R.string.gallery, selected = !showFiles) {
                    showFiles = false
                    onGallery()
                }
                VaskAttachmentAction(Icons.Filled.Folder, R.string.files, selected = showFiles) {
                    showFiles = true
                    onFiles()
                }
                // onCamera runs before the capture activity is launched. The capture itself comes
                // back later through cameraLauncher above.
                VaskAttachmentCameraAction {
                    onCamera()
                    cameraLauncher.launch(Intent(context, VaskCameraCaptureActivity::class.java))
                }
                // Location never shows as selected and does not change the pane.
                VaskAttachmentAction(Icons.Filled.LocationOn, R.string.location, selected = false, onClick = onLocation)
            }
        }
    }
}

/**
 * Recomposes [VaskAttachmentSheet] with the captured arguments through [composer] (the sheet's
 * restart lambda, [VaskAttachmentSheetLambda8]).
 */
@Suppress("UNCHECKED_CAST")
internal fun vaskAttachmentSheetLambda8(
    onDismiss: () -> Unit,
    items: List<Any?>,
    hasPermission: Boolean,
    onRequestPermission: () -> Unit,
    extra: Function2<Any?, Any?, Any?>,
    selectedKeys: List<Any?>,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onFiles: () -> Unit,
    onLocation: () -> Unit,
    onClose: () -> Unit,
    recentItems: List<Any?>,
    onToggleItem: (Any?) -> Unit,
    onAddMore: () -> Unit,
    onCameraCaptured: (PendingChatAttachment) -> Unit,
    changed: Int,
    changed1: Int,
    defaultBits: Int,
    composer: Composer?,
    force: Int,
) {
    val footer = extra as @Composable () -> Unit
    // Entries that are not RecentAttachmentItem are dropped from both lists, and the selected keys
    // are turned into strings, before anything reaches the typed sheet.
    val sheet: @Composable () -> Unit = {
        VaskAttachmentSheet(
            onDismiss = onDismiss,
            mediaItems = items.filterIsInstance<RecentAttachmentItem>(),
            hasMediaPermission = hasPermission,
            onRequestMediaPermission = onRequestPermission,
            footer = footer,
            selectedKeys = selectedKeys.map { it.toString() },
            onGallery = onGallery,
            onCamera = onCamera,
            onFiles = onFiles,
            onLocation = onLocation,
            onClose = onClose,
            documentItems = recentItems.filterIsInstance<RecentAttachmentItem>(),
            onToggleItem = onToggleItem,
            onAddMore = onAddMore,
            onCameraCaptured = onCameraCaptured,
        )
    }
    // Nothing is composed when composer is null.
    if (composer != null) (sheet as (Composer, Int) -> Unit).invoke(composer, changed or 1)
}

/**
 * Grid content of the gallery pane: the permission tile while recent media may not be read, the
 * gallery picker tile, then the recent photos and videos with their selection numbers.
 */
internal fun vaskAttachmentSheetLambda11(
    hasPermission: Boolean,
    items: List<Any?>,
    onRequestPermission: () -> Unit,
    selectedKeys: List<Any?>,
    onToggleItem: (Any?) -> Unit,
    onGalleryPicker: () -> Unit,
    scope: LazyGridScope,
) {
    // The fixed keys permission and picker keep these two tiles stable when the permission tile
    // appears or disappears ahead of the media.
    if (!hasPermission) {
        scope.item(key = "permission") { VaskAttachmentSheetVaskGalleryAttachmentPaneClosure1x1x1x2(onRequestPermission)(this) }
    }
    scope.item(key = "picker") { VaskAttachmentSheetVaskGalleryAttachmentPaneClosure1x1x1x5(onGalleryPicker)(this) }
    // Non-item entries are dropped here, so the count, keys, types and tiles all index the same
    // filtered list.
    val media = items.filterIsInstance<RecentAttachmentItem>()
    val keyOf = VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x2(
        { item -> (item as RecentAttachmentItem).selectionKey() },
        media,
    )
    val spanOf = VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x3(
        { _, _ -> GridItemSpan(1) },
        media,
    )
    val typeOf = VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x4(
        VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x1,
        media,
    )
    // Null selected keys are removed before the tile builder receives them.
    val tile = VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x5(
        media,
        selectedKeys.filterNotNull(),
        onToggleItem,
    )
    // When keyOf gives null for an index, the index itself becomes the key.
    scope.items(
        count = media.size,
        key = { index -> keyOf(index) ?: index },
        span = { index -> spanOf(this, index) },
        contentType = { index -> typeOf(index) },
    ) { index -> tile(this, index) }
}

/** Recent photos and videos in a three-column grid (see [vaskAttachmentSheetLambda11]). */
@Composable
internal fun VaskGalleryAttachmentPane(
    hasPermission: Boolean,
    items: List<RecentAttachmentItem>,
    onRequestPermission: () -> Unit,
    selectedKeys: List<String>,
    onToggleItem: (RecentAttachmentItem) -> Unit,
    onGalleryPicker: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Three fixed columns with 4 dp gaps. The content comes from VaskAttachmentSheetLambda11 with
    // the same arguments, and onToggleItem is wrapped to cast each item back to
    // RecentAttachmentItem.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = VaskAttachmentSheetLambda11(
            hasPermission,
            items,
            onRequestPermission,
            selectedKeys,
            { item -> onToggleItem(item as RecentAttachmentItem) },
            onGalleryPicker,
        ),
    )
}

/** Recent documents, one a row, with their selection numbers. */
@Composable
internal fun VaskFileAttachmentPane(
    items: List<RecentAttachmentItem>,
    selectedKeys: List<String>,
    onToggleItem: (RecentAttachmentItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val keyOf = VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x2(
        { item -> (item as RecentAttachmentItem).selectionKey() },
        items,
    )
    // Each row spans maxLineSpan, which with one fixed column is the single full-width cell.
    val spanOf = VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x3(
        { scope, _ -> GridItemSpan(scope.maxLineSpan) },
        items,
    )
    val typeOf = VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x4(
        VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x1,
        items,
    )
    val row = VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x5(items, selectedKeys, onToggleItem)
    LazyVerticalGrid(columns = GridCells.Fixed(1), modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        items(
            count = items.size,
            key = { index -> keyOf(index) ?: index },
            span = { index -> spanOf(this, index) },
            contentType = { index -> typeOf(index) },
        ) { index -> row(this, index) }
    }
}

/** A square tile with an icon, a title and a detail line; taps run [onClick]. */
@Composable
internal fun VaskAttachmentPermissionTile(titleRes: Int, detailRes: Int, onClick: () -> Unit) {
    // aspectRatio(1f) makes the tile square in its grid cell, so it lines up with the media tiles.
    Column(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(VaskColors.elevatedBackground)
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Photo, contentDescription = null, tint = VaskColors.accentBlue, modifier = Modifier.size(26.dp))
        Spacer(Modifier.height(6.dp))
        Text(stringResource(titleRes), color = VaskColors.primaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        Text(stringResource(detailRes), color = VaskColors.secondaryText, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One recent photo or video: its thumbnail, a play mark for videos and the selection number. */
@Composable
internal fun VaskRecentMediaTile(item: RecentAttachmentItem, selectionNumber: Int?, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(VaskColors.elevatedBackground)
            .clickable(onClick = onClick),
    ) {
        VaskAttachmentThumbnail(item.uri, Modifier.fillMaxSize())
        // Videos get a play mark in the lower left; every item gets the selection badge in the
        // upper right.
        if (item.isVideo) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp).size(20.dp),
            )
        }
        VaskSelectionBadge(selectionNumber, Modifier.align(Alignment.TopEnd).padding(5.dp))
    }
}

/** One recent document: an icon, its name and size, and the selection number. */
@Composable
internal fun VaskRecentDocumentTile(item: RecentAttachmentItem, selectionNumber: Int?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(VaskColors.elevatedBackground),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Description, contentDescription = null, tint = VaskColors.accentBlue)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.displayName, color = VaskColors.primaryText, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The size line appears only when sizeBytes is set, and queryRecentItems leaves it
            // null when MediaStore has no size.
            item.sizeBytes?.let { Text(it.fileSizeText(), color = VaskColors.secondaryText, fontSize = 12.sp) }
        }
        VaskSelectionBadge(selectionNumber, Modifier)
    }
}

/** The thumbnail of a content URI, loaded off the main thread; empty until it arrives. */
@Composable
internal fun VaskAttachmentThumbnail(uri: Uri, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The loader is rebuilt only when the URI changes.
    val loader = remember(uri) { VaskAttachmentSheetVaskAttachmentThumbnailClosure1x1x1(context, uri) }
    // produceState starts at null and restarts for a new URI. The load runs on Dispatchers.IO, and
    // its result, possibly null, becomes the bitmap.
    val bitmap by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { loader(this) }
    }
    // Nothing is drawn while the bitmap is null, so the caller's background shows through.
    bitmap?.let {
        Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = modifier)
    }
}

/** A live back-camera preview, bound to the screen's lifecycle and unbound when it leaves. */
@Composable
internal fun CameraXPreview(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // This is set once the provider future completes, and it is the holder passed to
    // CameraXPreviewUnbinder.
    val cameraProviderState = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Keyed on Unit, so the effect is set up once each time the preview enters the composition.
    DisposableEffect(Unit) {
        CameraXPreviewUnbinder(this, cameraProviderState)
    }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val view = PreviewView(ctx).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener({
                // Any failure while getting the provider or binding is swallowed, leaving the
                // preview blank while the icon still shows.
                runCatching {
                    val provider = future.get()
                    cameraProviderState.value = provider
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                    // unbindAll clears every use case bound on the process-wide provider before
                    // this preview is bound to the screen's lifecycle owner.
                    provider.unbindAll()
                    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
                }
            }, ContextCompat.getMainExecutor(context))
            view
        },
    )
}

/**
 * A filled accent circle with the number when selected; a translucent empty ring when the number
 * is null.
 */
@Composable
private fun VaskSelectionBadge(number: Int?, modifier: Modifier) {
    Box(
        modifier = modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (number != null) VaskColors.accentBlue else Color.Black.copy(alpha = 0.2f))
            .border(1.5.dp, Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (number != null) Text(number.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * selected only changes colours: an accent fill with a white icon, or an elevated fill with an
 * accent icon.
 */
@Composable
private fun VaskAttachmentAction(icon: ImageVector, labelRes: Int, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(if (selected) VaskColors.accentBlue else VaskColors.elevatedBackground),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = if (selected) Color.White else VaskColors.accentBlue)
        }
        Spacer(Modifier.height(4.dp))
        Text(stringResource(labelRes), color = VaskColors.secondaryText, fontSize = 12.sp)
    }
}

/** The Camera action: a live preview behind the icon once the camera may be used. */
@Composable
private fun VaskAttachmentCameraAction(onClick: () -> Unit) {
    val context = LocalContext.current
    // The permission is checked on each composition and never requested here, so the preview
    // starts on the first recomposition after the permission is granted.
    val cameraAllowed = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    Column(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(52.dp).clip(CircleShape).background(VaskColors.elevatedBackground),
            contentAlignment = Alignment.Center,
        ) {
            // The preview fills the circle under the icon, and the icon turns white to stand out
            // against it.
            if (cameraAllowed) CameraXPreview(Modifier.fillMaxSize())
            Icon(Icons.Filled.CameraAlt, contentDescription = null, tint = if (cameraAllowed) Color.White else VaskColors.accentBlue)
        }
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.camera), color = VaskColors.secondaryText, fontSize = 12.sp)
    }
}

/**
 * The newest photos and videos on the device (up to 60), newest first. Empty when they may not be
 * read or the query fails.
 */
suspend fun loadRecentMediaItems(context: Context): List<RecentAttachmentItem> = withContext(Dispatchers.IO) {
    // Photos and videos are queried together from the files collection, so a single DATE_MODIFIED
    // sort interleaves them.
    val collection = MediaStore.Files.getContentUri("external")
    val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
    )
    // The two placeholders take the image and video media-type codes, so only those rows match.
    val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
    val args = arrayOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
    )
    // Video rows get a URI in the video collection and every other row one in the images
    // collection, both from the same row id.
    queryRecentItems(context, collection, projection, selection, args, limit = 60) { id, mediaType ->
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
        } else {
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
        }
    }
}

/**
 * The newest documents the device lets the app see (up to 40): files that are neither media nor
 * audio, newest first. Empty when the query fails.
 */
suspend fun loadRecentDocumentItems(context: Context): List<RecentAttachmentItem> = withContext(Dispatchers.IO) {
    val collection = MediaStore.Files.getContentUri("external")
    val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
    )
    // MIME_TYPE IS NOT NULL excludes rows with no type, so the octet-stream fallback in
    // queryRecentItems never applies here.
    val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? AND ${MediaStore.Files.FileColumns.MIME_TYPE} IS NOT NULL"
    val args = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE.toString())
    // Document URIs are built on the same files collection that was queried.
    queryRecentItems(context, collection, projection, selection, args, limit = 40) { id, _ ->
        ContentUris.withAppendedId(collection, id)
    }
}

/**
 * Runs one MediaStore query sorted by DATE_MODIFIED descending and maps at most limit rows into
 * items. Any exception, such as a missing column from getColumnIndexOrThrow or a refused read,
 * yields an empty list, and so does a null cursor.
 */
private fun queryRecentItems(
    context: Context,
    collection: Uri,
    projection: Array<String>,
    selection: String,
    args: Array<String>,
    limit: Int,
    uriFor: (Long, Int) -> Uri,
): List<RecentAttachmentItem> = runCatching {
    val items = mutableListOf<RecentAttachmentItem>()
    context.contentResolver.query(
        collection,
        projection,
        selection,
        args,
        "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC",
    )?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
        val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
        val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
        val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
        val typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
        // The limit is checked after moveToNext. With limit 60, the loop adds 60 rows, advances
        // the cursor once more and then stops.
        while (cursor.moveToNext() && items.size < limit) {
            val id = cursor.getLong(idCol)
            val mediaType = cursor.getInt(typeCol)
            // Null columns fall back: the MIME type to application/octet-stream, the name to
            // attachment and the size to null.
            val mime = cursor.getString(mimeCol) ?: "application/octet-stream"
            // An item counts as video by its media type or by a video/ MIME type, so any row with
            // a video MIME type is marked as video as well.
            items += RecentAttachmentItem(
                uri = uriFor(id, mediaType),
                displayName = cursor.getString(nameCol) ?: "attachment",
                contentType = mime,
                sizeBytes = if (cursor.isNull(sizeCol)) null else cursor.getLong(sizeCol),
                isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO || mime.startsWith("video/"),
            )
        }
    }
    items.toList()
}.getOrDefault(emptyList())
