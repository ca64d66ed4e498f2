package eu.fenrilio.myplayer

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory

class MyPlayerApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        Settings.init(this)
        // Net.init comes after Settings.init because the lazily built client reads
        // Settings.dnsMode.
        Net.init(this)                 // shared, replaceable OkHttp — see Net.kt
    }

    // Share Coil's HTTP stack with the app: one connection pool, one DNS choice.
    override fun newImageLoader() = ImageLoader.Builder(this)
        .okHttpClient { Net.client }
        .build()
}
