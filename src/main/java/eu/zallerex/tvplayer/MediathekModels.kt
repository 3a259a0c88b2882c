package eu.zallerex.tvplayer

internal fun resolvePlaybackUrl(templateUrl: String, quality: String): String {
    val template = templateUrl.trim()
    val selectedQuality = quality.trim()
    // A blank template or quality yields an empty URL.
    if (template.isBlank() || selectedQuality.isBlank()) return ""

    // A %s placeholder wins: every occurrence is replaced and bracket lists are left as they are.
    if (template.contains("%s")) {
        return template.replace("%s", selectedQuality)
    }

    // Replaces bracketed quality lists such as "[360,720]" with the chosen quality
    val qualityRegex = Regex("""\[(?:,|\d)+]""")
    // For example, "v/[360,720].mp4" with "720" gives "v/720.mp4"; with no match, the template
    // comes back unchanged.
    return qualityRegex.replace(template, selectedQuality)
}
