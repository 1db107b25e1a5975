package com.hp.tpd.share.certificate;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Certificate helpers of the web server's certificate: PEM bundles, self-signed (authority)
 * certificates and authority chains.
 */
public class CSRUtils {

    private static final CSRUtils instance = new CSRUtils();

    private static final Pattern PEM = Pattern.compile("-----BEGIN CERTIFICATE-----.+?-----END CERTIFICATE-----",
            Pattern.DOTALL);

    public static CSRUtils getInstance() {
        return instance;
    }

    /** Whether the certificate is signed with the key (null: its own key, a self-signed certificate). */
    public boolean verifyCertAuthority(X509Certificate cert, PublicKey key) {
        try {
            cert.verify(key == null ? cert.getPublicKey() : key);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * The certificates of a PEM bundle: the first as "server_certificate", the others (if any) as a
     * Set under "ca_certificate".
     */
    public HashMap<String, Object> splitCertificates(String pemBundle) {
        HashMap<String, Object> certificates = new HashMap<String, Object>();
        Set<String> authorities = new LinkedHashSet<String>();
        Matcher matcher = PEM.matcher(pemBundle);
        while (matcher.find()) {
            if (certificates.isEmpty()) {
                certificates.put("server_certificate", matcher.group());
            } else {
                authorities.add(matcher.group());
            }
        }
        if (!authorities.isEmpty()) {
            certificates.put("ca_certificate", authorities);
        }
        return certificates;
    }

    /** The path from the certificate through the intermediates to one of the roots; fails when there is none. */
    public PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, Set<X509Certificate> trustedRoots,
            Set<X509Certificate> intermediates) throws GeneralSecurityException {
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate root : trustedRoots) {
            anchors.add(new TrustAnchor(root, null));
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
        parameters.setRevocationEnabled(false);
        List<X509Certificate> certificates = new ArrayList<X509Certificate>(intermediates);
        certificates.add(cert);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates)));
        return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
    }

    /**
     * The authority chain in order, alias to PEM: "root", then "intermediate1", "intermediate2" ...
     * each issued by the one before.
     */
    public Map<String, String> getOrderOfCAChain(Set<X509Certificate> roots, Set<X509Certificate> intermediates)
            throws GeneralSecurityException {
        Map<String, String> chain = new LinkedHashMap<String, String>();
        List<X509Certificate> left = new ArrayList<X509Certificate>(intermediates);
        for (X509Certificate issuer = roots.isEmpty() ? null : roots.iterator().next(); issuer != null;) {
            chain.put(chain.isEmpty() ? "root" : "intermediate" + chain.size(), "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder().encodeToString(issuer.getEncoded()) + "\n-----END CERTIFICATE-----");
            X509Certificate next = null;
            for (X509Certificate cert : left) {
                if (cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                    next = cert;
                }
            }
            left.remove(next);
            issuer = next;
        }
        return chain;
    }
}
