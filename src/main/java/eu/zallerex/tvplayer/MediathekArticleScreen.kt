/*
 * Shows one Mediathek article and switches among four views inside one Box: the loading or failed
 * view, the running player session, the YouTube trailer browser and the article itself. Most
 * screen state is remembered with the article arguments as key, so opening another article resets
 * it. Choosing a translation stores an ArticlePick in pick; ArticlePickDialog reads it, moves it
 * from quality to season to episode, and at the end writes a MediathekPlayerSession into session,
 * which swaps the article for the player. MediathekOptionDialog is the generic chip list behind
 * every choice. MediathekYouTubeTrailerBrowser searches, shows results three to a row, and plays
 * one result at a time.
 */
package eu.zallerex.tvplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One step of picking what to play: a translation's quality, then for a series its season and episode. */
private sealed class ArticlePick {
    /**
     * Each step carries the choices already made, so the dialog can continue from the step alone
     * without separate state.
     */
    data class Quality(val translation: String, val trailer: Boolean = false) : ArticlePick()
    data class Season(val translation: String, val quality: String) : ArticlePick()
    data class Episode(val translation: String, val quality: String, val season: Int) : ArticlePick()
}

/**
 * The Mediathek article (`get_mediathek_post_data` for [AppState.mediathekArticleArgs]): poster with trailer
 * and favourite chips, texts, translations, related articles and screenshots. A translation leads through
 * quality (and for a series season and episode) to the player; progress is saved to "recently watched" when
 * the player closes, and [resumeEntry] of the same article resumes there.
 */
