/*
 * A suspending translation contract whose result may be null instead of translated text.
 */
package eu.zallerex.tvplayer

interface ProgrammeMetadataTranslator {
    suspend fun translate(text: String, sourceLanguage: String, targetLanguage: String): String?
}
