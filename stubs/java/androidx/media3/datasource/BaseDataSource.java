/* Stand-in for media3's BaseDataSource (media3 is not served here): tells its transfer listeners of each transfer. */
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        // Media3 rejects a null listener at once, but this stub adds it, so the null fails only at
        // the next transfer callback.
        if (!listeners.contains(transferListener)) listeners.add(transferListener);
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener listener : listeners) listener.onTransferInitializing(this, dataSpec, isNetwork);
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) listener.onTransferStart(this, dataSpec, isNetwork);
    }

    protected final void bytesTransferred(int bytes) {
        for (TransferListener listener : listeners) listener.onBytesTransferred(this, dataSpec, isNetwork, bytes);
    }

    protected final void transferEnded() {
        for (TransferListener listener : listeners) listener.onTransferEnd(this, dataSpec, isNetwork);
        dataSpec = null;
    }
}