@Composable
fun MediathekArticleScreen(
    startupRepository: StartupRepository,
    focusReturnRequest: Int,
    resumeEntry: MediathekRecentEntry?,
    onRequestContentChange: (() -> Unit) -> Unit,
    onOpenArticle: (id: Int, section: Int) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val args = AppState.mediathekArticleArgs.value
    val favoriteStorage = remember { MediathekFavoriteStorage(context) }
    val recentStorage = remember { MediathekRecentStorage(context) }
    // Keyed on args, so a new article starts empty again and the loading view shows until its data
    // arrives.
    val article = remember(args) { mutableStateOf<MediathekPostDetail?>(null) }
    val loadFailed = remember(args) { mutableStateOf(false) }
    val isFavorite = remember(args) { mutableStateOf(false) }
    // Not keyed on args, so this flag is kept across article changes within this composition.
    val favoriteChangeInProgress = remember { mutableStateOf(false) }
    val tvFocusVisible = remember { mutableStateOf(true) }
    val pick = remember(args) { mutableStateOf<ArticlePick?>(null) }
    val session = remember(args) { mutableStateOf<MediathekPlayerSession?>(null) }
    val showTrailerQualityDialog = remember(args) { mutableStateOf(false) }
    val showYouTubeTrailerBrowser = remember(args) { mutableStateOf(false) }
    // Not keyed on args, so the last selected trailer index survives closing and reopening the
    // trailer browser.
    val selectedYouTubeTrailerIndex = remember { mutableIntStateOf(0) }
    // An entry is used only when its id equals the current article id; with null args there is no
    // resume entry.
    val resume = remember(args) { mutableStateOf(resumeEntry?.takeIf { it.id == args?.id }) }
    val backFocusRequester = remember { FocusRequester() }
    val trailerFocusRequester = remember { FocusRequester() }
    val favoriteFocusRequester = remember { FocusRequester() }
    // Requesters are kept per translation title and per related article id in state maps, so they
    // survive recomposition.
    val translationFocusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    val relatedFocusRequesters = remember { mutableStateMapOf<Int, FocusRequester>() }
    // This value starts at 1 for each article and is raised by the related cards as their titles
    // report their line counts.
    val relatedTitleLineCount = remember(args) { mutableIntStateOf(1) }

    // With no args nothing is loaded. The favourite flag is set before the article, so it is
    // already correct when the article first renders. Any result other than Success shows the
    // failure text under the back chip.
    LaunchedEffect(args) {
        val id = args?.id ?: return@LaunchedEffect
        when (val result = startupRepository.loadMediathekPostData(id)) {
            is StartupRepository.MediathekPostLoadResult.Success -> {
                isFavorite.value = favoriteStorage.contains(id)
                article.value = result.article
            }
            else -> loadFailed.value = true
        }
    }
    // The effect re-runs when the article loads, when focusReturnRequest changes, and when the
    // player or trailer browser closes. It does nothing while either of those is shown. It focuses
    // the first translation chip, or the back chip when there are no translations.
    LaunchedEffect(article.value, focusReturnRequest, session.value, showYouTubeTrailerBrowser.value) {
        val loaded = article.value ?: return@LaunchedEffect
        if (session.value != null || showYouTubeTrailerBrowser.value) return@LaunchedEffect
        val first = loaded.translationTitles.firstOrNull()
        focusFirstOptionAfterDelay(listOf(first?.let { translationRequester(translationFocusRequesters, it) } ?: backFocusRequester))
    }

    val loaded = article.value
    // Any pointer event hides the TV focus highlight. Any key event shows it again before
    // PlayerCloseKeyHandler sees the event, and the back key handler runs in the non-preview pass.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) { awaitPointerEventScope { while (true) { awaitPointerEvent(); tvFocusVisible.value = false } } }
            .onPreviewKeyEvent { tvFocusVisible.value = true; PlayerCloseKeyHandler(it) }
            .onKeyEvent(mediathekBackKeyHandler(onBack)),
    ) {
        // The article is null while loading and after a failed load; both cases show the back
        // chip.
        if (loaded == null) {
            Column(Modifier.padding(48.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                MediathekArticleActionChip(stringResource(R.string.mediathek_article_back), icon = Icons.AutoMirrored.Filled.ArrowBack,
                    focusRequester = backFocusRequester, showFocusHighlight = tvFocusVisible.value, onClick = onBack)
                if (loadFailed.value) Text(stringResource(R.string.mediathek_local_data_load_failed))
            }
        } else if (session.value != null) {
            // onProgress updates resume in memory as well as storage, so the chips and dialogs use
            // the newest position without reading storage again.
            MediathekVideoPlayer(
                session.value!!, onRequestContentChange,
                onProgress = { entry, positionMs, durationMs ->
                    resume.value = MediathekRecentEntry(loaded.id, loaded.section, loaded.title, loaded.originalTitle, loaded.year,
                        loaded.poster, loaded.categories, loaded.countries, entry.translation, entry.quality, entry.seasonNumber,
                        entry.episodeNumber, positionMs, durationMs, System.currentTimeMillis())
                    // Saved outside the screen's scope: leaving the article disposes the player and the scope together.
                    CoroutineScope(Dispatchers.IO).launch { recentStorage.saveProgress(loaded, entry, positionMs, durationMs) }
                },
                onClose = { session.value = null },
            )
        } else if (showYouTubeTrailerBrowser.value) {
            MediathekYouTubeTrailerBrowser(loaded, selectedYouTubeTrailerIndex) { showYouTubeTrailerBrowser.value = false }
        } else {
            val translations = loaded.translationTitles
            val hasNativeTrailer = loaded.playerLinks.trailer.isNotEmpty()
            // A trailer is offered when the article has its own trailer links or a YouTube API key
            // string is configured.
            val hasUsableTrailer = hasNativeTrailer || context.getString(R.string.youtube_data_api_key).isNotBlank()
            Row(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                // The fixed 240dp column with poster, trailer and favourite is built by
                // MediathekArticleScreenContent; the rest of the width scrolls on the right.
                MediathekArticleScreenContent(
                    Modifier.width(240.dp), loaded, hasUsableTrailer, hasNativeTrailer, trailerFocusRequester,
                    backFocusRequester, favoriteFocusRequester, showTrailerQualityDialog, selectedYouTubeTrailerIndex,
                    showYouTubeTrailerBrowser, tvFocusVisible, isFavorite, translations, translationFocusRequesters,
                    relatedFocusRequesters, favoriteStorage, scope, favoriteChangeInProgress,
                )
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    MediathekArticleActionChip(stringResource(R.string.mediathek_article_back), icon = Icons.AutoMirrored.Filled.ArrowBack,
                        focusRequester = backFocusRequester, showFocusHighlight = tvFocusVisible.value,
                        onNavigateDown = { FocusBackButton(trailerFocusRequester)() }, onClick = onBack)
                    Text(loaded.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    if (loaded.originalTitle.isNotBlank() && loaded.originalTitle != loaded.title) Text(loaded.originalTitle)
                    MediathekArticleFacts(loaded)
                    Text(loaded.shortStory.ifBlank { stringResource(R.string.mediathek_article_no_description) })
                    Text(stringResource(R.string.mediathek_article_translations), fontWeight = FontWeight.SemiBold)
                    if (translations.isEmpty()) Text(stringResource(R.string.mediathek_article_no_links))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The chip of the resume entry's translation is marked as selected. A
                        // click always starts at the quality step, even for a series.
                        translations.forEach { translation ->
                            MediathekArticleActionChip(
                                translation, focusRequester = translationRequester(translationFocusRequesters, translation),
                                showFocusHighlight = tvFocusVisible.value, selected = resume.value?.translation == translation,
                                onNavigateUp = { FocusBackButton(backFocusRequester)() },
                            ) { pick.value = ArticlePick.Quality(translation) }
                        }
                    }
                    Text(stringResource(R.string.mediathek_article_related), fontWeight = FontWeight.SemiBold)
                    if (loaded.relates.isEmpty()) Text(stringResource(R.string.mediathek_article_no_related))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Related articles always open with section 0.
                        mediathekRelatedItemContent(
                            loaded.relates, loaded, relatedTitleLineCount, { onOpenArticle(it.id, 0) }, relatedFocusRequesters,
                            tvFocusVisible, translations, translationFocusRequesters, backFocusRequester,
                        )
                    }
                    if (loaded.screenshots.isNotEmpty()) {
                        Text(stringResource(R.string.mediathek_article_screenshots), fontWeight = FontWeight.SemiBold)
                        val screenshot = ScreenshotItemContent(loaded.screenshots)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            items(loaded.screenshots.size) { index -> with(screenshot) { invoke(index) } }
                        }
                    }
                }
            }
            // Any non-null pick shows the choice dialog over the article until the pick is
            // cleared.
            pick.value?.let { step ->
                ArticlePickDialog(loaded, step, resume.value, pick, session, showTrailerQualityDialog)
            }
            if (showTrailerQualityDialog.value) {
                // The trailer in the resume translation is preferred; otherwise the first trailer
                // link is used. first() throws if the trailer list is empty.
                val trailer = loaded.playerLinks.trailer.firstOrNull { it.translation == resume.value?.translation }
                    ?: loaded.playerLinks.trailer.first()
                // The selected quality builds one entry with no season or episode and the title
                // with a trailer suffix. The session is marked as a trailer, and Back closes the
                // player.
                MediathekOptionDialog(stringResource(R.string.mediathek_article_select_quality), trailer.qualities, 0,
                    onDismiss = { showTrailerQualityDialog.value = false }) { index ->
                    showTrailerQualityDialog.value = false
                    val quality = trailer.qualities[index]
                    val entry = MediathekPlaybackEntry(loaded.id, loaded.title, trailer.translation, quality, null, null,
                        "${loaded.title} • ${context.getString(R.string.mediathek_article_trailer)}", resolvePlaybackUrl(trailer.link, quality))
                    session.value = MediathekPlayerSession(listOf(entry), 0, isTrailer = true, backClosesPlayer = true)
                }
            }
        }
    }
}

