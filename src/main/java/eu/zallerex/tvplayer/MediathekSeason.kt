package eu.zallerex.tvplayer

/** A season with its number, title and available translations. */
data class MediathekSeason(
  val number: Int,
  val title: String,
  val translations: List<MediathekSeasonTranslation> = emptyList(),
)
