package eu.fenrilio.myplayer

/** Catégorie de films ou de séries d'un fournisseur Xtream. */
data class VodCategory(val id: String, val name: String)
