/* Stand-in for media3's media source factory (media3 is not served here): hands the player its data-source factory. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

public class DefaultMediaSourceFactory {
    public final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
