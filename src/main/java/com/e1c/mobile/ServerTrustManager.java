/*
 * Decides whether a TLS server's certificate chain is accepted. With verify off every chain
 * passes. Otherwise the constructor gathers the given certificates and the CA certificates of the
 * client key store into one in-memory store, and it adds the platform's default trust only when no
 * certificate list was given. checkServerTrusted tries the gathered certificates first and then
 * the platform. Client chains are always rejected.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ServerTrustManager implements X509TrustManager {
    /**
     * When false, checkServerTrusted accepts any chain and no stores are built.
     */
    private boolean verify;
    private X509TrustManager trusted;
    private X509TrustManager platform;

    public ServerTrustManager(byte[][] certChain, boolean verify, KeyStore clientKeys) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        this.verify = verify;
        if(!verify)
            return;

        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store to fill.
        store.load(null, null);
        // One counter numbers both kinds of entries, so aliases such as "chain0", "chain1" and
        // "client2" never clash.
        int count = 0;

        if(certChain != null)
            for(byte[] der : certChain)
            if(der != null)
                store.setCertificateEntry("chain" + count++, CryptoStore.parseCertificate(der, null));

        if(clientKeys != null)
            for(Enumeration<String> e = clientKeys.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                // A key entry contributes its whole chain; a trusted-certificate entry contributes
                // its single certificate.
                Certificate[] certs = clientKeys.isKeyEntry(alias)?
                        clientKeys.getCertificateChain(alias) : new Certificate[] {clientKeys.getCertificate(alias)};

                if(certs != null)
                    for(Certificate cert : certs)
                    if(cert instanceof X509Certificate && ((X509Certificate)cert).getBasicConstraints() != -1)
                        store.setCertificateEntry("client" + count++, cert);
            }

        // When nothing was gathered, trusted stays null.
        if(count > 0)
            trusted = createTrustManager(store);
        // Passing any certificate list, even an empty one, turns off platform trust; if nothing
        // was gathered either, every server check then fails.
        if(certChain == null)
            platform = createTrustManager(null);
    }

    static X509TrustManager createTrustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the platform's default trusted certificates.
        tmf.init(store);

        for(TrustManager tm : tmf.getTrustManagers())
            if(tm instanceof X509TrustManager)
                return (X509TrustManager)tm;

        throw new KeyStoreException("No X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not checked here");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if(!verify)
            return;

        if(trusted != null) {
            try {
                trusted.checkServerTrusted(chain, authType);
                return;
            } catch(CertificateException e) {
                // A failure against the gathered certificates is rethrown unless platform trust is
                // available to try next.
                if(platform == null) throw e;
            }
        }

        if(platform == null)
            throw new CertificateException("Server certificate is not trusted");

        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Only the gathered certificates are reported, never the platform's.
        return trusted != null? trusted.getAcceptedIssuers() : new X509Certificate[0];
    }
}
