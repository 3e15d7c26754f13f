/*
 * Provides the three screen frames: pushed screens with a back header over a scrolling column or a
 * lazy list, and tab root screens with a large title. Each frame fills the screen with the app
 * background and keeps the header fixed while only the body scrolls. Int titles are string
 * resources resolved inside.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

/** Header of a pushed screen: a back button, the title in one line, and the screen's actions. */
@Composable
private fun VaskDetailHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // 16dp side padding lines the header up with the body's 16dp content inset.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button's description comes from R.string.back.
        VaskCircleButton(Icons.AutoMirrored.Filled.ArrowBack, R.string.back, onBack)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the title all the width left by the button and actions, so a long title
        // ellipsizes rather than pushing the actions off.
        Text(
            title,
            color = VaskColors.primaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Actions sit 8dp apart at the right end; the empty default leaves only the title.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), content = actions)
    }
}

/** A pushed screen: the header with back button, title and actions over a scrolling column. */
@Composable
fun VaskDetailScreen(
    titleRes: Int,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(VaskColors.background)) {
        VaskDetailHeader(stringResource(titleRes), onBack, actions)
        // Padding is applied after verticalScroll, so it belongs to the scrolled content and the
        // 24dp bottom gap appears after the last item. Because this body scrolls with unbounded
        // height, content must not hold a vertical lazy list; VaskListDetailScreen exists for
        // that.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A pushed screen whose body is a lazy list, for long lists; the title is a string resource. */
@Composable
fun VaskListDetailScreen(
    titleRes: Int,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit,
) = VaskListDetailScreen(stringResource(titleRes), onBack, actions, content)

/** A pushed screen whose body is a lazy list, for long lists; the title is given as text. */
@Composable
fun VaskListDetailScreen(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // Same frame as VaskDetailScreen, but content is a LazyListScope builder rather than a
    // composable, so items compose only when visible.
    Column(Modifier.fillMaxSize().background(VaskColors.background)) {
        VaskDetailHeader(title, onBack, actions)
        // The lazy list fills the space below the header; items get no side padding from the
        // frame, only a 24dp bottom content padding.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            content = content,
        )
    }
}

/**
 * A tab's root screen: a large title with the tab's actions, over a scrolling column that leaves
 * room at the bottom for the floating tab bar.
 */
@Composable
fun VaskRootScreen(
    title: Int,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(VaskColors.background)) {
        // Start padding of 20dp against 16dp at the end sets the large title slightly in from the
        // body's 16dp inset.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f leaves the actions at the right end; the title is not limited to one line.
            Text(
                stringResource(title),
                color = VaskColors.primaryText,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), content = actions)
        }
        // Only the body scrolls while the title row stays put; the 12dp spacing also applies
        // before the trailing spacer, since it is a child too.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
            // Room for the floating tab bar drawn over the bottom of the root screens.
            Spacer(Modifier.height(112.dp))
        }
    }
}