@Composable
private fun MediathekArticleFacts(article: MediathekPostDetail) {
    // Each fact pairs a label resource with its text, and blank texts are filtered out below.
    // Ratings appear only when above 0; for example, 7.5 with 1200 votes shows "7.5 (1200)".
    // Quality and rip are joined with a bullet.
    val facts = listOf(
        R.string.mediathek_article_year to article.yearText,
        R.string.mediathek_article_duration to article.durationText,
        R.string.mediathek_article_genres to article.categoriesText,
        R.string.mediathek_article_countries to article.countriesText,
        R.string.mediathek_article_directors to article.directorsText,
        R.string.mediathek_article_actors to article.actorsText,
        R.string.mediathek_article_rating_kp to if (article.kpRating > 0) "${article.kpRating} (${article.kpVotes})" else "",
        R.string.mediathek_article_rating_imdb to if (article.imdbRating > 0) "${article.imdbRating} (${article.imdbVotes})" else "",
        R.string.mediathek_article_quality to listOf(article.quality, article.rip).filter { it.isNotBlank() }.joinToString(" • "),
        R.string.mediathek_article_status to article.serialStats?.statusText.orEmpty(),
        R.string.mediathek_article_last_update to article.lastEpisode?.shortLabel.orEmpty(),
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        facts.filter { it.second.isNotBlank() }.forEach { (label, value) ->
            Text("${stringResource(label)}: $value", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The quality, season and episode choices after a translation; the last one starts the player. */
@Composable
private fun ArticlePickDialog(
    article: MediathekPostDetail,
    step: ArticlePick,
    resume: MediathekRecentEntry?,
    pick: MutableState<ArticlePick?>,
    session: MutableState<MediathekPlayerSession?>,
    showTrailerQualityDialog: MutableState<Boolean>,
) {
    // Clearing pick closes the dialog at any step.
    val dismiss = { pick.value = null }
    // The full entry list for the translation and quality is built, so the player can move through
    // all episodes. The start index points at the chosen season and episode. Pick is cleared
    // before the empty check, so an empty list only closes the dialog.
    fun play(translation: String, quality: String, season: Int?, episode: Int?) {
        val entries = if (article.isSeries) {
            article.buildSeriesPlaybackEntries(translation, quality)
        } else {
            article.buildMoviePlaybackEntries(translation, quality)
        }
        pick.value = null
        if (entries.isEmpty()) return
        // For a movie, season and episode are null and match entries with null numbers. If nothing
        // matches, indexOfFirst gives -1, which is raised to 0, so playback starts at the first
        // entry.
        val index = entries.indexOfFirst { it.seasonNumber == season && it.episodeNumber == episode }.coerceAtLeast(0)
        // The saved position only counts for the same translation, quality and episode.
        val resumeAt = resume?.takeIf {
            it.translation == translation && it.playbackQuality == quality && it.seasonNumber == season && it.episodeNumber == episode
        }?.positionMs ?: 0L
        session.value = MediathekPlayerSession(entries, index, initialPositionMs = resumeAt)
    }
    when (step) {
        is ArticlePick.Quality -> {
            // For a series, qualities are collected from every season, translation and episode,
            // and distinct keeps the first-seen order.
            val qualities = if (article.isSeries) {
                article.seasonsForTranslation(step.translation)
                    .flatMap { season -> season.translations.flatMap { it.episodes.flatMap { episode -> episode.qualities } } }
            } else {
                article.movieSourcesForTranslation(step.translation).flatMap { it.qualities }
            }.distinct()
            // indexOf returns -1 when there is no resume entry or its quality is not listed, so
            // the focus falls back to the first option.
            MediathekOptionDialog(stringResource(R.string.mediathek_article_select_quality), qualities,
                qualities.indexOf(resume?.playbackQuality).coerceAtLeast(0), dismiss) { index ->
                val quality = qualities[index]
                // A resume season counts only for the same translation and quality; otherwise a
                // series asks for the season.
                val resumeSeason = resume?.takeIf { it.translation == step.translation && it.playbackQuality == quality }?.seasonNumber
                when {
                    !article.isSeries -> play(step.translation, quality, null, null)
                    // A series resumes at its saved episode without asking again.
                    resumeSeason != null -> play(step.translation, quality, resumeSeason, resume.episodeNumber)
                    else -> pick.value = ArticlePick.Season(step.translation, quality)
                }
            }
        }
        is ArticlePick.Season -> {
            // Dialog positions map straight to this list, so the chosen index picks
            // seasons[index].number.
            val seasons = article.seasonsForTranslation(step.translation)
            MediathekOptionDialog(stringResource(R.string.mediathek_article_select_season),
                seasons.map { stringResource(R.string.mediathek_article_season_format, it.number) }, 0, dismiss) { index ->
                pick.value = ArticlePick.Episode(step.translation, step.quality, seasons[index].number)
            }
        }
        is ArticlePick.Episode -> {
            // The chosen season must exist for this translation, or first() throws. Episode
            // numbers from all its translations are merged without duplicates.
            val episodes = article.seasonsForTranslation(step.translation).first { it.number == step.season }
                .translations.flatMap { it.episodes }.map { it.number }.distinct()
            MediathekOptionDialog(stringResource(R.string.mediathek_article_select_episode),
                episodes.map { stringResource(R.string.mediathek_article_episode_format, it) }, 0, dismiss) { index ->
                play(step.translation, step.quality, step.season, episodes[index])
            }
        }
    }
}

/** A dialog with one chip per option; the [initialIndex] option takes the focus. */
@Composable
internal fun MediathekOptionDialog(
    title: String,
    options: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    // New requesters are made when the options change. An initialIndex outside the list gives an
    // empty list, so no chip takes focus.
    val requesters = remember(options) { options.map { FocusRequester() } }
    LaunchedEffect(requesters) { focusFirstOptionAfterDelay(listOfNotNull(requesters.getOrNull(initialIndex))) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp))
                .onPreviewKeyEvent(SelectionDialogKeyHandler)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            // A weight with fill set to false lets the option list shrink and scroll when it is
            // long, so the title and close chip stay in the dialog.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEachIndexed { index, option ->
                    MediathekArticleActionChip(option, Modifier.fillMaxWidth(), focusRequester = requesters[index]) { onSelect(index) }
                }
            }
            MediathekArticleActionChip(stringResource(R.string.mediathek_article_close), onClick = onDismiss)
        }
    }
}

