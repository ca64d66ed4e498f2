/*
 * An I/O exception that also carries an integer error code.
 */
package eu.fenrilio.myplayer

import java.io.IOException

/**
 * Handlers that catch IOException also catch this.
 */
class ApiException(val code: Int, message: String) : IOException(message)
