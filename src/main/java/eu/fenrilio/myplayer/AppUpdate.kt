package eu.fenrilio.myplayer

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
) {
    /**
     * True only when versionCode exceeds 29; equal counts as not newer.
     */
    val isNewer get() = versionCode > 29
}
