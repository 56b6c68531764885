package app.download;

/**
 * The listener a {@link DownloadTask} reports to (FileDownloader's FileDownloadListener). No code
 * in this tree calls its methods, so it declares none.
 */
public interface DownloadCallback {
}
