/*
 * Captures the twenty-three arguments of the list content, including the list and filter UI
 * states, plus three change masks and a defaults mask. It replays them through
 * recomposeMediathekContent whenever the instance is invoked with a Composer and an Int. Nothing
 * is recomputed here; the values stay as they were at construction.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer

/** Recomposition callback that re-runs the list content with its captured arguments and change flags. */
class MediathekContentRecompose(
    val number1: Int,
    val number2: Int?,
    val number3: Int,
    val listState: MediathekListUiState,
    val filterState: MediathekFilterUiState,
    val items: List<*>,
    val flag1: Boolean,
    val flag2: Boolean,
    val action1: Function0<*>,
    val consumer1: Function1<*, *>,
    val consumer2: Function1<*, *>,
    val consumer3: Function1<*, *>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val biConsumer: Function2<*, *, *>,
    val action5: Function0<*>,
    val quadConsumer: Function4<*, *, *, *, *>,
    val action6: Function0<*>,
    val action7: Function0<*>,
    val action8: Function0<*>,
    val action9: Function0<*>,
    val action10: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * number2 is the one nullable value and is forwarded as null when it was captured null; the
     * three changed masks, defaults, composer and changedFlags close the call in that order.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekContent(number1, number2, number3, listState, filterState, items, flag1, flag2, action1,
            consumer1, consumer2, consumer3, action2, action3, action4, biConsumer, action5, quadConsumer, action6,
            action7, action8, action9, action10, changed, changed1, changed2, defaults, composer, changedFlags)
}
