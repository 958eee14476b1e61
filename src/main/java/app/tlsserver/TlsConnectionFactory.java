/*
 * Implements the ConnectionManager factory hooks with TLS classes: a one-time credential load for
 * the listener, a fresh TlsSocketConnection for each channel request, and a TlsListener that
 * reports back to this factory.
 */
package app.tlsserver;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TlsConnectionFactory extends ConnectionManager {
    boolean initialized = false;

    public void initialize() throws IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The flag is set only after loadCredentials succeeds, so a call that throws leaves it
        // false and the next call retries the whole load.
        if (initialized) {
            return;
        }

        TlsListener.loadCredentials();
        initialized = true;
    }

    @Override
    Channel createChannel() {
        return new TlsSocketConnection();
    }

    @Override
    ConnectionServer createServer() {
        return new TlsListener(this);
    }
}
