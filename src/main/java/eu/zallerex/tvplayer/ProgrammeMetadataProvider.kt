/*
 * Contract for metadata sources, each tagged with a provider identifier.
 */
package eu.zallerex.tvplayer

interface ProgrammeMetadataProvider {
    val providerId: ProgrammeMetadataProviderId

    /**
     * Suspending lookup whose nullable result allows returning no metadata.
     */
    suspend fun lookup(request: ProgrammeMetadataLookupRequest): ProgrammeMetadata?
}
