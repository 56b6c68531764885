/*
 * Keeps Android Handlers in a SparseArray keyed by integer id and broadcasts empty messages to
 * them. Start sends message code 2 to every stored handler, and pause sends code 3 only to the
 * handlers whose ids appear in the given list.
 */
package app.download;

import android.os.Handler;
import android.util.SparseArray;

import java.util.List;

class HandlerRegistry implements HandlerStore {
    private final SparseArray<Handler> handlers = new SparseArray<>();

    private void sendStartMessage(Handler handler) {
        handler.sendEmptyMessage(2);
    }

    private void sendPauseMessage(Handler handler) {
        handler.sendEmptyMessage(3);
    }

    @Override
    public boolean hasHandler(int handlerId) {
        return this.handlers.get(handlerId) != null;
    }

    @Override
    public int size() {
        return this.handlers.size();
    }

    @Override
    public void sendStartToAll() {
        for (int i = 0; i < this.handlers.size(); ++i) {
            // Walks by index and resolves each key back through get, so every stored handler
            // receives exactly one start message.
            int iter = this.handlers.keyAt(i);
            sendStartMessage(this.handlers.get(iter));
        }
    }

    @Override
    public void sendPauseToAll(List blockList) {
        // The raw list is read as Integer ids and unboxed to look up each handler.
        for (Integer iter : (List<Integer>) blockList) {
            sendPauseMessage(this.handlers.get(iter.intValue()));
        }
    }
}
