package eu.fenrilio.myplayer

/**
 * Indents six spaces, appends a newline and dims the text.
 */
private suspend fun DiagnosticActivity.crashLine(l: String) = append("      $l\n", dimColor)
