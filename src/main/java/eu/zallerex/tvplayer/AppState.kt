/*
 * Holds process-wide Compose snapshot state for navigation, the user connection, startup checks,
 * theme, EPG update progress and the Mediathek list and filter screens. Composables read the
 * mutableStateOf fields and recompose when the methods here change them. The Mediathek methods
 * keep three per-mode groups (start, search, filter) in step with mediathekListUiState, the
 * combined state the list screen shows. A list load usually runs markMediathekListLoading, then a
 * set...Page method or markMediathekListLoadFailed; a saved list comes back through
 * prepareMediathekListRestore, then restoreMediathekListState. EPG updates are counted, so each
 * markEpgUpdateStarted is meant to be matched by one markEpgDataAvailable or markEpgUpdateFailed.
 */
package eu.zallerex.tvplayer

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import eu.zallerex.tvplayer.ui.theme.AppThemeMode

/**
 * A Kotlin object is a single instance, so every screen shares these fields for the life of the
 * process.
 */
object AppState {
    /**
     * Start pages report a next page when they hold more items than this, so 50 items give true
     * and 49 give false.
     */
    private const val MEDIATHEK_PAGE_NEXT_THRESHOLD = 49

    /**
     * A plain var rather than Compose state, so changing it triggers no recomposition; goHome sets
     * it to true.
     */
    var splashWasShown = false
    /**
     * One-shot flag: markExternalFileManagerLaunch sets it, and cancelExternalFileManagerLaunch or
     * consumeExternalFileManagerLaunch clears it.
     */
    private var preserveScreenForExternalFileManagerLaunch = false
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the action at once when already on the main thread; otherwise it is queued and runs
     * after the caller has returned.
     */
    private fun publishOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    val currentScreen = mutableStateOf(Screen.HOME)
    /**
     * A counter whose value means nothing by itself; observers react to each increment as one
     * refresh request.
     */
    val homeRefreshRequest = mutableStateOf(0)
    val userState = mutableStateOf(UserState())
    val startupCheckResult = mutableStateOf(StartupCheckResult())
    val mediathekStartItems = mutableStateOf<List<MediathekItem>>(emptyList())
    val mediathekStartPage = mutableStateOf(1)
    val mediathekStartHasNextPage = mutableStateOf(false)
    val mediathekSearchItems = mutableStateOf<List<MediathekItem>>(emptyList())
    val mediathekSearchValue = mutableStateOf("")
    val mediathekSearchPage = mutableStateOf(1)
    val mediathekSearchHasNextPage = mutableStateOf(false)
    val mediathekFilteredItems = mutableStateOf<List<MediathekItem>>(emptyList())
    val mediathekFilterValue = mutableStateOf("")
    val mediathekFilterOrderBy = mutableStateOf("")
    val mediathekFilterOrderArt = mutableStateOf("")
    val mediathekFilteredPage = mutableStateOf(1)
    val mediathekFilteredHasNextPage = mutableStateOf(false)
    /**
     * The state the list screen renders; its mode says which per-mode group, if any, it mirrors.
     */
    val mediathekListUiState = mutableStateOf(MediathekListUiState())
    val mediathekFilterUiState = mutableStateOf(MediathekFilterUiState())
    val mediathekArticleArgs = mutableStateOf<MediathekArticleArgs?>(null)
    val themeMode = mutableStateOf(AppThemeMode.DARK)
    /**
     * Incremented on every real theme change so observers can move focus back to a valid element.
     */
    val globalFocusRestoreRequest = mutableStateOf(0)
    val epgDataStatus = mutableStateOf(EpgDataStatus.NOT_AVAILABLE)
    val epgUpdateProgress = mutableStateOf(EpgUpdateProgress())

    // Number of EPG updates that are still running
    val activeEpgProcessCount = mutableStateOf(0)
    val hasAvailableEpgData = mutableStateOf(false)

    /**
     * The counter is bumped even when HOME is already showing, so observers refresh anyway.
     */
    fun goHome() {
        splashWasShown = true
        homeRefreshRequest.value = homeRefreshRequest.value + 1
        currentScreen.value = Screen.HOME
    }

