package eu.fenrilio.myplayer

import java.io.IOException

/** Redirection d'un hôte vers un autre. */
class RedirectedException(val fromHost: String, val toHost: String) : IOException("Redirigé vers $toHost")
