/*
 * Renders the Mediathek list held in AppState and turns button, D-pad and dialog actions into page
 * loads. MediathekScreen keeps the remembered UI state and passes callbacks down to the top bar,
 * filter bar, card grid and categories dialog. Those callbacks call the request functions, which
 * update AppState.mediathekListUiState, and the recomposition that follows drives the focus
 * effects. focusFirstAfterLoad is set before a load and consumed once that load ends, while each
 * increment of focusReturnRequest starts focus restoration for returnFocusItemId. Favourites,
 * recently watched and the start list reload through refresh, which starts nothing while
 * contentRefreshInProgress is true.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each pair holds the value sent as orderBy and its label resource; the dialog marks an entry
 * selected when orderBy equals that value.
 */
private val SORT_BY_OPTIONS = listOf(
    "added_at" to R.string.mediathek_sort_by_added_at,
    "title" to R.string.mediathek_sort_by_title,
    "name" to R.string.mediathek_sort_by_name,
    "release_date" to R.string.mediathek_sort_by_release_date,
    "popularity" to R.string.mediathek_sort_by_popularity,
    "imdb_rating" to R.string.mediathek_sort_by_imdb_rating,
    "kinopoisk_rating" to R.string.mediathek_sort_by_kinopoisk_rating,
)
/**
 * The direction values for orderArt, listed in the dialog after the sort fields and told apart
 * from them by the group key "order_art".
 */
private val SORT_ART_OPTIONS = listOf("asc" to R.string.mediathek_sort_art_ascending, "desc" to R.string.mediathek_sort_art_descending)

/**
 * The Mediathek list ([AppState.mediathekListUiState]): start list, search, categories filter and sort,
 * local favourites and "recently watched", page by page. A card opens its article; coming back, the focus
 * returns to [returnFocusItemId].
 */