/**
 * The YouTube trailer search for an article without a trailer of its own (up to 10 results, 3 a row);
 * a result plays in [YouTubeTrailerPlayer], and Back there returns to the results.
 */
@Composable
internal fun MediathekYouTubeTrailerBrowser(
    article: MediathekPostDetail,
    selectedIndex: MutableIntState,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val repository = remember { YouTubeTrailerRepository(context) }
    // Keyed on the article id, so another article starts with an empty list and searching set to
    // true.
    val results = remember(article.id) { mutableStateOf<List<YouTubeTrailerResult>>(emptyList()) }
    val searching = remember(article.id) { mutableStateOf(true) }
    val playing = remember { mutableStateOf<YouTubeTrailerResult?>(null) }
    val tvFocusVisible = remember { mutableStateOf(true) }
    val browserHasFocus = remember { mutableStateOf(false) }
    val focusRequesters = remember { mutableStateMapOf<Int, FocusRequester>() }
    val closeFocusRequester = remember { FocusRequester() }
    // Results are split into rows of three; for example, 10 results give four rows of 3, 3, 3 and
    // 1.
    val rows = results.value.chunked(3)
    val itemContent = MediathekYouTubeTrailerItemContent(
        rows, { selectedIndex.intValue = it }, focusRequesters, results, { result, index ->
            selectedIndex.intValue = index
            playing.value = result
        }, tvFocusVisible,
    )
    // After the search, focus goes to the close chip when nothing was found. Otherwise it goes to
    // the selected result, clamped to the list, so a stored index of 7 with 5 results focuses
    // index 4.
    LaunchedEffect(article.id) {
        results.value = repository.searchTrailers(article, Locale.getDefault())
        searching.value = false
        focusFirstOptionAfterDelay(listOf(
            if (results.value.isEmpty()) closeFocusRequester else trailerRequesterFor(focusRequesters, selectedIndex.intValue.coerceIn(results.value.indices))
        ))
    }
    // When the player closes, the last selected result takes the focus back. The effect also runs
    // once with no player, while the result list is still empty, and then does nothing.
    LaunchedEffect(playing.value) {
        if (playing.value == null && results.value.isNotEmpty()) {
            focusFirstOptionAfterDelay(listOf(trailerRequesterFor(focusRequesters, selectedIndex.intValue.coerceIn(results.value.indices))))
        }
    }
    val player = playing.value
    // The early return keeps the BackHandler and the result list out of the composition while a
    // trailer plays.
    if (player != null) {
        // The player's own controls take the focus once the page reports ready; until then this box holds it.
        val playerFocusRequester = remember { FocusRequester() }
        LaunchedEffect(player) { focusFirstOptionAfterDelay(listOf(playerFocusRequester)) }
        // Back on this box only closes the player, which returns to the results.
        Box(Modifier.focusRequester(playerFocusRequester).onKeyEvent(mediathekBackKeyHandler { playing.value = null }).focusable()) {
            YouTubeTrailerPlayer(player) { playing.value = null }
        }
        return
    }
    BackHandler(onBack = onClose)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onPreviewKeyEvent(
                TrailerBrowserKeyHandler(true, onClose, selectedIndex.intValue, browserHasFocus, results, tvFocusVisible, focusRequesters)
            )
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MediathekArticleActionChip(stringResource(R.string.mediathek_article_close), icon = Icons.AutoMirrored.Filled.ArrowBack,
            focusRequester = closeFocusRequester, onClick = onClose)
        Text(stringResource(R.string.mediathek_article_trailer_results_title), style = MaterialTheme.typography.titleLarge)
        when {
            searching.value -> Text(stringResource(R.string.mediathek_article_trailer_searching))
            results.value.isEmpty() -> Text(stringResource(R.string.mediathek_article_trailer_no_results))
            else -> LazyColumn(
                state = rememberLazyListState(),
                modifier = Modifier.fillMaxWidth().onFocusChanged { browserHasFocus.value = it.hasFocus },
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Each lazy item is a whole row of up to three cards.
                items(rows.size) { index -> itemContent(this, index) }
            }
        }
    }
}

