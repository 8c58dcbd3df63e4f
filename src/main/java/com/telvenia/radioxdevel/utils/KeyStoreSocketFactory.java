package com.telvenia.radioxdevel.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * A TLS socket factory built from a key store: the store's keys are offered as client
 * credentials and servers are checked against the platform's trusted certificates.
 * applyAsDefault makes it, with the hostname verifier set on it, the default of every
 * HttpsURLConnection the process opens afterwards.
 */
public class KeyStoreSocketFactory extends SSLSocketFactory {

    private final javax.net.ssl.SSLSocketFactory socketFactory;

    public KeyStoreSocketFactory(KeyStore keyStore) throws GeneralSecurityException {
        this(createSslContext(keyStore).getSocketFactory());
    }

    private KeyStoreSocketFactory(javax.net.ssl.SSLSocketFactory socketFactory) {
        // The Apache parent and the plain factory share one context. The plain one is kept because
        // HttpsURLConnection takes only the javax type.
        super(socketFactory);
        this.socketFactory = socketFactory;
    }

    private static SSLContext createSslContext(KeyStore keyStore) throws GeneralSecurityException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, null);

        // a null store selects the platform's trusted certificates
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom selects the platform's default source.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    public void applyAsDefault() {
        // This is process-wide. It covers connections opened later by any code in the process, not
        // ones already created.
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
    }
}