@Composable
fun MediathekScreen(
    startupRepository: StartupRepository,
    focusReturnRequest: MutableIntState,
    returnListState: MutableState<MediathekListUiState?>,
    returnFocusItemId: MutableState<Int?>,
    listScrollPosition: MutableIntState,
    contentRefreshInProgress: MutableState<Boolean>,
    onOpenDrawer: () -> Unit,
    onOpenArticle: (id: Int, section: Int) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reading .value here subscribes this composition to the list state, so each AppState change
    // recomposes the screen and re-keys the LaunchedEffect on listState.
    val listState = AppState.mediathekListUiState.value
    val favoriteStorage = remember { MediathekFavoriteStorage(context) }
    val recentStorage = remember { MediathekRecentStorage(context) }
    // One requester for every MediathekFocusTarget entry, created once, so getValue on any entry
    // cannot fail.
    val requesters = remember { MediathekFocusTarget.entries.associateWith { FocusRequester() } }
    // Card requesters keyed by the item id as text; the grid fills this map as cards compose.
    val itemFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // Seeded once from the list state on first composition; later state changes do not overwrite
    // the typed text.
    val searchText = remember { mutableStateOf(listState.searchValue) }
    val showCategories = remember { mutableStateOf(false) }
    // Dialog selections keyed by option focusKey. They outlive the dialog, so reopening it shows
    // the last choice; only Reset clears them.
    val selectedOptions = remember { mutableStateMapOf<String, Boolean>() }
    val orderBy = remember { mutableStateOf(listState.orderBy) }
    val orderArt = remember { mutableStateOf(listState.orderArt) }
    val tvFocusVisible = remember { mutableStateOf(true) }
    // Set just before a load starts; the effect keyed on listState clears it and moves focus once
    // loading has ended.
    val focusFirstAfterLoad = remember { mutableStateOf(false) }
    // Starts at the index saved when a card was opened, so coming back from an article shows the
    // same rows.
    val gridState = rememberLazyGridState(initialFirstVisibleItemIndex = listScrollPosition.intValue)

    LaunchedEffect(Unit) {
        // Loads start page 1 only when the start list is empty and idle, so returning to a filled
        // or loading list makes no request.
        if (listState.mode == MediathekListMode.START && listState.items.isEmpty() && !listState.isLoading) {
            requestMediathekStartPage(scope, startupRepository, 1)
        }
    }
    LaunchedEffect(focusReturnRequest.intValue) {
        // The counter starts at zero or below, so the first run on composition does nothing; each
        // later increment reruns this effect.
        if (focusReturnRequest.intValue <= 0) return@LaunchedEffect
        val items = AppState.mediathekListUiState.value.items
        // Gives -1 when returnFocusItemId is null or no longer in the list; that case goes
        // straight to the fallback below.
        val index = items.indexOfFirst { it.id == returnFocusItemId.value }
        if (index >= 0) {
            // Scrolling first makes the grid compose the target card, and the 80 ms pause leaves
            // room for its requester to attach before focus is asked for.
            gridState.scrollToItem(index)
            delay(80)
            // A non-null result means a requester existed and requestFocus did not throw;
            // otherwise the code falls through to the fallback.
            if (runCatching { itemFocusRequesters[items[index].id.toString()]?.requestFocus() }.getOrNull() != null) return@LaunchedEffect
        }
        // Reads the state again, since it may have changed during the scroll and the delay.
        focusListOrSearch(AppState.mediathekListUiState.value, itemFocusRequesters, requesters.getValue(MediathekFocusTarget.SEARCH))
    }
    // Keyed on the whole state: a fast load can start and end between two frames.
    LaunchedEffect(listState) {
        // Runs only after loading has ended. The flag is cleared first, so later state changes of
        // the same page do not pull focus back to the top.
        if (!listState.isLoading && focusFirstAfterLoad.value) {
            focusFirstAfterLoad.value = false
            // A new page starts at its first row, so the grid is scrolled to index 0 before focus
            // moves.
            gridState.scrollToItem(0)
            focusListOrSearch(listState, itemFocusRequesters, requesters.getValue(MediathekFocusTarget.SEARCH))
        }
    }

    // Repeats the current mode's request with another page number, using the mode, search value
    // and sort fields of the listState this composition read. RECENT and FAVORITES make no request
    // here.
    fun loadPage(page: Int) {
        focusFirstAfterLoad.value = true
        when (listState.mode) {
            MediathekListMode.START -> requestMediathekStartPage(scope, startupRepository, page)
            MediathekListMode.SEARCH -> requestMediathekSearchPage(scope, startupRepository, listState.searchValue, page)
            MediathekListMode.FILTER ->
                requestMediathekFilteredPage(scope, startupRepository, listState.filterValue, listState.orderBy, listState.orderArt, page)
            MediathekListMode.RECENT, MediathekListMode.FAVORITES -> Unit
        }
    }
    fun refresh(block: suspend () -> Unit) {
        // While a reload is running, a second press is ignored; the flag is passed on to the
        // reload functions below.
        if (contentRefreshInProgress.value) return
        contentRefreshInProgress.value = true
        scope.launch { block() }
    }
    // Empties the search box, then rebuilds the start list through refresh; the wait function
    // receives the return and focus states so it can put focus back afterwards.
    val showStart = {
        searchText.value = ""
        refresh {
            waitForMediathekStartPage(returnListState, returnFocusItemId, listScrollPosition, scope, startupRepository,
                focusReturnRequest, contentRefreshInProgress)
        }
    }

    // Every key press first makes the TV focus border visible again, then goes to
    // SelectionDialogKeyHandler. Back leaves the screen only from the start list; from any other
    // list it goes back to the start list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) { awaitEachGesture { screenTapFocus(tvFocusVisible) } }
            .onPreviewKeyEvent { tvFocusVisible.value = true; SelectionDialogKeyHandler(it) }
            .onKeyEvent(mediathekBackKeyHandler {
                if (listState.mode == MediathekListMode.START) onBack() else showStart()
            })
            .padding(horizontal = 36.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Search, clear, categories, favourites and recent actions are wired here; a search trims
        // the text and always starts at page 1.
        MediathekTopBar(
            searchText = searchText.value,
            searchActive = listState.mode == MediathekListMode.SEARCH,
            tvFocusVisible = tvFocusVisible.value,
            requesters = requesters,
            onSearchTextChange = { searchText.value = it },
            onSearch = {
                focusFirstAfterLoad.value = true
                requestMediathekSearchPage(scope, startupRepository, searchText.value.trim(), 1)
            },
            onClearSearch = { searchText.value = ""; AppState.clearMediathekSearchState() },
            onCategories = {
                if (AppState.mediathekFilterUiState.value.data == null) appRootRequestMediathekFilterData(scope, startupRepository)
                showCategories.value = true
            },
            onFavorites = {
                refresh {
                    // Favourites are reloaded from local storage; this call receives
                    // focusReturnRequest itself.
                    reloadMediathekFavorites(favoriteStorage, returnListState, returnFocusItemId, listScrollPosition,
                        focusReturnRequest, contentRefreshInProgress)
                }
            },
            onRecent = {
                refresh {
                    reloadMediathekRecent(recentStorage, returnFocusItemId, listScrollPosition, contentRefreshInProgress)
                    // Incremented after the recent list is reloaded, which reruns the focus-return
                    // effect for returnFocusItemId.
                    focusReturnRequest.intValue += 1
                }
            },
            onBack = onBack,
            onOpenDrawer = onOpenDrawer,
        )
        // The Start chip in this bar runs showStart, the same path the Back key takes outside the
        // start list.
        MediathekFilterBar(listState, requesters.getValue(MediathekFocusTarget.HIGHLIGHT), tvFocusVisible.value, showStart)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Opening a card first saves the first visible grid index into listScrollPosition,
            // which seeds gridState on return.
            MediathekCollectionList(
                listState, gridState, itemFocusRequesters, requesters, tvFocusVisible.value,
                onItemClick = { item ->
                    listScrollPosition.intValue = gridState.firstVisibleItemIndex
                    onOpenArticle(item.id, item.section)
                },
                onPage = ::loadPage,
                onUpFromFirstRow = { scope.launch { requestSearchFocus(requesters.getValue(MediathekFocusTarget.SEARCH)) } },
            )
            // Only a load over an existing list is covered: the old page stays visible behind a
            // half-transparent layer whose preview key filter sees key presses first. With no
            // items, the empty-state text is shown instead.
            if (listState.isLoading && listState.items.isNotEmpty()) {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background.copy(alpha = 0.5f))
                    .onPreviewKeyEvent(MediathekPagingLoadingOverlayKeyFilter))
            }
        }
    }

    // On Apply, each column in entry order contributes its selected options as valuePrefix plus
    // key, and all are joined with spaces. For example, keys 3 and 7 selected in one column with
    // prefix p give "p3 p7". With no filter data the value is empty.
    if (showCategories.value) {
        MediathekSelectionDialog(
            filterState = AppState.mediathekFilterUiState.value,
            selectedOptions = selectedOptions,
            orderBy = orderBy,
            orderArt = orderArt,
            tvFocusVisible = tvFocusVisible,
            onApply = {
                showCategories.value = false
                val value = AppState.mediathekFilterUiState.value.data?.let { data ->
                    MediathekFilterPopupColumn.entries.flatMap { column ->
                        data.optionsOf(column).map { MediathekFilterDialogOption(column, it) }
                            .filter { isSelected(selectedOptions, it) }
                            .map { column.valuePrefix + it.option.key }
                    }.joinToString(" ")
                }.orEmpty()
                focusFirstAfterLoad.value = true
                requestMediathekFilteredPage(scope, startupRepository, value, orderBy.value, orderArt.value, 1)
            },
            onReset = {
                showCategories.value = false
                selectedOptions.clear()
                orderBy.value = ""
                orderArt.value = ""
                AppState.clearMediathekAppliedFilterState()
            },
            onClose = { showCategories.value = false },
        )
    }
}

