/*
 * Opens an asset synchronously when asked to load and hands the result or the IOException to the
 * callback. It keeps the opened object so cleanup can release it later; subclasses only choose how
 * to open and close their data type.
 */
package data.io;

import android.content.res.AssetManager;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;

/**
 * Loads data of one type from an asset path (Glide's AssetPathFetcher).
 *
 * @param <T> The type of data the asset opens as.
 */
public abstract class AssetFetcher<T> implements DataFetcher<T> {
    private static final String TAG = "AssetPathFetcher";
    private final String assetPath;
    private final AssetManager assetManager;
    private T data;

    public AssetFetcher(AssetManager assetManager, String assetPath) {
        this.assetManager = assetManager;
        this.assetPath = assetPath;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super T> callback) {
        try {
            // Stored in the field because cleanup runs separately and must close this same object.
            data = openAsset(assetManager, assetPath);
        } catch (IOException e) {
            // The debug message is written only when the tag is enabled for debug logging; the
            // failure reaches the callback either way.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Failed to load data from asset manager", e);
            }
            callback.onLoadFailed(e);
            return;
        }
        callback.onDataReady(data);
    }

    @Override
    public void cleanup() {
        // Null when loading failed or never ran, so there is nothing to close; a failure while
        // closing is dropped.
        if (data == null) {
            return;
        }
        try {
            close(data);
        } catch (IOException e) {
            // Ignored.
        }
    }

    /**
     * Opening finishes inside loadData before it returns, so there is no pending work to stop.
     */
    @Override
    public void cancel() {
        // Do nothing.
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    /** Opens the asset at the given path. */
    protected abstract T openAsset(AssetManager assetManager, String path) throws IOException;

    /** Closes the data opened by {@link #openAsset}. */
    protected abstract void close(T data) throws IOException;
}
