package eu.fenrilio.myplayer

/** The programme airing now, the next one, and the one after. */
data class NowNext(val now: Programme?, val next: Programme?, val then: Programme? = null)
