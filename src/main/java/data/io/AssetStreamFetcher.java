package data.io;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/** Open an input stream from an asset path. */
public class AssetStreamFetcher extends AssetFetcher {
    /**
     * @param manager The asset manager to use to open the asset.
     * @param path The path of the asset.
     */
    public AssetStreamFetcher(AssetManager manager, String path) { super(manager, path); }

    @Override
    public Class getDataClass() { return InputStream.class; }

    @Override
    protected void close(Object data) throws IOException { closeStream((InputStream) data); }

    /**
     * The stream is opened through the AssetManager, and closing it releases the asset.
     */
    protected void closeStream(InputStream stream) throws IOException { stream.close(); }

    @Override
    protected InputStream openAsset(AssetManager manager, String path) throws IOException {
        return manager.open(path);
    }
}
