/*
 * Stand-in for the box's adb daemon in TCP mode (adbd, a device part, not rebuilt here). It listens on
 * 127.0.0.1 (a free port) and answers every byte it receives with the same byte, keeping what it
 * received. start() also sets what adbd in TCP mode shows on a box, the system properties
 * service.adb.tcp.port (its port) and init.svc.adbd ("running"), on the host Robolectric plays, so the
 * app finds the port the way it does on a box (DeviceInfo.adbReport through StaticCallback 16).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdbDaemon implements Closeable {
    public final ServerSocket listener;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    private AdbDaemon(ServerSocket listener) {
        this.listener = listener;
    }

    /** Starts listening and points the device's adb TCP port property at it. */
    public static AdbDaemon start() throws IOException {
        AdbDaemon daemon = new AdbDaemon(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        Thread accept = new Thread(daemon::acceptLoop, "adbd-standin");
        accept.setDaemon(true);
        accept.start();
        android.os.SystemProperties.set("service.adb.tcp.port", String.valueOf(daemon.port()));
        android.os.SystemProperties.set("init.svc.adbd", "running");
        return daemon;
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** Everything received so far, over all connections. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public int connections() {
        return clients.size();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                clients.add(client);
                Thread echo = new Thread(() -> echo(client), "adbd-standin-conn");
                echo.setDaemon(true);
                echo.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void echo(Socket client) {
        byte[] buffer = new byte[8192];
        try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side went away
        }
    }

    @Override
    public void close() throws IOException {
        listener.close();
        for (Socket client : clients) {
            client.close();
        }
        android.os.SystemProperties.set("service.adb.tcp.port", "");
    }
}
