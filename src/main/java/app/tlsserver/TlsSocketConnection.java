/*
 * Carries a channel's bytes over one socket, which either connect opens as a TLS client to a host
 * and port or attachSocket takes over from TlsListener after an accept. Both paths set the stream
 * fields and the connected flag that readBytes, writeBytes and isAlive rely on, and close releases
 * them.
 */
package app.tlsserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import com.lanreto.birdiesync.tool.TraceLogger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsSocketConnection extends Channel {
    /**
     * Connect timeout in milliseconds used by connect; reads have no timeout unless setTimeout is
     * called.
     */
    final int connectTimeout = 30000;
    Socket socket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    boolean connected = false;
    ConnectionManager listener = null;

    TlsSocketConnection() {
    }

    /**
     * Closes streams and socket in that order and nulls the streams, which makes later reads and
     * writes fail with their closed-socket messages; the socket field is kept rather than cleared.
     */
    @Override
    void close() throws IOException {

        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }

        if (socket != null) {
            socket.close();
        }

        connected = false;
    }

    @Override
    void stop() throws IOException {
        close();
    }

    /**
     * Each call creates a new TLS context and client socket, replacing any previous socket
     * reference; the 30 s timeout applies only to establishing the connection, and setSoTimeout(0)
     * afterwards makes reads wait without limit.
     */
    @Override
    void connect(String host, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                //No need to implement any code to check the client.
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                //No need to implement any code to check the server.
            }
        }};

        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, new SecureRandom());


        socket = sc.getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(host, port), connectTimeout);

        if (socket.isConnected()) {
            TraceLogger.info("Socket is connected");
        } else {
            TraceLogger.warning("Socket is not connected");
        }

        if (socket.isClosed()) {
            TraceLogger.warning("Socket is closed");
        }

        inputStream = socket.getInputStream();

        inputStream.available();

        outputStream = socket.getOutputStream();

        if (socket.isClosed()) {
            TraceLogger.warning("Socket is closed after getting streams");
        }

        socket.setSoTimeout(0);
        connected = true;
    }

    @Override
    int getTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    void attach(ConnectionManager listener) {
        this.listener = listener;
    }

    @Override
    boolean isAlive() {
        return connected;
    }

    /**
     * Returns at least one byte or throws: a read of 0 or end of stream (-1) is turned into an
     * exception, so a call with length 0, where read returns 0, also throws. A read timeout set
     * through setTimeout surfaces as the stream's SocketTimeoutException.
     */
    @Override
    int readBytes(byte[] buffer, int offset, int length) throws Exception {
        int bytes;

        if (inputStream == null) {
            throw new Exception("Cannot read from closed socket");
        }

        bytes = inputStream.read(buffer, offset, length);

        if (bytes == 0) {
            throw new Exception("Cannot read socket data: 0 bytes returned");
        } else if (bytes == -1) {
            throw new Exception("Cannot read socket data: end of stream reached");
        }

        return bytes;
    }

    @Override
    void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);

    }

    /**
     * Writes all of length bytes in one call and reports length, so the caller never gets a
     * partial count.
     */
    @Override
    int writeBytes(byte[] buffer, int offset, int length) throws Exception {

        if (outputStream == null) {
            throw new Exception("Cannot write to closed socket");
        }

        outputStream.write(buffer, offset, length);

        return length;
    }

    /**
     * Takes the accepted socket as it is, without a connect timeout or a setSoTimeout call, and
     * marks the channel connected.
     */
    void attachSocket(Socket socket) throws IOException {
        this.socket = socket;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        connected = true;
    }
}
