/*
 * Appends one indented crash detail line in the dimmed colour.
 */
package eu.fenrilio.myplayer

internal suspend fun DiagnosticActivity.crashLine(l: String) = append("      $l\n", dimColor)
