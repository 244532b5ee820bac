/*
 * Draws the top bar of the share-import screen, whose title prompts saving to the drive. The
 * caller owns all three state holders. The bar reads crumbs and uploading, and it writes crumbs
 * and createFolderOpen, so any composable reading those holders sees the change. The fixed title
 * and button contents come from one singleton object.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.R

/**
 * Crumbs act as a stack of folder levels. With [root, A, B], back leaves [root, A]; with [root],
 * it calls onCancel. An empty list also takes the cancel branch, because its size is not above
 * one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShareImportScreenAppBar(onCancel: () -> Unit, crumbs: MutableState<List<ImportCrumb>>, uploading: MutableState<Boolean>, createFolderOpen: MutableState<Boolean>) {
    // The bar uses the theme background at 95% opacity rather than fully opaque.
    val colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.95f))
    // The create-folder button only sets the dialog flag. It is disabled while uploading is true.
    CenterAlignedTopAppBar(title = LambdaSingletons.title, navigationIcon = {
        // Back steps up one folder level; at the root it cancels the import
        TextButton(onClick = { if (crumbs.value.size > 1) { crumbs.value = crumbs.value.dropLast(1) } else { onCancel() } }, content = LambdaSingletons.backIcon)
    }, actions = {
        IconButton(onClick = { createFolderOpen.value = true }, enabled = !uploading.value, content = LambdaSingletons.createFolderIcon)
    }, colors = colors)
}

/** Заголовок и иконки верхней панели импорта. */
internal object LambdaSingletons {
    /**
     * Each lambda is built once when the object is initialized, so every recomposition passes the
     * same instances.
     */
    val title: @Composable () -> Unit = {
        Text("Сохранить на Диск", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
    /**
     * The RowScope receiver matches TextButton's content slot, which places the arrow and label
     * side by side with a 4 dp gap.
     */
    val backIcon: @Composable RowScope.() -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_arrow_back_24), contentDescription = "Назад")
        Text("Назад", Modifier.padding(start = 4.dp))
    }
    /**
     * This lambda has no receiver, because IconButton's content slot is a plain composable lambda.
     */
    val createFolderIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.CreateNewFolder, contentDescription = "Новая папка")
    }
}
