/*
 * A body that exposes an Okio Sink for writing and can be aborted.
 */
package network;

import okio.Sink;

public interface CancelableBody {

    void abort();

    Sink body();

}
