/*
 * Parses DER certificates with an X.509 CertificateFactory that is created once per provider and
 * then reused; a null provider stands for the default one. getTrustAnchors builds a set of
 * TrustAnchors from the issuers the platform trust manager accepts on its first call, and returns
 * the same set afterwards. cleanup empties both caches, so the next calls rebuild them. All three
 * methods lock the class, so the caches are shared safely across threads.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Keeps the certificate factories and the platform's trust anchors between calls.
class CryptoStore {
    /**
     * HashMap allows a null key, so the default-provider factory is cached too.
     */
    private static Map<Provider, CertificateFactory> factories = new HashMap<>();
    private static Set<TrustAnchor> trustAnchors;

    static synchronized X509Certificate parseCertificate(byte[] der, Provider provider) throws CertificateException {
        CertificateFactory factory = factories.get(provider);

        if(factory == null) {
            factory = provider != null?
                    CertificateFactory.getInstance("X.509", provider) : CertificateFactory.getInstance("X.509");
            factories.put(provider, factory);
        }

        return (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(der));
    }

    static synchronized Set<TrustAnchor> getTrustAnchors() throws NoSuchAlgorithmException, KeyStoreException {
        if(trustAnchors == null) {
            // The set is filled completely before it is stored; if building it throws,
            // trustAnchors stays null and the next call tries again.
            Set<TrustAnchor> anchors = new HashSet<>();
            for(X509Certificate cert : ServerTrustManager.createTrustManager(null).getAcceptedIssuers())
                anchors.add(new TrustAnchor(cert, null));

            trustAnchors = anchors;
        }

        return trustAnchors;
    }

    static synchronized void cleanup() {
        factories.clear();
        trustAnchors = null;
    }
}
