/*
 * Canonicalises language tags so that different spellings compare equal.
 */
package eu.zallerex.tvplayer

import java.util.Locale

/**
 * For example, " en_GB " becomes "en-gb".
 */
fun normalizeMetadataLanguage(language: String): String =
    language.trim().replace('_', '-').lowercase(Locale.ROOT)
