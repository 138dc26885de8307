// Stand-in for the Flutter engine's Dart executor: one end of an in-process messenger whose other
// end, getDartMessenger(), is where the Dart side (here the example or a test) sends its calls and
// receives events. Messages are passed as objects, on the thread that sends them.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final DartExecutor peer;

    public DartExecutor() {
        peer = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.peer = peer;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart end of this messenger. */
    public BinaryMessenger getDartMessenger() {
        return peer;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = peer.handlers.get(channel);
        BinaryReply reply = callback != null ? callback : r -> { };
        // Nobody listens on the other end: the reply is empty, as for an unknown method.
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(message, reply);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