    fun navigate(screen: Screen) {
        currentScreen.value = screen
    }

    fun markExternalFileManagerLaunch() {
        preserveScreenForExternalFileManagerLaunch = true
    }

    fun cancelExternalFileManagerLaunch() {
        preserveScreenForExternalFileManagerLaunch = false
    }

    /**
     * Read-and-clear: returns true only once for each markExternalFileManagerLaunch, and false on
     * every later call.
     */
    fun consumeExternalFileManagerLaunch(): Boolean {
        val result = preserveScreenForExternalFileManagerLaunch
        preserveScreenForExternalFileManagerLaunch = false
        return result
    }

    /**
     * Always page 1, with hasNextPage derived from the item count against
     * MEDIATHEK_PAGE_NEXT_THRESHOLD.
     */
    fun setMediathekStartItems(items: List<MediathekItem>) {
        setMediathekStartPage(
            items = items,
            page = 1,
            hasNextPage = items.size > MEDIATHEK_PAGE_NEXT_THRESHOLD
        )
    }

    fun setMediathekStartPage(
        items: List<MediathekItem>,
        page: Int,
        hasNextPage: Boolean
    ) {
        // A page of 0 or below becomes 1; the same clamp is used in the search and filter setters.
        val safePage = page.coerceAtLeast(1)
        mediathekStartItems.value = items
        mediathekStartPage.value = safePage
        mediathekStartHasNextPage.value = hasNextPage
        // Opening the start list drops any applied filter, but the search group is left as it was.
        mediathekFilterValue.value = ""
        mediathekFilterOrderBy.value = ""
        mediathekFilterOrderArt.value = ""
        mediathekFilteredItems.value = emptyList()
        mediathekFilteredPage.value = 1
        mediathekFilteredHasNextPage.value = false
        mediathekListUiState.value = MediathekListUiState(
            mode = MediathekListMode.START,
            items = items,
            page = safePage,
            hasNextPage = hasNextPage,
            searchValue = "",
            filterValue = "",
            isLoading = false,
            loadFailed = false
        )
    }

    /**
     * Also clears the filter group, so search and filter are never both applied after this call.
     */
    fun setMediathekSearchPage(
        value: String,
        items: List<MediathekItem>,
        page: Int,
        hasNextPage: Boolean
    ) {
        // The stored query is trimmed, so "  news " is kept as "news" in both the search group and
        // the combined state.
        val trimmedValue = value.trim()
        val safePage = page.coerceAtLeast(1)
        mediathekSearchValue.value = trimmedValue
        mediathekSearchItems.value = items
        mediathekSearchPage.value = safePage
        mediathekSearchHasNextPage.value = hasNextPage
        mediathekFilterValue.value = ""
        mediathekFilterOrderBy.value = ""
        mediathekFilterOrderArt.value = ""
        mediathekFilteredItems.value = emptyList()
        mediathekFilteredPage.value = 1
        mediathekFilteredHasNextPage.value = false
        mediathekListUiState.value = MediathekListUiState(
            mode = MediathekListMode.SEARCH,
            items = items,
            page = safePage,
            hasNextPage = hasNextPage,
            searchValue = trimmedValue,
            filterValue = "",
            isLoading = false,
            loadFailed = false
        )
    }

    /**
     * Only the combined state changes; the start, search and filter groups keep their values, so a
     * later clear falls back to the stored start list.
     */
    fun setMediathekRecentItems(items: List<MediathekItem>) {
        mediathekListUiState.value = MediathekListUiState(
            mode = MediathekListMode.RECENT,
            items = items,
            page = 1,
            hasNextPage = false,
            searchValue = "",
            filterValue = "",
            orderBy = "",
            orderArt = "",
            isLoading = false,
            loadFailed = false
        )
    }

