package eu.fenrilio.myplayer

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
) {
    /**
     * True only when versionCode exceeds this build's VERSION_CODE; equal counts as not newer.
     */
    val isNewer get() = versionCode > BuildConfig.VERSION_CODE
}
