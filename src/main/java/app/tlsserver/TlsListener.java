package app.tlsserver;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.lanreto.birdiesync.tool.CipherUtil;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;

public class TlsListener extends ConnectionServer implements HandshakeCompletedListener, ListenerThread.ThreadExitListener {
    static SSLServerSocketFactory serverSocketFactory;

    // Encrypted PKCS#8 private key (placeholder)
    static byte[] encryptedPrivateKey = {};

    static byte[] encryptedCertificate = {102, -4, 10, 33, -73, 3, -93, 74, -1, 107, 6, 16, 22, -31, -17, 50, 11, 108, 47, -106, -70, -90, -109, -71, -83, -77, 28, -83, -2, 79, -9, 0, -33, 42, 26, 81, -61, 15, -14, -128, -47, 78, -7, -9, -56, 121, 89, -103, -90, 66, -80, 10, 75, -69, -4, -34, -34, 115, -46, -100, 80, -97, -18, 9, -122, 105, 58, 24, -27, -69, -11, 28, -126, 76, 115, -118, 120, -40, 112, -42, 28, 49, 2, -118, 112, 35, -39, 105, 65, 122, 41, -48, -28, 20, 28, -65, 62, -20, 123, 78, -86, -4, -59, -25, -42, 27, 74, 3, -2, -37, -74, 73, 119, 110, -14, 92, 76, 89, -119, 109, 124, 92, -64, 8, -23, -109, -58, 78, 72, -128, -66, -83, -110, 32, -56, -56, -15, 119, 47, 38, -51, -54, -2, 64, -27, -64, -27, 2, 30, 120, -106, -33, -27, -115, -117, 26, -13, -105, -26, -127, -80, 60, -83, 22, 8, -32, -110, 59, -45, -78, -59, 43, -9, -21, 43, 108, 81, -82, -11, -19, 12, 48, 120, -109, 119, 58, 59, 84, -116, 18, 80, 45, 25, 29, 119, 77, 109, -86, -75, 96, -110, 123, -126, 7, -52, -42, -32, 124, 67, -99, 7, -32, 80, 78, -78, 33, 34, 69, -104, -47, -122, 66, -8, 56, -77, -116, 116, -126, 99, -69, 49, 28, -114, 3, 118, 24, -70, -67, -30, -47, -87, -113, -96, 24, 24, 8, -110, 72, -56, -73, -59, -45, -78, -33, -78, -102, 10, -9, 62, 124, 105, 19, 118, -19, 71, -47, -79, -9, -78, -89, 70, 87, -64, 110, 84, 1, -118, -29, 126, -20, -72, -78, -110, -108, -105, -122, 89, 71, -51, -118, -83, 84, -55, -126, -14, -20, -40, -63, 118, -87, -93, 91, -3, 30, 103, -11, 113, -114, -48, 0, 33, 92, 26, 18, -120, 57, -43, 42, -67, -85, -42, 127, -93, 108, 14, 38, 121, -54, -84, 63, -122, -105, -54, 20, -127, 83, 11, -92, -22, 18, -48, -86, -19, 3, -31, -32, -70, -38, 71, -37, -64, -93, -14, -76, -85, 2, 34, -78, -111, 3, 17, 124, 53, -21, 99, -61, -103, -108, 6, 36, -117, -89, 113, 10, 70, -64, 116, -78, 91, -6, 77, 113, -29, 30, 91, -119, 116, 120, -103, -49, -57, -69, 61, 43, 70, 112, 42, -119, 115, 39, 69, -127, -76, -91, 81, 27, -78, -56, -122, 75, 50, -90, 84, 80, 22, 100, 52, 110, -22, -115, -116, 35, 65, 112, -126, -96, 91, -120, 83, 124, 101, -74, 27, 44, 88, 98, 84, -45, 116, 48, -81, -103, -68, -126, -53, -88, 70, -105, 34, 13, 28, -24, 89, 52, 31, -92, 66, -31, 43, -17, 43, -121, 52, -7, -15, 111, -71, 60, -128, 85, 57, -92, 4, 71, 61, -23, 91, -125, 23, 57, -102, -81, 90, 75, -89, 93, 74, -2, -43, -62, 15, -122, 118, 43, 20, -64, -49, -101, -21, -81, -85, 103, 23, -122, 115, -120, 40, -5, 66, 0, -89, -91, -76, 51, -18, -104, 17, -83, -67, 113, -55, 84, 29, -92, -50, 16, -12, -80, 28, -80, -2, 127, -57, 85, 56, 5, 3, -70, -19, 125, 59, 12, -87, 116, -59, -47, -42, -62, -95, -57, 73, 44, -53, 22, 87, 78, 84, -44, -40, 67, 119, 106, -45, -33, 28, -67, 104, -65, -34, 127, 126, 48, 15, -103, -75, -82, 123, -98, -35, 70, -64, 106, 79, -61, 89, -109, 7, 10, 70, -89, 72, -104, 118, 118, 70, 109, -90, 86, 1};