    fun setMediathekFavoriteItems(items: List<MediathekItem>) {
        mediathekListUiState.value = MediathekListUiState(
            mode = MediathekListMode.FAVORITES,
            items = items,
            page = 1,
            hasNextPage = false,
            searchValue = "",
            filterValue = "",
            orderBy = "",
            orderArt = "",
            isLoading = false,
            loadFailed = false
        )
    }

    /**
     * Clears the search group, the reverse of setMediathekSearchPage, so the two stay mutually
     * exclusive.
     */
    fun setMediathekFilteredPage(
        value: String,
        items: List<MediathekItem>,
        page: Int,
        hasNextPage: Boolean,
        orderBy: String = "",
        orderArt: String = ""
    ) {
        val trimmedValue = value.trim()
        val trimmedOrderBy = orderBy.trim()
        val trimmedOrderArt = orderArt.trim()
        val safePage = page.coerceAtLeast(1)

        mediathekFilterValue.value = trimmedValue
        mediathekFilterOrderBy.value = trimmedOrderBy
        mediathekFilterOrderArt.value = trimmedOrderArt
        mediathekFilteredItems.value = items
        mediathekFilteredPage.value = safePage
        mediathekFilteredHasNextPage.value = hasNextPage
        mediathekSearchValue.value = ""
        mediathekSearchItems.value = emptyList()
        mediathekSearchPage.value = 1
        mediathekSearchHasNextPage.value = false
        mediathekListUiState.value = MediathekListUiState(
            mode = MediathekListMode.FILTER,
            items = items,
            page = safePage,
            hasNextPage = hasNextPage,
            searchValue = "",
            filterValue = trimmedValue,
            orderBy = trimmedOrderBy,
            orderArt = trimmedOrderArt,
            isLoading = false,
            loadFailed = false
        )
    }

    /**
     * copy keeps the previous items, page and hasNextPage, so the old list stays visible while
     * loading; the per-mode groups are not touched.
     */
    fun markMediathekListLoading(
        mode: MediathekListMode,
        searchValue: String = "",
        filterValue: String = "",
        orderBy: String = "",
        orderArt: String = ""
    ) {
        mediathekListUiState.value = mediathekListUiState.value.copy(
            mode = mode,
            searchValue = searchValue.trim(),
            filterValue = filterValue.trim(),
            orderBy = orderBy.trim(),
            orderArt = orderArt.trim(),
            isLoading = true,
            loadFailed = false
        )
    }

    /**
     * Mode, items and query stay as they were, so the screen can show the failure next to the last
     * list.
     */
    fun markMediathekListLoadFailed() {
        mediathekListUiState.value = mediathekListUiState.value.copy(
            isLoading = false,
            loadFailed = true
        )
    }

    /**
     * Empties the items and marks loading while copying page, hasNextPage and query into the
     * matching group, so a reload can fetch the same page and query; the page is not clamped here.
     */
    fun prepareMediathekListRestore(savedState: MediathekListUiState) {
        val preparedState = savedState.copy(
            items = emptyList(),
            isLoading = true,
            loadFailed = false
        )
        // The when covers every mode; RECENT and FAVORITES have no per-mode group, so only the
        // combined state is set for them.
        when (preparedState.mode) {
            MediathekListMode.START -> {
                mediathekStartItems.value = emptyList()
                mediathekStartPage.value = preparedState.page
                mediathekStartHasNextPage.value = preparedState.hasNextPage
            }

            MediathekListMode.SEARCH -> {
                // The query is trimmed here, whereas restoreMediathekListState stores it exactly
                // as saved.
                mediathekSearchValue.value = preparedState.searchValue.trim()
                mediathekSearchItems.value = emptyList()
                mediathekSearchPage.value = preparedState.page
                mediathekSearchHasNextPage.value = preparedState.hasNextPage
            }

            MediathekListMode.FILTER -> {
                mediathekFilterValue.value = preparedState.filterValue.trim()
                mediathekFilterOrderBy.value = preparedState.orderBy.trim()
                mediathekFilterOrderArt.value = preparedState.orderArt.trim()
                mediathekFilteredItems.value = emptyList()
                mediathekFilteredPage.value = preparedState.page
                mediathekFilteredHasNextPage.value = preparedState.hasNextPage
            }

            MediathekListMode.RECENT,
            MediathekListMode.FAVORITES -> Unit
        }
        mediathekListUiState.value = preparedState
    }

