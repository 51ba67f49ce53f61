package unnamed;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** Forwards the remote-session WebSocket's events to its SessionCallback. */
public final class SocketListener extends WebSocketListener {
    public final int kind;
    public final SessionCallback target;

    public SocketListener(int kind, SessionCallback target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        target.opened(webSocket);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        target.received(bytes);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        target.received(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        target.closed(code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        target.closed(code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        target.failed(t);
    }
}
