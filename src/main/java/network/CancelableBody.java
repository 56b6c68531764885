package network;

import okio.z_2;

/**
 * Something whose body can be read and whose work can be aborted while still in progress.
 */
public interface CancelableBody {

    void abort();

    z_2 body();

}