    /**
     * Writes the saved items back into the matching group; isLoading and loadFailed are always
     * false afterwards, whatever the saved state held.
     */
    fun restoreMediathekListState(state: MediathekListUiState) {
        val preparedState = state.copy(
            isLoading = false,
            loadFailed = false
        )
        when (preparedState.mode) {
            MediathekListMode.START -> {
                mediathekStartItems.value = preparedState.items
                mediathekStartPage.value = preparedState.page
                mediathekStartHasNextPage.value = preparedState.hasNextPage
            }

            MediathekListMode.SEARCH -> {
                mediathekSearchItems.value = preparedState.items
                mediathekSearchValue.value = preparedState.searchValue
                mediathekSearchPage.value = preparedState.page
                mediathekSearchHasNextPage.value = preparedState.hasNextPage
            }

            MediathekListMode.FILTER -> {
                mediathekFilteredItems.value = preparedState.items
                mediathekFilterValue.value = preparedState.filterValue
                mediathekFilterOrderBy.value = preparedState.orderBy
                mediathekFilterOrderArt.value = preparedState.orderArt
                mediathekFilteredPage.value = preparedState.page
                mediathekFilteredHasNextPage.value = preparedState.hasNextPage
            }

            MediathekListMode.RECENT,
            MediathekListMode.FAVORITES -> Unit
        }
        mediathekListUiState.value = preparedState
    }

    /**
     * Falls back to a START view built from the stored start group; the filter group is not
     * touched.
     */
    fun clearMediathekSearchState() {
        mediathekSearchValue.value = ""
        mediathekSearchItems.value = emptyList()
        mediathekSearchPage.value = 1
        mediathekSearchHasNextPage.value = false
        mediathekListUiState.value = MediathekListUiState(
            mode = MediathekListMode.START,
            items = mediathekStartItems.value,
            page = mediathekStartPage.value,
            hasNextPage = mediathekStartHasNextPage.value,
            searchValue = "",
            filterValue = "",
            isLoading = false,
            loadFailed = false
        )
    }

    /**
     * Like clearMediathekSearchState, but clears the filter group and leaves the search group
     * intact.
     */
    fun clearMediathekAppliedFilterState() {
        mediathekFilterValue.value = ""
        mediathekFilterOrderBy.value = ""
        mediathekFilterOrderArt.value = ""
        mediathekFilteredItems.value = emptyList()
        mediathekFilteredPage.value = 1
        mediathekFilteredHasNextPage.value = false
        mediathekListUiState.value = MediathekListUiState(
            mode = MediathekListMode.START,
            items = mediathekStartItems.value,
            page = mediathekStartPage.value,
            hasNextPage = mediathekStartHasNextPage.value,
            searchValue = "",
            filterValue = "",
            isLoading = false,
            loadFailed = false
        )
    }

    /**
     * Only the two flags change, so any previously loaded filter data stays visible while loading.
     */
    fun markMediathekFilterLoading() {
        mediathekFilterUiState.value = mediathekFilterUiState.value.copy(
            isLoading = true,
            loadFailed = false
        )
    }

    /**
     * A fresh state replaces the old one, which clears any earlier failure flag.
     */
    fun setMediathekFilterData(data: MediathekFilterData) {
        mediathekFilterUiState.value = MediathekFilterUiState(
            data = data,
            isLoading = false,
            loadFailed = false
        )
    }

    fun markMediathekFilterLoadFailed() {
        mediathekFilterUiState.value = mediathekFilterUiState.value.copy(
            isLoading = false,
            loadFailed = true
        )
    }

    fun clearMediathekFilterState() {
        mediathekFilterUiState.value = MediathekFilterUiState()
    }

