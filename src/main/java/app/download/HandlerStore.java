/*
 * Contract for counting and probing id-keyed handlers and for sending start, or pause with a block
 * list, to all of them.
 */
package app.download;

import java.util.List;

/**
 * Handlers kept by int id, to which start and pause messages are sent.
 */
interface HandlerStore {
    boolean hasHandler(int handlerId);

    int size();

    void sendStartToAll();

    void sendPauseToAll(List blockList);
}
