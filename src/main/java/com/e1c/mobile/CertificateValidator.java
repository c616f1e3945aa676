/*
 * Checks an X.509 chain, where the certificate under test comes first, step by step: every
 * certificate's dates, then a PKIX path to the trust anchors from CryptoStore, built once without
 * and once with revocation, then the extended key usage given at construction. The chain must hold
 * at least one certificate.
 */
package com.e1c.mobile;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

// Answers 0 when the checks pass, else the first failing one:
// 2 validity dates, 3 trust, 4 revocation, 5 extended key usage.
class CertificateValidator {
    private static final String ANY_USAGE = "2.5.29.37.0";

    private String usage;

    CertificateValidator(String usage) {
        this.usage = usage;
    }

    int validate(X509Certificate[] chain, boolean checkValidity, boolean checkTrust, boolean checkRevocation) {
        if(checkValidity) {
            try {
                for(X509Certificate cert : chain)
                    cert.checkValidity();
            } catch(CertificateException e) {
                return 2;
            }
        }

        // Trust and revocation each need their own path build, because only the second one turns
        // revocation checking on.
        if(checkTrust && !buildPath(chain, false))
            return 3;

        if(checkRevocation && !buildPath(chain, true))
            return 4;

        // The usage check has no flag of its own; it is skipped only when usage is null or empty.
        if(!usageAllowed(chain[0]))
            return 5;

        return 0;
    }

    private static boolean buildPath(X509Certificate[] chain, boolean checkRevocation) {
        try {
            Set<TrustAnchor> anchors = CryptoStore.getTrustAnchors();

            // Without revocation checking, a certificate that is itself an anchor passes without
            // building a path. With revocation checking, a path is always built.
            if(!checkRevocation)
                for(TrustAnchor anchor : anchors)
                    if(chain[0].equals(anchor.getTrustedCert()))
                        return true;

            X509CertSelector target = new X509CertSelector();
            target.setCertificate(chain[0]);

            // An empty anchor set makes this constructor throw; the catch below counts that as a
            // failure.
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            // The chain's own certificates are the store the builder draws intermediates from.
            params.addCertStore(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Arrays.asList(chain))));
            params.setRevocationEnabled(checkRevocation);

            CertPathBuilder.getInstance("PKIX").build(params);
            return true;
        } catch(GeneralSecurityException e) {
            Utils.error("CertificateValidator: " + e);
            return false;
        }
    }

    private boolean usageAllowed(X509Certificate cert) {
        if(usage == null || usage.isEmpty())
            return true;

        try {
            List<String> usages = cert.getExtendedKeyUsage();
            // A certificate with no extended key usage extension gets null here and is allowed, as
            // is one listing ANY_USAGE. A malformed extension counts as not allowed.
            return usages == null || usages.contains(usage) || usages.contains(ANY_USAGE);
        } catch(CertificateParsingException e) {
            return false;
        }
    }
}