    /**
     * Resets every per-mode group and the combined state to defaults, so START, SEARCH and FILTER
     * all begin again at page 1 with no items.
     */
    fun clearMediathekListState() {
        mediathekStartItems.value = emptyList()
        mediathekStartPage.value = 1
        mediathekStartHasNextPage.value = false
        mediathekSearchItems.value = emptyList()
        mediathekSearchValue.value = ""
        mediathekSearchPage.value = 1
        mediathekSearchHasNextPage.value = false
        mediathekFilterValue.value = ""
        mediathekFilterOrderBy.value = ""
        mediathekFilterOrderArt.value = ""
        mediathekFilteredItems.value = emptyList()
        mediathekFilteredPage.value = 1
        mediathekFilteredHasNextPage.value = false
        mediathekListUiState.value = MediathekListUiState()
    }

    /**
     * Delegates to clearMediathekListState, so it clears the search and filter groups as well, not
     * only the start items.
     */
    fun clearMediathekStartItems() {
        clearMediathekListState()
    }

    /**
     * The args stay set after leaving the article screen until clearMediathekArticleArgs drops
     * them.
     */
    fun openMediathekArticle(id: Int, section: Int) {
        mediathekArticleArgs.value = MediathekArticleArgs(
            id = id,
            section = section
        )
        currentScreen.value = Screen.MEDIATHEK_ARTICLE
    }

    fun clearMediathekArticleArgs() {
        mediathekArticleArgs.value = null
    }

    /**
     * The early return means choosing the current mode again does not bump
     * globalFocusRestoreRequest.
     */
    fun setThemeMode(mode: AppThemeMode) {
        if (themeMode.value == mode) return
        themeMode.value = mode
        globalFocusRestoreRequest.value = globalFocusRestoreRequest.value + 1
    }

    /**
     * Pure function returning the other of the two modes without changing state; the when lists
     * both values.
     */
    fun nextThemeMode(): AppThemeMode {
        return when (themeMode.value) {
            AppThemeMode.LIGHT -> AppThemeMode.DARK
            AppThemeMode.DARK -> AppThemeMode.LIGHT
        }
    }

    fun toggleThemeMode() {
        setThemeMode(nextThemeMode())
    }

    /**
     * Progress restarts at PREPARING 0 even when another update is already running;
     * hasAvailableEpgData can only turn true here, never false.
     */
    fun markEpgUpdateStarted(existingDataAvailable: Boolean) {
        activeEpgProcessCount.value += 1
        hasAvailableEpgData.value = hasAvailableEpgData.value || existingDataAvailable
        epgUpdateProgress.value = EpgUpdateProgress(stage = EpgUpdateStage.PREPARING, percent = 0)
        epgDataStatus.value = EpgDataStatus.UPDATING
    }


