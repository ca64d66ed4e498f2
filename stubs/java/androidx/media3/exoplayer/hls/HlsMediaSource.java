// Stand-in of media3's HLS module (androidx.media3:media3-exoplayer-hls), which no registry here serves.
// DefaultMediaSourceFactory loads HlsMediaSource.Factory by name for ".m3u8" addresses (catch-up replays).
// This one reads a media playlist (following the first variant of a master playlist) and plays its
// segments in order as progressive media: no live refresh, no adaptive switching, no encryption.
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource extends CompositeMediaSource<Integer> {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        /**
         * The provider is ignored, so sources built here get no DRM session; media3's factory
         * keeps it for the sources it creates.
         */
        @Override public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) { return this; }

        /**
         * The policy is dropped too, whereas media3's factory passes it on; here segments load
         * under ProgressiveMediaSource's default policy.
         */
        @Override public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) { return this; }

        @Override public int[] getSupportedTypes() { return new int[] {C.CONTENT_TYPE_HLS}; }

        @Override public HlsMediaSource createMediaSource(MediaItem item) { return new HlsMediaSource(item, dataSourceFactory); }
    }

    private final MediaItem item;
    private final DataSource.Factory dataSourceFactory;
    private volatile IOException error;
    private volatile boolean released;
    private MediaSource child;

    private HlsMediaSource(MediaItem item, DataSource.Factory dataSourceFactory) {
        this.item = item;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override public MediaItem getMediaItem() { return item; }

    @Override
    protected void prepareSourceInternal(TransferListener transferListener) {
        super.prepareSourceInternal(transferListener);
        released = false;
        Handler handler = Util.createHandlerForCurrentLooper();
        Uri playlist = item.localConfiguration.uri;
        new Thread(() -> {
            try {
                ConcatenatingMediaSource2.Builder segments = segments(playlist, 0);
                handler.post(() -> { if (!released) { child = segments.build(); prepareChildSource(0, child); } });
            } catch (IOException e) {
                error = e;
            }
        }, "hls-playlist").start();
    }

    /** The segments of [playlist], each with its #EXTINF duration, as one concatenated source. */
    private ConcatenatingMediaSource2.Builder segments(Uri playlist, int depth) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        String text;
        try {
            source.open(new DataSpec(playlist));
            text = new String(DataSourceUtil.readToEnd(source), StandardCharsets.UTF_8);
        } finally {
            DataSourceUtil.closeQuietly(source);
        }
        if (!text.startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist: " + playlist);
        ConcatenatingMediaSource2.Builder out = new ConcatenatingMediaSource2.Builder().setMediaItem(item);
        ProgressiveMediaSource.Factory progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
        long durationMs = C.TIME_UNSET;
        boolean variant = false;
        int count = 0;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                durationMs = (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                variant = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                Uri uri = UriUtil.resolveToUri(playlist.toString(), line);
                if (variant && depth == 0) return segments(uri, 1);
                out.add(progressive.createMediaSource(MediaItem.fromUri(uri)), durationMs);
                durationMs = C.TIME_UNSET;
                count++;
            }
        }
        if (count == 0) throw new IOException("Empty HLS playlist: " + playlist);
        return out;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) throw error;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void onChildSourceInfoRefreshed(Integer id, MediaSource source, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return child.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod period) { child.releasePeriod(period); }

    @Override
    protected void releaseSourceInternal() {
        released = true;
        child = null;
        super.releaseSourceInternal();
    }
}
