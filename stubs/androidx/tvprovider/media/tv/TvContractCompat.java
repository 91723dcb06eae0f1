package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider's TvContractCompat, which no registry here serves: the Watch
 * Next members that the plug-ins use, over the platform's android.media.tv.TvContract.
 */
public final class TvContractCompat {
    private TvContractCompat() { }

    /**
     * Delegates to the platform TvContract, which has Watch Next only from API 26; androidx builds
     * the same URI itself.
     */
    public static Uri buildWatchNextProgramUri(long id) {
        return TvContract.buildWatchNextProgramUri(id);
    }

    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
        public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;

        private WatchNextPrograms() { }
    }

    public static final class PreviewProgramColumns {
        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES;
        public static final int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;

        private PreviewProgramColumns() { }
    }
}
