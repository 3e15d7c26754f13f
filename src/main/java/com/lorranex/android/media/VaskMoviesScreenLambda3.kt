/*
 * Holds the header's inputs and replays them into vaskMoviesScreenHeader each time it is invoked
 * with a Composer and an Int. It keeps the callable in the two-argument form that takes those.
 */
package com.lorranex.android.media

import android.os.Handler
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository

class VaskMoviesScreenLambda3(private val file: VaskYandexDiskFile, private val isLoading: Boolean, private val onBack: () -> Unit, private val progressMap: Map<*, *>, private val onConfirm: (Any?, Any?, Any?) -> Unit, private val mainHandler: Handler, private val repository: VaskYandexDiskRepository, private val diskKey: String, private val onSelect: (Any?) -> Unit, private val localFiles: Map<*, *>, private val thumbnails: Map<*, *>, private val errorText: String?, private val title: String, private val modifier: Modifier, private val changed: Int, private val changed1: Int, private val default: Int) : Function2<Composer?, Int, Unit> {
    public override operator fun invoke(composer: Composer?, i: Int) {
        // The three captured Ints changed, changed1 and default go ahead of the per-call composer
        // and i. Reordering the constructor parameters would shift which value lands in each slot.
        vaskMoviesScreenHeader(file, isLoading, onBack, progressMap, onConfirm, mainHandler, repository, diskKey, onSelect, localFiles, thumbnails, errorText, title, modifier, changed, changed1, default, composer, i);
    }
}