/**
 * The when covers each column, so a new MediathekFilterPopupColumn entry fails to compile until it
 * is mapped here.
 */
private fun MediathekFilterData.optionsOf(column: MediathekFilterPopupColumn): List<MediathekFilterOption> = when (column) {
    MediathekFilterPopupColumn.SECTIONS -> sections
    MediathekFilterPopupColumn.CATEGORIES -> categories
    MediathekFilterPopupColumn.COUNTRIES -> countries
}

@Composable
private fun MediathekTopBar(
    searchText: String,
    searchActive: Boolean,
    tvFocusVisible: Boolean,
    requesters: Map<MediathekFocusTarget, FocusRequester>,
    onSearchTextChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClearSearch: () -> Unit,
    onCategories: () -> Unit,
    onFavorites: () -> Unit,
    onRecent: () -> Unit,
    onBack: () -> Unit,
    onOpenDrawer: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Left on the Back button opens the drawer and consumes the key; a click runs onBack.
        MediathekIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.mediathek_back),
            requesters.getValue(MediathekFocusTarget.BACK), tvFocusVisible, onLeft = { onOpenDrawer(); true }, onClick = onBack)
        Text(stringResource(R.string.mediathek_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = searchText,
            onValueChange = onSearchTextChange,
            modifier = Modifier.weight(1f).focusRequester(requesters.getValue(MediathekFocusTarget.SEARCH))
                .tvFocusBorder(enabled = tvFocusVisible),
            singleLine = true,
            placeholder = { Text(stringResource(if (searchActive) R.string.mediathek_search_active_placeholder else R.string.mediathek_search)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        )
        // The clear button is shown while a search is active or text has been typed, so an applied
        // search can be cleared after the box is emptied.
        if (searchActive || searchText.isNotEmpty()) {
            MediathekIconButton(Icons.Default.Clear, stringResource(R.string.mediathek_search_clear),
                requesters.getValue(MediathekFocusTarget.CLEAR_SEARCH), tvFocusVisible, onClick = onClearSearch)
        }
        MediathekIconButton(Icons.Default.Category, stringResource(R.string.mediathek_categories),
            requesters.getValue(MediathekFocusTarget.CATEGORIES), tvFocusVisible, onClick = onCategories)
        MediathekIconButton(Icons.Default.Favorite, stringResource(R.string.mediathek_favorites),
            requesters.getValue(MediathekFocusTarget.FAVORITES), tvFocusVisible, onClick = onFavorites)
        MediathekIconButton(Icons.Default.History, stringResource(R.string.mediathek_recently_watched),
            requesters.getValue(MediathekFocusTarget.RECENT), tvFocusVisible, onClick = onRecent)
    }
}

@Composable
private fun MediathekIconButton(
    icon: ImageVector,
    text: String,
    focusRequester: FocusRequester,
    tvFocusVisible: Boolean,
    onLeft: () -> Boolean = { false },
    onClick: () -> Unit,
) {
    // Only Left can be handled, through onLeft; the other directions return false and leave focus
    // movement to the default. The semantics give the button its text, since the icon has no
    // content description.
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .mediathekDpad(onLeft, { false }, { false }, { false })
            .tvFocusBorder(enabled = tvFocusVisible, shape = RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .semantics { contentDescription = text }
            .padding(12.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp))
    }
}

