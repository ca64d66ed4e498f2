package eu.fenrilio.myplayer

import java.io.IOException

/** Réponse HTTP en erreur (code ≥ 400, redirection sans destination ou en boucle). */
class HttpException(val code: Int) : IOException("HTTP $code")
