/*
 * Serves connections on the loopback address and passes each accepted socket on through the
 * inherited acceptConnection. loadCredentials decrypts an embedded certificate and RSA key and
 * keeps the resulting TLS server socket factory in a static field. Instances run bind, which
 * creates a fresh unbound server socket, then startListening, which binds it and starts a
 * ListenerThread looping on acceptSocket. An accepted socket waits in pendingSocket until
 * completeAccept attaches it to a TlsSocketConnection or rejectPendingSocket closes it. stop and
 * acceptSocket coordinate through the accepting and closeRequested flags under one lock.
 */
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
    /**
     * Set only by initSslContext and read by bind when the plain-socket switch is off, so
     * loadCredentials must have succeeded before such a bind, or createServerSocket is called on
     * null.
     */
    static SSLServerSocketFactory serverSocketFactory;

    // The listener's own RSA key (PKCS#8) and self-signed certificate, encrypted with CipherUtil
    static byte[] encryptedPrivateKey = {-73, 17, -52, 9, 81, -60, 49, 77, -35, -117, 46, 119, 90, 89, -79, -109, 102, 61, -116, 0, 86, -100, 46, 124, 102, 86, -3, 24, 108, 21, 32, 48, -111, -29, 3, -10, -91, 62, 101, 47, 53, -22, -48, 32, -118, 26, -72, -70, 70, 76, 36, -24, 112, -9, -44, -86, 27, -120, 68, 59, -99, -8, -59, -78, -11, 92, -46, 111, -117, -68, -116, -5, 56, -22, 112, 7, -127, 4, 67, -82, 38, -64, 55, -40, 70, 3, 105, 5, 102, 66, -108, 80, 46, -54, 32, -58, 119, -46, 112, 24, 70, 42, 107, -6, -89, 99, 19, 96, -9, -94, 2, -73, 38, -125, 71, -117, 75, 61, -1, -48, -7, -91, -10, -98, -56, 88, 0, -88, 91, -122, -41, 6, -23, -33, 47, 58, -15, -8, 19, 99, -80, 47, -34, -37, -75, 118, -95, 43, -81, -65, 126, -98, -74, 123, 62, 113, 122, -9, 75, 6, 14, 124, 6, -75, 107, -108, -15, -54, -117, 115, 84, 62, 59, -78, -95, -92, 67, -29, -126, 12, -25, 115, -15, -15, -24, 40, 8, -111, -106, 44, -110, 12, 54, -88, -12, 53, -12, 68, 44, 87, 106, -73, -101, 123, 96, 68, 42, 80, -9, 48, -126, -51, -4, 76, -122, -10, 84, -19, 26, 107, -3, -98, -104, 112, -89, 11, 49, -40, 123, -56, 66, -80, 8, 90, -1, -54, 94, -7, 0, 16, 52, -114, 117, -52, -71, -54, 44, 78, -79, 13, 21, 99, 67, -32, 7, 100, 103, -77, 98, -53, 37, -101, -18, 74, 33, -4, 8, 83, -110, -76, -100, 69, 14, 76, 18, -34, 41, 19, 24, 17, -93, 54, 61, 79, -58, 28, 79, 45, 82, 109, -82, -14, -6, 50, 46, -48, 122, 78, -126, 100, -112, 77, 107, 83, -83, 119, 43, -92, -19, -105, -115, 6, 13, 83, 108, -95, 21, -86, -67, 13, 86, 71, 14, -53, -77, -119, 4, 50, -5, -71, -128, 76, -52, -29, -39, -8, 35, 17, -78, 64, -93, 74, 78, 110, -27, -60, 102, 62, 37, 120, -8, -108, 95, -101, -9, 104, 23, 84, -128, -42, -113, -4, -4, 121, 9, -35, 19, 26, 94, -13, -26, 127, -77, -85, -109, -3, -1, 65, 66, 104, 102, 24, -99, -3, -105, 44, 37, -30, -127, -111, -71, 99, 63, 73, -47, 73, 51, 120, -58, 41, 82, 105, -35, -34, -26, 14, -71, -127, -35, -124, 63, 14, -13, -118, 85, 36, 37, -89, -70, -63, -106, 115, -110, -3, 66, -17, 18, -76, 107, -25, 80, 43, -84, -107, 17, 63, 116, 0, -86, -62, 30, -4, 83, -53, -6, 102, 32, -30, -73, -22, 33, -121, -92, 93, -97, 96, -96, -113, -128, 50, 94, -124, 72, 85, 2, 71, 62, -110, -107, -18, -13, 0, 88, -12, -106, -96, -92, 124, 89, 59, -49, 56, 77, 81, 64, 82, 100, 110, -74, -47, 126, 58, 18, 120, -25, -128, 92, 98, 1, 38, 65, -29, -7, -64, 96, -4, -123, -80, -101, 117, -53, -111, -9, 53, 37, 65, 19, -6, -83, -74, 102, -53, -54, -16, 33, -26, -122, -110, -90, -86, -7, 23, -120, 68, 95, -128, 48, -100, -37, -108, 109, 74, 16, 13, 29, -103, 103, -123, -69, -72, -90, 83, 36, 1, -66, 82, -30, 99, 76, -16, 86, 126, -74, 111, -66, 99, 78, 87, 56, 73, -5, -114, 88, -68, 52, -127, 62, -97, -25, 88, 20, 58, -93, 94, -89, 72, 76, 57, -82, 67, -28, -3, 127, -77, 94, 42, 43, -59, -39, 83, 124, 56, -96, 62, 19, -55, -20, -55, -37, 45, -99, 115, 41, 8, -19, -44, 90, -125, 41, -54, -33, 40, 125, 45, -51, -26, 93, 109, -33, 36, 30, -83, 118, -113, 7, -8, 50, 46, -5, 81, 15, -41, 123, -108, -86, -104, -64, 83, 96, -41, -20, -17, -31, 34, 109, 89, 101, -44, 87, 94, 39, -32, -116, 94, 93, -22, 104, 10, 78, -32, 32, -56, -54, -46, 48, -64, 22, 63, -69, 37, -45, -59, -45, -38, -80, 67, -20, 83, 62, 127, 11, 101, 49, 35, 98, -83, 88, 0, 5, -25, -96, 24, 59, -17, -61, -41, -20, 10, -88, 92, -122, 20, -94, -39, -106, 2, 16, 108, -118, 104, -116, -114, 57, 122, -47, 79, 107, 32, -102, -59, -8, 15, -3, -117, 66, -49, 125, 63, -6, 46, 122, 5, -102, 110, -120, 65, -1, -71, 111, -52, -55, 113, -50, 87, -119, -36, 108, 17, 97, 120, -33, -10, 8, -89, -52, -78, 31, 29, -78, 61, -85, 27, 84, 32, 122, 67, -92, 54, -91, -32, -18, 106, 24, -63, -32, -53, -93, -100, -101, -47, -119, 93, -57, -127, -60, 84, -92, -49, -88, -97, 0, -84, 26, -103, 59, -28, -77, -36, -61, 124, -77, 15, 86, -37, 112, 31, -41, 93, 24, -32, 113, -58, -29, 24, -32, -78, 16, -36, 4, 52, -32, 106, 51, 104, -35, -61, 64, -52, -94, 33, -36, -124, -79, 102, -48, 73, 49, -107, 93, -52, 16, -21, 43, -41, 51, -14, -121, -84, 51, 112, 114, -18, 6, -53, -30, 43, 98, -107, -35, 57, 102, 116, 19, 18, 120, 68, -11, -91, 95, 8, 87, 12, -126, -51, -59, 86, -1, -85, 75, 30, -92, -33, -94, -42, 2, 122, 76, 89, -97, -49, -124, -40, -56, 20, -21, -22, 112, 108, 109, -96, 28, -127, -85, 54, 26, -110, -85, -28, -65, -83, 76, 99, -69, -35, 76, 42, -4, 69, -12, 38, -61, 113, -104, -52, -127, 66, -123, -124, -31, -13, -112, 10, 1, -69, -2, -28, 34, 31, -113, -69, 14, -112, -14, -93, -62, -85, -106, -98, -86, -30, -17, -101, 36, -97, 30, -119, 69, 118, 3, -67, -72, 121, -37, 100, 25, -92, 60, 93, -93, 81, -30, 12, -11, -2, -16, -94, -39, 11, 73, 11, -128, 89, -93, -69, -89, -95, 108, -64, 38, 26, 6, 126, -40, -112, -110, -93, 73, 34, -55, -47, -11, 81, 37, 34, -42, -105, 48, 19, -63, 113, 113, -78, -44, 56, -55, -98, 10, -96, 41, 119, -73, 14, -31, -6, -121, 6, 11, -118, 101, -42, 77, 9, -48, -102, 51, 13, -14, 120, -18, 125, 103, -64, 10, -41, -79, -8, 16, -121, -13, -64, 123, 121, -47, -101, 54, 118, 91, -12, -117, -43, 108, -105, -70, 49, -90, -20, -83, -63, 2, 48, 65, 69, -101, -33, -4, 42, 26, -120, -64, -40, -32, 19, 7, -73, -54, 17, -24, -67, -49, -23, -53, 11, -25, 4, 85, -67, -109, 65, 28, 74, 19, -82, -108, 98, 36, 33, -97, 71, 96, 27, -99, -54, -4, 105, -102, -67, 7, 52, 30, -30, -33, -42, -118, 17, 105, -15, 63, 62, -86, -79, 55, -14, 98, 55, -15, 36, -56, -112, 122, -20, -52, 30, -8, -3, 50, -44, -82, 88, -16, -3, -78, -24, 47, -59, 117, 91, 69, -57, -85, -124, 126, -106, 27, -10, 14, -124, -48, 44, -124, -62, -43, -126, 79, 70, -93, 73, 59, -3, 56, -101, 58, -51, -101, 123, 97, -123, -47, -38, 8, 58, -84, 97, -10, 114, 118, 14, 89, 63, 59, -40, -19, -80, 11, -107, 112, 49, 15, 25, -103, -108, -15, -72, 38, -48, -127, 105, -15, 12, 104, 50, 116, -10, 26, 57, 21, 19, 26, -40, -27, 121, -95, 44, -125, -32, 105, -113, 121, 103};

    static byte[] encryptedCertificate = {-62, 93, 44, 36, 88, -39, -81, 80, -3, -33, 35, 29, 112, -122, 118, 84, -126, -69, -117, 55, 25, -117, 95, -40, -52, -109, 124, 20, -105, 119, -77, 0, -49, -59, 78, -48, -67, 119, 89, -117, -31, -91, 89, -105, -62, 24, 8, -28, -6, 82, -112, -45, -30, 32, -68, 57, 85, -21, 0, -103, -63, -2, -39, -115, -29, 14, -98, -28, -35, 98, -25, -28, -86, 86, 115, -115, -41, 110, 90, -50, 57, 69, 17, -51, -33, 63, 115, -73, -60, 74, 48, 110, 9, 49, 67, 86, 7, 31, 86, -12, 52, 64, 70, -102, 119, -77, 17, -51, 56, -70, -33, 111, -1, 122, -30, 107, -63, 41, 75, 61, 38, -55, -76, -58, 107, 31, 5, 0, 57, 115, -86, -31, 108, 100, -6, 108, -2, 8, -19, -56, 100, -6, -36, -72, -41, 109, -49, 43, 122, 20, 92, 68, 121, 95, -99, -12, -107, -123, -52, -16, 64, 55, -88, -20, 64, 56, 23, 77, 73, 17, -36, -102, -109, 59, 2, -79, -42, 45, -57, -31, -115, -127, -6, 33, 16, 76, -103, -37, -72, -21, 106, 117, 26, -69, -94, 35, -77, 3, 107, 26, 120, 7, 26, -99, -93, 117, -72, -38, -80, 121, -67, 98, 28, -66, 112, 74, 42, -37, 85, 74, -1, 122, -58, 64, 0, -3, 59, 1, 70, 64, -122, -36, 50, 46, 58, 80, -29, -113, 17, 50, 79, 102, -6, 47, -51, -71, -2, 85, 114, -71, -15, -80, -74, 56, -49, 91, 32, -1, -16, -3, 62, 109, -61, 11, -123, 52, -57, -9, 81, -124, -20, -70, 127, -11, -16, 103, 2, 39, 82, 126, -43, -101, 94, 122, -105, -125, -65, 122, -17, 16, 40, -117, 94, 37, -84, 107, 63, -48, 118, 42, 74, -44, 92, -75, -109, -38, -71, -115, 67, -31, -116, -99, 29, -74, -89, -121, -115, 39, 66, 126, 40, 121, 14, -3, 9, 8, -78, 85, -14, 113, 117, -6, -21, 30, 75, 52, -108, -58, -24, 34, 86, -30, 27, -9, 84, -55, 14, 99, -77, 4, 120, 79, 96, 29, 123, -47, 122, -109, -54, 11, -110, 16, 108, -64, 49, 6, -114, -47, -118, 27, -64, -36, 91, -53, 108, -78, -34, -96, -81, 19, 34, 107, 65, 120, 58, 34, -24, -124, -68, -128, -60, -57, 106, -70, 92, -55, -33, 119, -7, 115, 39, -39, -115, -47, -48, 122, 81, 65, -77, 53, -98, 111, 67, -78, 111, -67, 115, 101, 125, -21, 7, 120, -37, -91, -28, -100, -35, 60, 96, 73, 73, -67, -6, -9, 89, -123, -68, -35, -78, 8, 49, 88, -12, -75, 26, 26, -3, -73, 116, -64, -33, -92, -80, -39, 89, 103, 86, -55, -12, 115, 94, 82, 104, 57, 27, -104, 111, 27, -73, -70, -54, 83, -66, 106, 10, -74, 125, -89, 88, -102, -27, -104, -92, -74, 44, -96, -96, 39, -49, 22, 45, -116, -98, -105, 106, -24, -89, 58, 85, 25, 115, -121, 112, -115, -32, 59, 37, 20, 5, -75, -63, -72, 94, 7, 5, -19, 117, 38, 108, -79, 41, -113, -68, -59, -126, -50, -78, 51, 83, -117, -58, -56, -96, 56, -7, -2, 2, 45, -55, -19, 87, 59, 94, -28, -108, -46, 118, 22, 108, 92, -77, -105, 7, -27, 102, -41, 62, 110, -54, 67, -33, -63, -34, 1, 53, 15, 11, 2, 109, 45, -17, 5, 4, -83, 95, -91, -17, -120, -52, -128, -27, 43, -16, -16, -50, 101, 117, -7, -21, 127, 120, -25, 19, -53, 67, -40, -40, -75, 26, 9, -55, -77, -110, -39, 59, 119, -18, -21, 84, 76, 30, -29, -50, -96, 95, -111, 74, -63, -120, 2, 80, 52, 122, 32, 120, -55, 17, 109, 21, 96, -103, 97, -65, -53, -27, -13, -86, -102, 97, -41, 121, -8, -60, -44, 105, 0, 36, -47, -42, -111, 18, -119, 104, 100, 123, -58, 29, 6, -71, 102, -62, -23, -80, -14, 23, 89, -72, 25, 23, 24, -63, 122, 86, -10, -112, 106, -18, 53, 90, 84, 65, 98, -40, 102, 100, -15, 55, -77, -28, -112, 69, -5, 119, -36, -127, 10, -28, 74, -97, 51, -58, -64, -51, 91, -102, -76, 4, 116, -122, 106, 115, 126, -48, -31, 5, 100, 105, 13, 90, 31, -101, -52, -4, -15, 118, -118, 58, 25, 100, -74, -39, -43, 125, -47, 110, -8, -3, -79, 102, 80, -63, -45, -117, -13, -123, -67, -26, -37, -22, 43, -127, 36, -4, 80, 108, 81, 105, -40, 88, -112, -102, 78, -63, 12, 22, -5, -29, -58, -121, -124, 61, 4, 62, -113, -50, -28, 53, -83, 14, -62, -32, -110, 11, -5, 17, -29, 123, 24, -86, -56, -13, -84, 65, 127, 91, 118, 66, 68, 93, -53, 111, 104, 63, -21, 72, 33, -114, 89, -42, 72, 14, 66, 88, -128, -54, 43, -13, -88, -86, -14, 91, -119, 79, -78, -97, -57, -12, 105, -101, -63, 20, 24};

    /**
     * Holds the socket returned by the latest successful accept until completeAccept or
     * rejectPendingSocket consumes it and sets it back to null.
     */
    Socket pendingSocket = null;
    /**
     * True from the moment acceptSocket takes the lock until its accept returns or throws; stop
     * reads it to decide whether a blocked accept must be woken.
     */
    boolean accepting = false;
    /**
     * Set by stop to ask the accept thread to leave; each acceptSocket call clears it in its
     * finally block, so one request is consumed by one call.
     */
    boolean closeRequested = false;
    /**
     * Guards closeRequested and the accepting check between stop and acceptSocket; it is never
     * held while accept itself blocks.
     */
    Lock lock = new ReentrantLock();
    private boolean failed = false;

    ListeningObserver callback;
    ServerSocket serverSocket;
    int port;
    ListenerThread acceptThread;

    /**
     * Signals that a stop was requested; ListenerThread answers it by exiting with failed=false.
     */
    class AcceptInterruptedException extends Exception {
    }

    /**
     * Wraps an accept error that was not caused by a stop, so ListenerThread can count it toward
     * its error limit.
     */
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

    /**
     * Builds the server-side SSL context: decrypt certificate and key, put them into an in-memory
     * keystore, turn that into key managers, and publish the context's server socket factory. Any
     * decryption or parsing failure escapes as one of the declared exceptions and leaves
     * serverSocketFactory unchanged, because it is assigned last.
     */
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

        String password = "BirdieSync USB listener key";

        // Both blobs are decrypted with the same password string; the plain certificate bytes are
        // wrapped in a stream because generateCertificate takes an InputStream.
        byte[] decryptedCertificate = CipherUtil.decrypt(encryptedCertificate, password);
        ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(decryptedCertificate);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInputStream);

        byte[] decryptedPrivateKey = CipherUtil.decrypt(encryptedPrivateKey, password);

        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(decryptedPrivateKey);

        KeyFactory keyFactory;
        // Below API level 28 the RSA key factory is requested explicitly from the provider named
        // BC; from 28 on the platform picks the provider.
        if (Build.VERSION.SDK_INT < 28) {
            keyFactory = KeyFactory.getInstance("RSA", "BC");
        } else {
            keyFactory = KeyFactory.getInstance("RSA");
        }
        PrivateKey privateKey = keyFactory.generatePrivate(privKeySpec);

        keyStore.setCertificateEntry("cert-alias", certificate);

        // The entry password here must equal the one given to keyManagerFactory.init below, or
        // init fails with UnrecoverableKeyException; the one-element certificate array is the
        // key's chain.
        keyStore.setKeyEntry("key-alias", privateKey, "BirdieSync keystore".toCharArray(), new Certificate[]{certificate});

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyStore, "BirdieSync keystore".toCharArray());
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(keyManagers, trustAllCerts, new SecureRandom());
        serverSocketFactory = sc.getServerSocketFactory();
    }

    /**
     * Runs on the accept thread as its last act: the flag is stored before the callback, so
     * hasListeningFailed already reflects this exit when onListeningStopped runs.
     */
    @Override
    public void onThreadExit(boolean failed) {
        TraceLogger.info("Thread exited");
        this.failed = failed;
        callback.onListeningStopped();
    }


    /**
     * The channel must be a TlsSocketConnection and pendingSocket must still hold an accepted
     * socket; the socket then belongs to the channel and this listener drops its reference.
     */
    @Override
    void completeAccept(Channel channel) throws IOException {
        ((TlsSocketConnection) channel).attachSocket(pendingSocket);
        pendingSocket = null;
    }

    /**
     * Stores the manager and port but binds nothing: any existing server socket is shut down and
     * replaced by a new unbound one, leaving the actual bind to startListening.
     */
    @Override
    void bind(ConnectionManager factory, int port) throws Exception {
        this.manager = factory;
        this.port = port;

        // Order matters: stop wakes or marks the accept thread, abortAccept joins it and closes
        // the socket, and the close that follows repeats that, which has no effect on an already
        // closed ServerSocket.
        if (serverSocket != null) {

            TraceLogger.info("Stopping listening (initialization)");
            stop();
            abortAccept();
            TraceLogger.info("Closing server socket");
            serverSocket.close();
            TraceLogger.info("Server socket closed");
        }

        // After the block above the old socket is closed, so it is dropped here and a new one is
        // always created below.
        if (serverSocket != null) {
            if (serverSocket.isClosed()) {
                serverSocket = null;
            }
        }

        if (serverSocket == null) {
            // When the CalendarCompat switch is on, a plain unencrypted ServerSocket is used;
            // otherwise the socket comes from the TLS factory made by loadCredentials.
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
        return serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed();
    }

    @Override
    boolean isThreadRunning() {
        return (acceptThread != null && acceptThread.isAlive());
    }

    /**
     * Requires bind to have run, since serverSocket is used without a null check. Clears the
     * failure and stop flags first, so a stop request left over from a previous run cannot end the
     * new thread at its first acceptSocket.
     */
    @Override
    void startListening() throws Exception {
        failed = false;
        closeRequested = false;
        // Listening is limited to the loopback address, so only processes on this host can
        // connect.
        InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", this.port);

        // A thread still alive is woken by stop before joinThread waits for it; a finished thread
        // is only joined and cleared.
        if (acceptThread != null) {
            if (acceptThread.isAlive()) {
                TraceLogger.warning("Server thread is still alive before listening again => stopping listening");
                stop();
            }
            joinThread();
        }

        // getLocalPort is -1 while unbound, so a fresh socket from bind always binds here, while a
        // socket already bound to this port is reused. The backlog of 3 limits queued connections
        // not yet accepted.
        if (serverSocket.getLocalPort() != port || !serverSocket.isBound()) {
            serverSocket.bind(socketAddress, 3);
        }

        TraceLogger.info("Creating new server thread");
        acceptThread = new ListenerThread(this, this);
        acceptThread.start();
    }

    @Override
    boolean hasListeningFailed() {
        return this.failed;
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
    }

    /**
     * Requires a pending socket from acceptSocket; it is closed and cleared instead of being
     * attached to a channel.
     */
    @Override
    void rejectPendingSocket() throws IOException {

        TraceLogger.warning("Connection rejected (another connection is already present)");
        pendingSocket.close();
        pendingSocket = null;

    }

    /**
     * Asks the accept thread to leave and, if it is blocked in accept, forces that call to return;
     * the lock is held for the whole process, so acceptSocket cannot run its closeRequested checks
     * in between.
     */
    @Override
    void stop() throws Exception {
        if (serverSocket != null) {
            lock.lock();

            try {
                // Set before looking at accepting: if the thread has not yet started an accept,
                // its next acceptSocket call sees this flag under the lock and throws
                // AcceptInterruptedException before accepting.
                closeRequested = true;

                if (!accepting) {
                    // Not already accepting => no connection is waiting
                    return;
                }

                // For an SSLServerSocket the loop below relies on accept returning a connection
                // and then finding closeRequested; a plain ServerSocket is closed instead, and
                // acceptSocket maps the resulting IOException to a clean stop.
                if (serverSocket instanceof SSLServerSocket) {
                    // Connect to the local server to unblock the pending accept
                    int attempt = 0;

                    // The accept thread clears accepting before it waits for the lock held here,
                    // so this loop can see the accept end. Trace: attempt 0 connects at once,
                    // attempts 1 to 4 first sleep 500 ms, and if accepting is still true when
                    // attempt reaches 5 an exception is thrown, after five connections and about
                    // two seconds of sleeping.
                    while (accepting) {
                        if (attempt >= 5) {
                            throw new Exception("Impossible to interrupt accept (" + attempt + " attempts)");
                        } else if (attempt > 0) {
                            Thread.sleep(500);
                            TraceLogger.info("Local server is still accepting => try again");
                        }

                        try {
                            TraceLogger.info("Connecting to local server to interrupt accept: " + serverSocket.getLocalSocketAddress().toString() + ":" + serverSocket.getLocalPort());
                            Socket clientSocket = new Socket();
                            // The 5 ms connect timeout keeps a failing attempt short; the
                            // connection is closed at once, since only the wake-up matters.
                            clientSocket.connect(serverSocket.getLocalSocketAddress(), 5);

                            TraceLogger.info("Closing connection to interrupt accept");
                            clientSocket.close();
                            TraceLogger.info("Connection to local server to interrupt accept was closed");
                        } catch (Exception e) {
                            TraceLogger.errorWithException("Impossible to connect to local server to interrupt accept", e);

                            // A failed connect ends stop quietly only when the accept has already
                            // finished; otherwise the loop counts the attempt and tries again.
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


    /**
     * Joins before closing, and the join has no timeout, so the accept thread must already be on
     * its way out, as arranged by calling stop first.
     */
    @Override
    void abortAccept() throws IOException, InterruptedException {
        joinThread();
        TraceLogger.info("Closing server socket");
        serverSocket.close();
    }

    /**
     * Runs one accept on the listener thread and ends in one of three ways:
     * AcceptInterruptedException when stop asked before or during the accept,
     * AcceptFailedException for any other accept error, or a normal return after the socket is
     * stored and passed to onAccepted, whose exceptions propagate.
     */
    void acceptSocket() throws Exception {
        Socket socket;

        try {
            // Taken inside the try so that every path, including early throws, reaches the finally
            // holding the lock exactly once and its single unlock balances it.
            lock.lock();

            accepting = true;

            if (closeRequested) {
                throw new AcceptInterruptedException();
            }

            // Released before the blocking accept so stop can take the lock and wake it.
            lock.unlock();

            try {
                TraceLogger.info("Accepting connection to server...");
                socket = serverSocket.accept();
                TraceLogger.info("Connection to server accepted");
                // Cleared before the lock is taken again, because stop may be holding the lock
                // while it loops on this flag.
                accepting = false;
            } catch (Exception exception) {
                TraceLogger.info("Exception raised by accept");
                accepting = false;

                lock.lock();
                // A close request combined with an IOException means stop closed the socket; any
                // other combination becomes an AcceptFailedException that ListenerThread counts
                // toward its limit.
                if (closeRequested && exception instanceof IOException) {
                    // Exception was raised because socket.close() was called
                    throw new AcceptInterruptedException();
                } else {
                    // Exception was raised during accept
                    throw new AcceptFailedException(exception);
                }
            }

            // A request that arrived during the accept wins over the new socket: the exception is
            // thrown and the socket is never stored in pendingSocket.
            lock.lock();

            if (closeRequested) {
                throw new AcceptInterruptedException();
            }

        } finally {
            // Both flags are reset on every exit, so each stop request affects at most the one
            // acceptSocket call that observes it.
            accepting = false;
            closeRequested = false;
            try {
                lock.unlock();
            } catch (IllegalMonitorStateException exception) {
                TraceLogger.error("Trying to unlock not hold lock");
            }
        }

        // Stored only after the lock is released, then onAccepted runs on this same listener
        // thread.
        pendingSocket = socket;
        onAccepted();
    }

    public void joinThread() throws InterruptedException {
        // Waits without a timeout for the thread to finish and drops the reference, so
        // isThreadRunning and startListening see no thread.
        if (acceptThread != null) {
            TraceLogger.info("Joining thread");
            acceptThread.join();
            acceptThread = null;
            TraceLogger.info("Thread joined");
        }
    }


    /**
     * Hook called after each stored socket; it delegates to the inherited acceptConnection, and
     * any exception thrown there reaches ListenerThread's general catch, where it is logged and
     * the loop continues.
     */
    void onAccepted() throws Exception {
        acceptConnection();
    }
}