    Socket pendingSocket = null;
    boolean accepting = false;
    boolean closeRequested = false;
    Lock lock = new ReentrantLock();
    private boolean failed = false;

    ListeningObserver callback;
    ServerSocket serverSocket;
    int port;
    ListenerThread acceptThread;

    class AcceptInterruptedException extends Exception {
    }

    class AcceptFailedException extends Exception {

        public Exception cause;

        AcceptFailedException(Exception e) {
            cause = e;
        }
    }


    TlsListener(ListeningObserver callback) {
        this.callback = callback;
        this.serverSocket = null;
        this.port = -1;
        this.acceptThread = null;
    }


    static void loadCredentials() throws IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        initSslContext();
    }

    static void initSslContext() throws IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);

        char[] pin = "CIPHER_PASSWORD_PLACEHOLDER".toCharArray();
        String password = new String(pin);

        byte[] decryptedCertificate = CipherUtil.decrypt(encryptedCertificate, password);
        ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(decryptedCertificate);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInputStream);

        byte[] decryptedPrivateKey = CipherUtil.decrypt(encryptedPrivateKey, password);

        PKCS8EncodedKeySpec privKeySpec;

        privKeySpec = new PKCS8EncodedKeySpec(decryptedPrivateKey);

        KeyFactory keyFactory;
        if (Build.VERSION.SDK_INT < 28) {
            keyFactory = KeyFactory.getInstance("RSA", "BC");
        } else {
            keyFactory = KeyFactory.getInstance("RSA");
        }
        PrivateKey privateKey = keyFactory.generatePrivate(privKeySpec);

        keyStore.setCertificateEntry("cert-alias", certificate);

        keyStore.setKeyEntry("key-alias", privateKey, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray(), new Certificate[]{certificate});

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(keyManagers, trustAllCerts, new SecureRandom());
        serverSocketFactory = sc.getServerSocketFactory();
    }

    @Override
    public void onThreadExit(boolean failed) {
        TraceLogger.info("Thread exited");
        this.failed = failed;
        callback.onListeningStopped();
    }


    @Override
    void completeAccept(Channel channel) throws IOException {
        ((TlsSocketConnection) channel).attachSocket(pendingSocket);
        pendingSocket = null;
    }

    @Override
    void bind(ConnectionManager factory, int port) throws Exception {
        this.manager = factory;
        this.port = port;

        if (serverSocket != null) {

            TraceLogger.info("Stopping listening (initialization)");
            stop();
            abortAccept();
            TraceLogger.info("Closing server socket");
            serverSocket.close();
            TraceLogger.info("Server socket closed");
        }

        if (serverSocket != null) {
            if (serverSocket.isClosed()) {
                serverSocket = null;
            }
        }

        if (serverSocket == null) {
            if (CalendarCompat.getInstance().enabled) {
                this.serverSocket = new ServerSocket();
            } else {
                TraceLogger.info("New server");
                this.serverSocket = serverSocketFactory.createServerSocket();
            }
        }
    }

    @Override
    boolean isBound() {
        return serverSocket != null && serverSocket.isBound();
    }

    @Override
    boolean isThreadRunning() {
        return (acceptThread != null && acceptThread.isAlive());
    }

    @Override
    void start2() throws Exception {
        failed = false;
        closeRequested = false;
        InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", this.port);

        if (acceptThread != null) {
            if (acceptThread.isAlive()) {
                TraceLogger.warning("Server thread is still alive before listening again => stopping listening");
                stop();
            }
            joinThread();
        }

        if (serverSocket.getLocalPort() != port || !serverSocket.isBound()) {
            serverSocket.bind(socketAddress, 3);
        }

        TraceLogger.info("Creating new server thread");
        acceptThread = new ListenerThread(this, this);
        acceptThread.start();
    }

    @Override
    boolean isListening() {
        return this.failed;
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
    }

    @Override
    void close() throws IOException {

        TraceLogger.warning("Connection rejected (another connection is already present)");
        pendingSocket.close();
        pendingSocket = null;

    }

    @Override
    void stop() throws Exception {
        if (serverSocket != null) {
            lock.lock();

            try {
                closeRequested = true;

                if (!accepting) {
                    // Not already accepting => no connection is waiting
                    return;
                }

                if (SSLServerSocket.class.isInstance(serverSocket)) {
                    // Connect to the local server to unblock the pending accept
                    int attempt = 0;

                    while (accepting) {
                        if (attempt >= 5) {
                            throw new Exception("Impossible to interrupt accept (" + attempt + " attempts)");
                        } else if (attempt > 0) {
                            Thread.sleep(500);
                            TraceLogger.info("Local server is still accepting => try again");
                        }

                        try {
                            TraceLogger.info("Connecting to local server to interrupt accept: " + serverSocket.getLocalSocketAddress().toString() + ":" + serverSocket.getLocalPort());
                            java.net.Socket clientSocket = new java.net.Socket();
                            clientSocket.connect(serverSocket.getLocalSocketAddress(), 5);

                            TraceLogger.info("Closing connection to interrupt accept");
                            clientSocket.close();
                            TraceLogger.info("Connection to local server to interrupt accept was closed");
                        } catch (Exception e) {
                            TraceLogger.errorWithException("Impossible to connect to local server to interrupt accept", e);

                            if (!accepting) {
                                TraceLogger.info("Local server was no longer accepting");
                                return;
                            }
                        }

                        attempt++;
                    }
                } else {
                    serverSocket.close();
                }
            } finally {
                lock.unlock();
            }
        } else {
            TraceLogger.info("Server is null => no need to stop listening");
        }
    }


    @Override
    void abortAccept() throws IOException, InterruptedException {
        joinThread();
        TraceLogger.info("Closing server socket");
        serverSocket.close();
    }

    void acceptConnection2() throws Exception {
        Socket socket;

        try {
            lock.lock();

            accepting = true;

            if (closeRequested) {
                throw new AcceptInterruptedException();
            }

            lock.unlock();

            try {
                TraceLogger.info("Accepting connection to server...");
                socket = serverSocket.accept();
                TraceLogger.info("Connection to server accepted");
                accepting = false;
            } catch (Exception exception) {
                TraceLogger.info("Exception raised by accept");
                accepting = false;

                lock.lock();
                if (closeRequested && IOException.class.isInstance(exception)) {
                    // Exception was raised because socket.close() was called
                    throw new AcceptInterruptedException();
                } else {
                    // Exception was raised during accept
                    throw new AcceptFailedException(exception);
                }
            }

            lock.lock();

            if (closeRequested) {
                throw new AcceptInterruptedException();
            }

        } finally {
            accepting = false;
            closeRequested = false;
            try {
                lock.unlock();
            } catch (IllegalMonitorStateException exception) {
                TraceLogger.error("Trying to unlock not hold lock");
            }
        }

        pendingSocket = socket;
        onAccepted();
    }

    public void joinThread() throws InterruptedException {
        if (acceptThread != null) {
            TraceLogger.info("Joining thread");
            acceptThread.join();
            acceptThread = null;
            TraceLogger.info("Thread joined");
        }
    }


    void onAccepted() throws Exception {
        acceptConnection();
    }
}
