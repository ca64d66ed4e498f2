package eu.fenrilio.myplayer

/** Información de una serie: sinopsis + episodios agrupados por temporada. */
data class SeriesInfo(val info: VodInfo, val seasons: List<Int>, val episodes: Map<Int, List<Episode>>)
