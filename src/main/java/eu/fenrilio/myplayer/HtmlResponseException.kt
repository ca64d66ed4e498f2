package eu.fenrilio.myplayer

import java.io.IOException

/** Le serveur a renvoyé une page web (HTML) au lieu des données attendues ; [code] = statut HTTP. */
class HtmlResponseException(val code: Int) : IOException("Page web au lieu des données (HTTP $code)")
