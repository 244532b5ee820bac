package ru.zenrovia.clouddrive.ui.navigation

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.screens.EnrollScreen
import ru.zenrovia.clouddrive.ui.theme.ThemeMode

/**
 * Корневой decider + NavHost.
 *
 * Root-composable, решающий «EnrollScreen или мэйн-таб NavHost».
 * Этот файл — именно decider/chrome (BottomNav и обработка
 * share-import/updates); экраны подключаются через `*Route()`.
 */
@Composable
fun CloudDriveNavHost(
    securePrefs: SecurePrefs,
    initialOpenUpdates: Boolean = false,
    /** Открыть экран профиля при старте. */
    initialOpenProfile: Boolean = false,
    /** Предзаполнение формы регистрации. */
    enrollPrefill: String? = null,
    onEnrollCancel: () -> Unit = {},
    /** URI, пришедшие из внешнего шаринга. */
    pendingShareUris: List<Uri> = emptyList(),
    onPendingShareConsumed: () -> Unit = {},
    /** Смена темы. */
    onThemeModeChange: (ThemeMode) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // isEnrolled is read only on first composition. Later changes arrive only through onEnrolled
    // and the settings screen, which gets the state itself.
    val enrolledState = remember { mutableStateOf(securePrefs.isEnrolled) }
    var enrolled by enrolledState
    // Локальная копия URI из шаринга: удерживается, пока пользователь не попадёт
    // на share_import. Внешний источник очищается через onPendingShareConsumed().
    val heldShareState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var heldShareUris by heldShareState

    // Copy the URIs into local state before consuming them. The caller clears its list after
    // onPendingShareConsumed(), and that clear must not drop the URIs before share_import is
    // reached. The empty list that comes back re-runs this effect, but it leaves the held copy
    // alone.
    LaunchedEffect(pendingShareUris) {
        if (pendingShareUris.isNotEmpty()) {
            heldShareUris = pendingShareUris
            onPendingShareConsumed()
        }
    }

    if (!enrolled) {
        EnrollScreen(
            securePrefs = securePrefs,
            pendingEnrollUri = enrollPrefill,
            onPendingEnrollConsumed = onEnrollCancel,
            onEnrolled = { enrolled = true },
        )
        // Returning before rememberNavController means the controller exists only while enrolled.
        // If settings sets enrolled to false, the controller and its back stack are dropped, and
        // re-enrolling starts again at Files.
        return
    }

    val nav = rememberNavController()
    val backEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backEntry?.destination?.route
    // BottomBar — только для тэб-маршрутов MainTab. Вторичные экраны (profile, trash,
    // share_import, …) — без нижней навигации.
    val tabRoutes = MainTab.entries.map { it.route }.toSet()
    // A null route before the first entry hides the bar.
    val showBottomBar = currentRoute in tabRoutes

    // Открытие экрана по флагам запуска. Запускаем один раз на значения ключей,
    // не при каждой рекомпозиции.
    LaunchedEffect(initialOpenUpdates, initialOpenProfile) {
        // If both flags are true, settings wins and profile is not opened.
        if (initialOpenUpdates) nav.navigateToSecondary("settings")
        else if (initialOpenProfile) nav.navigateToSecondary("profile")
    }

    // Share-import: если есть удержанные URI и пользователь уже в мэйн-nav
    // (не на share_import уже) — переходим.
    LaunchedEffect(heldShareUris, enrolled) {
        // currentRoute is not a key here, so this reads the route from the composition that
        // launched the effect. launchSingleTop in navigateToSecondary also keeps a second
        // share_import from stacking on top of one already shown.
        if (enrolled && heldShareUris.isNotEmpty() && currentRoute != "share_import") {
            nav.navigateToSecondary("share_import")
        }
    }

    Scaffold(
        modifier = modifier,
        bottomBar = {
            if (showBottomBar) {
                NavigationBar { with(MainTabBarContent(currentRoute, nav)) { invoke() } }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = nav,
            startDestination = MainTab.Files.route,
            modifier = Modifier.padding(innerPadding),
        ) {
            composable(MainTab.Photos.route) { ComingSoonDestinations.photos(this, it) }
            composable(MainTab.Feed.route) { ComingSoonDestinations.feed(this, it) }
            composable(MainTab.Files.route) { FilesRoute(securePrefs, nav)(this, it) }
            composable(MainTab.Favorites.route) { FavoritesRoute(securePrefs)(this, it) }
            composable(MainTab.More.route) { with(MoreDestination(nav)) { Content(it) } }
            composable("profile") { with(ProfileDestination(securePrefs, nav)) { Content(it) } }
            composable("profile_storage") { with(ProfileStorageDestination(securePrefs, nav)) { Content(it) } }
            composable("settings") {
                with(SettingsDestination(securePrefs, onThemeModeChange, nav, enrolledState)) { Content(it) }
            }
            composable("auto_sync") { with(AutoSyncDestination(securePrefs, nav)) { Content(it) } }
            composable("trash") { with(TrashDestination(securePrefs, nav)) { Content(it) } }
            composable("shared") { with(SharedLinksDestination(securePrefs, nav)) { invoke(it) } }
            composable("notifications") { NotificationsRoute(securePrefs, nav)(this, it) }
            composable("about") { AboutRoute(securePrefs, nav)(this, it) }
            composable("offline") { OfflineRoute(nav)(this, it) }
            composable("uploads") { UploadsHubRoute(nav)(this, it) }
            composable("share_import") { ShareImportRoute(securePrefs, nav, heldShareState)(this, it) }
        }
    }
}

// region Инфраструктура navigateTo*

/** Перейти на main-тэб: popUpTo стартового маршрута с сохранением состояния, singleTop+restore. */
private inline fun NavHostController.navigateToMain(route: String) {
    navigate(route) {
        // Popping to the start destination with saveState keeps one tab stack at a time.
        // restoreState brings it back when that tab is chosen again.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Перейти на вторичный экран: singleTop, БЕЗ reset-а таб-стека. */
private inline fun NavHostController.navigateToSecondary(route: String) {
    // Without popUpTo, the screen stacks on the current tab, so Back returns to it.
    navigate(route) { launchSingleTop = true }
}

// endregion

/** Переход на main-тэб (см. navigateToMain). */
internal fun goMain(nav: NavHostController, route: String) = nav.navigateToMain(route)

/** Переход на вторичный экран поверх текущего тэба (см. navigateToSecondary). */
internal fun goSecondary(nav: NavHostController, route: String) = nav.navigateToSecondary(route)
