/*
 * Lists the stages of an EPG update, each paired with a string resource id so the UI can show a
 * label for the current stage.
 */
package eu.zallerex.tvplayer

import androidx.annotation.StringRes

enum class EpgUpdateStage(@StringRes val labelRes: Int) {
    PREPARING(R.string.epg_stage_preparing),
    DOWNLOAD(R.string.epg_stage_download),
    EXTRACT(R.string.epg_stage_extract),
    SCAN(R.string.epg_stage_scan),
    PARSE_CHANNELS(R.string.epg_stage_parse_channels),
    ASSIGN_PROGRAMMES(R.string.epg_stage_assign_programmes),
    SAVE(R.string.epg_stage_save),
}
