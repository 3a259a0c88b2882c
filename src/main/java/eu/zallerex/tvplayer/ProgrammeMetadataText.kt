/*
 * A programme's title and description in one language; by default the text counts as untranslated,
 * in its original language.
 */
package eu.zallerex.tvplayer

data class ProgrammeMetadataText(
    val language: String,
    val title: String,
    val description: String,
    val originalLanguage: String = language,
    val translated: Boolean = false
)
