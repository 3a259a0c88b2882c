/*
 * Key function that ignores its argument and always returns null.
 */
package eu.zallerex.tvplayer

internal object ProgrammeInfoItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
