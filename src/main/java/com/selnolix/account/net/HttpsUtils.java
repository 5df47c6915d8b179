/*
 * Turns certificate streams into an SSLSocketFactory and a matching X509TrustManager. The
 * certificates go into a fresh in-memory key store, and a TrustManagerFactory builds a trust
 * manager from that store. An optional BKS key store supplies client key managers, and both feed a
 * TLS SSLContext. The returned SSLParams pairs the context's socket factory with that same trust
 * manager, the pair OkHttp's sslSocketFactory takes.
 */
package com.selnolix.account.net;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds an SSL socket factory that trusts exactly the given certificates and, when a BKS key
 * store is given, presents its key as the client's.
 */
public class HttpsUtils {

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password)
            throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, so only the certificates passed in are
        // trusted, not the system's defaults.
        trustStore.load(null, null);
        int index = 0;
        for (InputStream certificate : certificates) {
            Certificate cert = certificateFactory.generateCertificate(certificate);
            // Aliases "0", "1" and so on give each certificate its own entry; every stream is
            // closed here once it has been read.
            trustStore.setCertificateEntry(Integer.toString(index++), cert);
            certificate.close();
        }
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        KeyManager[] keyManagers = null;
        // With a null bksFile no client key is offered and password is never read, so the tests
        // pass null for both.
        if (bksFile != null) {
            KeyStore clientKeyStore = KeyStore.getInstance("BKS");
            clientKeyStore.load(bksFile, password.toCharArray());
            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientKeyStore, password.toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
        }

        SSLParams sslParams = new SSLParams();
        // The first trust manager the factory returns is cast to X509TrustManager and becomes the
        // context's only trust manager.
        sslParams.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new X509TrustManager[]{sslParams.trustManager}, null);
        sslParams.sSLSocketFactory = sslContext.getSocketFactory();
        return sslParams;
    }
}