/** The line under the top bar: which list is shown, its page, and the way back to the start list. */
@Composable
private fun MediathekFilterBar(
    listState: MediathekListUiState,
    highlightFocusRequester: FocusRequester,
    tvFocusVisible: Boolean,
    onStart: () -> Unit,
) {
    // Search mode shows the search value after the label, so the applied text stays visible after
    // the box is edited.
    val label = when (listState.mode) {
        MediathekListMode.START -> stringResource(R.string.mediathek_start)
        MediathekListMode.SEARCH -> "${stringResource(R.string.mediathek_search)}: ${listState.searchValue}"
        MediathekListMode.FILTER -> stringResource(R.string.mediathek_categories)
        MediathekListMode.FAVORITES -> stringResource(R.string.mediathek_favorites)
        MediathekListMode.RECENT -> stringResource(R.string.mediathek_recently_watched)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        MediathekArticleActionChip(stringResource(R.string.mediathek_start), focusRequester = highlightFocusRequester,
            showFocusHighlight = tvFocusVisible, selected = listState.mode == MediathekListMode.START, onClick = onStart)
        Text(label, style = MaterialTheme.typography.titleMedium)
        // The page number is shown only when there is more than one page: either a page after 1 or
        // a following page.
        if (listState.page > 1 || listState.hasNextPage) Text("${listState.page}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The cards of the current list, 6 a row, with the paging buttons after them; or its empty or failed state. */
@Composable
private fun MediathekCollectionList(
    listState: MediathekListUiState,
    gridState: LazyGridState,
    itemFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    requesters: Map<MediathekFocusTarget, FocusRequester>,
    tvFocusVisible: Boolean,
    onItemClick: (MediathekItem) -> Unit,
    onPage: (Int) -> Unit,
    onUpFromFirstRow: () -> Unit,
) {
    if (listState.items.isEmpty()) {
        // Loading is tested first, so an empty list shows blank text while loading and the failure
        // message only once loading has ended.
        val message = when {
            listState.isLoading -> ""
            listState.loadFailed -> stringResource(R.string.mediathek_local_data_load_failed)
            listState.mode == MediathekListMode.SEARCH -> stringResource(R.string.mediathek_search_no_results)
            listState.mode == MediathekListMode.FAVORITES -> stringResource(R.string.mediathek_no_favorites_saved)
            listState.mode == MediathekListMode.RECENT -> stringResource(R.string.mediathek_no_recent_items)
            else -> stringResource(R.string.mediathek_empty_state_message)
        }
        Text(message, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Cards are keyed by item id. With six columns, the first row holds indices 0 to 5: Up
        // from index 5 moves to search, while index 6 returns false and focus moves up normally.
        items(listState.items, key = { it.id }) { item ->
            val index = listState.items.indexOf(item)
            MediathekCard(
                item, itemFocusRequesters.getOrPut(item.id.toString()) { FocusRequester() }, tvFocusVisible,
                onUp = { if (index < 6) { onUpFromFirstRow(); true } else false },
                onClick = { onItemClick(item) },
            )
        }
        // The paging row spans all six columns and appears only when more than one page exists.
        if (listState.page > 1 || listState.hasNextPage) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Previous and Next are both disabled while a load runs, so no second page
                    // request can start before the first ends.
                    MediathekArticleActionChip(stringResource(R.string.mediathek_article_previous),
                        focusRequester = requesters.getValue(MediathekFocusTarget.PREVIOUS_PAGE), showFocusHighlight = tvFocusVisible,
                        enabled = listState.page > 1 && !listState.isLoading) { onPage(listState.page - 1) }
                    Text("${listState.page}")
                    MediathekArticleActionChip(stringResource(R.string.mediathek_article_next),
                        focusRequester = requesters.getValue(MediathekFocusTarget.NEXT_PAGE), showFocusHighlight = tvFocusVisible,
                        enabled = listState.hasNextPage && !listState.isLoading) { onPage(listState.page + 1) }
                }
            }
        }
    }
}

@Composable
private fun MediathekCard(
    item: MediathekItem,
    focusRequester: FocusRequester,
    tvFocusVisible: Boolean,
    onUp: () -> Boolean,
    onClick: () -> Unit,
) {
    // Only Up can be handled, through onUp; the other directions return false.
    Column(
        modifier = Modifier
            .focusRequester(focusRequester)
            .mediathekDpad({ false }, { false }, onUp, { false })
            .tvFocusBorder(enabled = tvFocusVisible, shape = RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MediathekArticlePoster(item.poster, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        // Blank parts are dropped before joining. For example, year "2019", no episode and
        // category "Drama" give "2019 • Drama".
        val subtitle = listOf(item.yearText, item.lastEpisode?.shortLabel.orEmpty(), item.categories.firstOrNull().orEmpty())
            .filter { it.isNotBlank() }.joinToString(" • ")
        Text(subtitle, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The categories dialog: sections, categories and countries to filter by, and the sort order. */
@Composable
private fun MediathekSelectionDialog(
    filterState: MediathekFilterUiState,
    selectedOptions: SnapshotStateMap<String, Boolean>,
    orderBy: MutableState<String>,
    orderArt: MutableState<String>,
    tvFocusVisible: MutableState<Boolean>,
    onApply: () -> Unit,
    onReset: () -> Unit,
    onClose: () -> Unit,
) {
    val applyFocusRequester = remember { FocusRequester() }
    // Focus goes to the Apply chip when the dialog opens.
    LaunchedEffect(Unit) { requestCategoryPopupFocus(applyFocusRequester) }
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp))
                .onPreviewKeyEvent(MediathekCategoriesDialogKeyHandler(tvFocusVisible))
                .pointerInput(Unit) { categoryDialogGestures(tvFocusVisible) }
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.mediathek_categories), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                MediathekArticleActionChip(stringResource(R.string.mediathek_filter_apply), focusRequester = applyFocusRequester,
                    showFocusHighlight = tvFocusVisible.value, onClick = onApply)
                MediathekArticleActionChip(stringResource(R.string.mediathek_filter_reset), showFocusHighlight = tvFocusVisible.value, onClick = onReset)
                MediathekArticleActionChip(stringResource(R.string.mediathek_filter_close), showFocusHighlight = tvFocusVisible.value, onClick = onClose)
            }
            val data = filterState.data
            // Without filter data, only the three buttons are shown, plus the failure text once
            // the load has failed.
            if (data == null) {
                if (filterState.loadFailed) Text(stringResource(R.string.mediathek_local_data_load_failed))
                return@Column
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The titles, selected and toggles lists are indexed by position in
                // MediathekFilterPopupColumn.entries, so their order must match the entry order.
                val titles = listOf(R.string.mediathek_filter_sections, R.string.mediathek_filter_categories, R.string.mediathek_filter_countries)
                val selected = listOf(categoryOptionSelectedFilter(selectedOptions), categoryOptionSelectedFilterB(selectedOptions),
                    categoryOptionSelectedFilterC(selectedOptions))
                val toggles = listOf(categoryOptionToggle(selectedOptions), categoryOptionToggleB(selectedOptions), categoryOptionToggleC(selectedOptions))
                MediathekFilterPopupColumn.entries.forEachIndexed { index, column ->
                    MediathekSelectionList(stringResource(titles[index]), data.optionsOf(column).map {
                        // The first part of each pair supplies the chip label; the second is the
                        // filter option used for selection and toggling.
                        MediathekSortDialogOption(column.groupKey, it.key, it.title) to MediathekFilterDialogOption(column, it)
                    }, tvFocusVisible.value, { selected[index](it.second) }) { toggles[index](it.second) }
                }
                // Sort fields and directions share one list. The group key decides whether an
                // option reads and writes orderBy or orderArt.
                val sortOptions = SORT_BY_OPTIONS.map { MediathekSortDialogOption("order_by", it.first, stringResource(it.second)) } +
                    SORT_ART_OPTIONS.map { MediathekSortDialogOption("order_art", it.first, stringResource(it.second)) }
                MediathekSelectionList(stringResource(R.string.mediathek_sort_art_title), sortOptions.map { it to it }, tvFocusVisible.value,
                    { (option) -> (if (option.groupKey == "order_by") orderBy else orderArt).value == option.key }) { (option) ->
                    val state = if (option.groupKey == "order_by") orderBy else orderArt
                    // A tap selects the key; tapping the selected key again clears it. For
                    // example, with orderBy "title", a tap on title gives "" and a tap on name
                    // gives "name".
                    state.value = if (state.value == option.key) "" else option.key
                }
            }
        }
    }
}

/**
 * Draws one chip for each pair, labelled by its first part; the second part is only handed back to
 * isSelected and onToggle.
 */
@Composable
private fun <T> MediathekSelectionList(
    title: String,
    options: List<Pair<MediathekSortDialogOption, T>>,
    tvFocusVisible: Boolean,
    isSelected: (Pair<MediathekSortDialogOption, T>) -> Boolean,
    onToggle: (Pair<MediathekSortDialogOption, T>) -> Unit,
) {
    Column(Modifier.width(200.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        // The inner column scrolls, so a long option list stays within the fixed 200 dp column.
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { option ->
                MediathekArticleActionChip(option.first.title, Modifier.fillMaxWidth(), showFocusHighlight = tvFocusVisible,
                    selected = isSelected(option)) { onToggle(option) }
            }
        }
    }
}