    /**
     * Inputs are clamped, so a percent of 150 becomes 100, -5 becomes 0, and a source index or
     * count of 0 becomes 1.
     */
    fun updateEpgProgress(
        stage: EpgUpdateStage,
        percent: Int,
        sourceIndex: Int = 1,
        sourceCount: Int = 1
    ) {
        val progress = EpgUpdateProgress(
            stage = stage,
            percent = percent.coerceIn(0, 100),
            sourceIndex = sourceIndex.coerceAtLeast(1),
            sourceCount = sourceCount.coerceAtLeast(1)
        )
        // A call from a worker thread posts the write, so it lands later on the UI thread, and
        // posted values apply in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            epgUpdateProgress.value = progress
        } else {
            mainHandler.post {
                epgUpdateProgress.value = progress
            }
        }
    }

    fun markEpgDataAvailable() {
        // The decrement stops at 0, so an unmatched call cannot make the count negative. With two
        // updates running, the first success leaves 1 and status UPDATING; the second leaves 0 and
        // status AVAILABLE.
        activeEpgProcessCount.value = (activeEpgProcessCount.value - 1).coerceAtLeast(0)
        hasAvailableEpgData.value = true
        epgDataStatus.value = if (activeEpgProcessCount.value > 0) {
            EpgDataStatus.UPDATING
        } else {
            EpgDataStatus.AVAILABLE
        }
    }

    /**
     * Only the last running update settles the status; if the last one fails after an earlier
     * success, the status is UPDATE_FAILED while hasAvailableEpgData stays true.
     */
    fun markEpgUpdateFailed(existingDataAvailable: Boolean) {
        activeEpgProcessCount.value = (activeEpgProcessCount.value - 1).coerceAtLeast(0)
        hasAvailableEpgData.value = hasAvailableEpgData.value || existingDataAvailable
        epgDataStatus.value = if (activeEpgProcessCount.value > 0) {
            EpgDataStatus.UPDATING
        } else {
            EpgDataStatus.UPDATE_FAILED
        }
    }

    /**
     * Running updates keep the status at UPDATING and their availability flag; data counts as gone
     * only when nothing is running.
     */
    fun resetEpgDataStatus() {
        if (activeEpgProcessCount.value > 0) {
            epgDataStatus.value = EpgDataStatus.UPDATING
        } else {
            hasAvailableEpgData.value = false
            epgDataStatus.value = EpgDataStatus.NOT_AVAILABLE
        }
    }

    /**
     * Every field is trimmed before it is stored.
     */
    fun setUserConnected(
        email: String,
        devName: String = "",
        devKdnr: String = "",
        payUntil: String = ""
    ) {
        val trimmedEmail = email.trim()
        // An email that is empty or only whitespace, such as "   ", is treated as a disconnect and
        // clears the user and the related state.
        if (trimmedEmail.isBlank()) {
            disconnectUser()
            return
        }

        userState.value = UserState(
            isConnected = true,
            email = trimmedEmail,
            devName = devName.trim(),
            devKdnr = devKdnr.trim(),
            payUntil = payUntil.trim()
        )
    }

    fun setStartupCheckResult(result: StartupCheckResult) {
        startupCheckResult.value = result
    }

    /**
     * One copy turns all IPTV flags on together and leaves the Mediathek flags as they were.
     */
    fun markIptvDataAvailable() {
        startupCheckResult.value = startupCheckResult.value.copy(
            isChecked = true,
            hasIptvKey = true,
            hasIptvLiveUrl = true,
            hasIptvArchivUrl = true,
            hasIptvChannelList = true,
            iptvChecked = true,
            hasIptvEpgUrl = true
        )
    }

    /**
     * The IPTV flags are kept; only isChecked and the three Mediathek flags change.
     */
    fun markMediathekDataAvailable() {
        startupCheckResult.value = startupCheckResult.value.copy(
            isChecked = true,
            mediathekEnabled = true,
            mediathekChecked = true,
            hasMediathekList = true
        )
    }

    /**
     * Besides switching the flags off, it drops all list, article and filter state so no Mediathek
     * content survives.
     */
    fun markMediathekDisabled() {
        startupCheckResult.value = startupCheckResult.value.copy(
            isChecked = true,
            mediathekEnabled = false,
            mediathekChecked = false,
            hasMediathekList = false
        )
        clearMediathekStartItems()
        clearMediathekArticleArgs()
        clearMediathekFilterState()
    }

    /**
     * The user is cleared and EPG availability is reset unless an update is still running;
     * startupCheckResult and currentScreen are not changed.
     */
    fun disconnectUser() {
        userState.value = UserState(
            isConnected = false,
            email = "",
            devName = "",
            devKdnr = "",
            payUntil = ""
        )
        resetEpgDataStatus()
        clearMediathekStartItems()
        clearMediathekArticleArgs()
        clearMediathekFilterState()
    }

    fun resetStartupCheckResult() {
        // Only isChecked stays true; every other check flag returns to its default. Filter
        // state is kept, unlike in disconnectUser.
        startupCheckResult.value = StartupCheckResult(isChecked = true)
        // This clears every list group, including the applied filter and search values, through
        // clearMediathekListState.
        clearMediathekStartItems()
        clearMediathekArticleArgs()
    }
}
