package eu.fenrilio.myplayer

/** Rangée purement informative : aucune action. */
private val RowActionNone: () -> Nothing? = { null }
