package eu.fenrilio.myplayer

import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope

/**
 * Une passe de chargement de catalogue : télécharge (ou lit depuis le cache dur)
 * les films et les séries de chaque fournisseur, puis publie le résultat.
 *
 * Les fournisseurs sont traités UN PAR UN et chacun est protégé : si l'un d'eux est
 * injoignable, ce qu'on a déjà lu pour lui reste affiché, et les autres continuent.
 *
 * Quand tout vient du cache récent, rien n'est téléchargé du tout.
 */
internal class CatalogLoad(
    private val playlists: List<Playlist>,
    private val onProgress: (String) -> Unit,
    private val force: Boolean,
) {

    /** @return vrai si l'on dispose désormais d'un catalogue (frais ou hors-ligne). */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val xt = CatalogRepository.xtream(playlists)
        val sig = CatalogRepository.signature(xt)

        if (xt.isEmpty()) {
            // An empty catalog is published so that removed providers disappear, and the result is
            // still false.
            CatalogRepository.apply(emptyList(), emptyList(), emptyList(), emptyList(), sig)
            CatalogRepository.failure = null
            CatalogRepository.report(onProgress, "")
            return false
        }

        // Déjà en mémoire, et dans la même configuration → rien à faire.
        val fresh = CatalogRepository.memSig == sig && CatalogRepository.hasContent &&
            CatalogRepository.failure == null &&
            System.currentTimeMillis() - CatalogRepository.loadedAt < CatalogRepository.TTL_MS
        // force bypasses the 12-hour in-memory freshness check.
        if (!force && fresh) {
            CatalogRepository.report(onProgress, "")
            return true
        }

        // Un chargement est déjà en cours : on rend ce qu'on a.
        if (CatalogRepository.loading) return CatalogRepository.hasContent
        CatalogRepository.loading = true
        CatalogRepository.failure = null

        try {
            // Index des fournisseurs par identifiant.
            CatalogRepository.playlistById.keys.retainAll(xt.mapTo(HashSet()) { it.id })
            xt.forEach { CatalogRepository.playlistById[it.id] = it }

            // Un fournisseur retiré perd aussi son cache.
            try {
                // Every .json file not named after a current provider is deleted, and any error is
                // ignored.
                CatalogRepository.dir.listFiles()?.filter { f ->
                    f.name.endsWith(".json") && xt.none {
                        f.name == "vod_${it.id}.json" || f.name == "series_${it.id}.json"
                    }
                }?.forEach { it.delete() }
            } catch (e: Exception) {
            }

            // Accumulés au fil de l'eau.
            val allMovies = ArrayList<Movie>()
            val allSeries = ArrayList<Series>()
            val mCats = LinkedHashMap<String, VodCategory>()
            val sCats = LinkedHashMap<String, VodCategory>()
            var oldest = Long.MAX_VALUE
            var failed: String? = null
            var staleAt = 0L

            // There are four steps per provider, so the provider at index 1 of 3 reports steps 5
            // to 8 of 12.
            val total = xt.size * 4
            // The lists are copied so that a published snapshot does not change as later providers
            // append to them.
            fun publish() = CatalogRepository.apply(
                ArrayList(allMovies), ArrayList(allSeries),
                mCats.values.toList(), sCats.values.toList(), sig,
            )

            xt.forEachIndexed { pi, p ->
                val mf = File(CatalogRepository.dir, "vod_${p.id}.json")
                val sf = File(CatalogRepository.dir, "series_${p.id}.json")
                // Both files must exist, but only the movies file's age is checked against 12
                // hours (TTL_MS).
                val cacheFresh = !force && mf.exists() && sf.exists() &&
                    System.currentTimeMillis() - mf.lastModified() < CatalogRepository.TTL_MS

                if (cacheFresh) {
                    // Cache récent : rien à télécharger, juste relire.
                    CatalogRepository.report(onProgress, "Lecture du cache…")
                    CatalogRepository.readMovies(mf, p.id, allMovies, mCats)
                    CatalogRepository.readSeries(sf, p.id, allSeries, sCats)
                    oldest = min(oldest, mf.lastModified())
                    // Publishing after each provider shows partial results while the rest load.
                    publish()
                    return@forEachIndexed
                }

                val name = p.name
                val moviesOk = CatalogRepository.step(pi * 4 + 1, total, "Films « $name » : catégories", onProgress) {
                    mCats.putAll(CatalogRepository.fetchCategories(p, "get_vod_categories"))
                } && CatalogRepository.step(pi * 4 + 2, total, "Films « $name »", onProgress) {
                    CatalogRepository.fetchMovies(p, allMovies, mCats, it, mf)
                }

                // Échec du téléchargement des films : on relit l'ancien cache s'il existe.
                if (!moviesOk && mf.exists()) {
                    CatalogRepository.readMovies(mf, p.id, allMovies, mCats)
                    staleAt = max(staleAt, mf.lastModified())
                }
                publish()

                // Series are attempted only when the movies succeeded; otherwise the && skips both
                // series steps and the old series cache is re-read below.
                val seriesOk = moviesOk && CatalogRepository.step(pi * 4 + 3, total, "Séries « $name » : catégories", onProgress) {
                    sCats.putAll(CatalogRepository.fetchCategories(p, "get_series_categories"))
                } && CatalogRepository.step(pi * 4 + 4, total, "Séries « $name »", onProgress) {
                    CatalogRepository.fetchSeries(p, allSeries, sCats, it, sf)
                }

                if (!seriesOk && sf.exists()) {
                    CatalogRepository.readSeries(sf, p.id, allSeries, sCats)
                    staleAt = max(staleAt, sf.lastModified())
                }
                publish()

                // Only a fully downloaded provider counts as now; a failure keeps only the last
                // failing provider's message, since each one overwrites the previous.
                if (moviesOk && seriesOk) oldest = min(oldest, System.currentTimeMillis())
                else failed = "« ${p.name} » : ${CatalogRepository.lastError}"
            }

            if (failed != null) {
                // On garde TOUT ce qu'on a pu lire.
                CatalogRepository.failure = failed
                // This is the newest timestamp among the stale caches re-read; it stays 0 when no
                // cache could stand in.
                CatalogRepository.offlineSince = staleAt
                // Surtout pas un loadedAt frais : sinon la prochaine ouverture
                // considérerait à tort que tout va bien.
                CatalogRepository.loadedAt = 0L
                CatalogRepository.progress = failed
            } else {
                CatalogRepository.failure = null
                CatalogRepository.offlineSince = 0L
                // L'âge du catalogue est celui de sa plus vieille source ; sans aucune, maintenant.
                CatalogRepository.loadedAt =
                    if (oldest == Long.MAX_VALUE) System.currentTimeMillis() else oldest
            }

            CatalogRepository.report(onProgress, "")
            return CatalogRepository.hasContent

        } finally {
            CatalogRepository.loading = false
        }
    }
}
