package com.hp.tpd.share.certificate;

import com.hp.tpd.share.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Certificate helpers: the pending certificate signing request's file, PEM bundles, and the
 * authority chain of a server certificate.
 */
public class CSRUtils {

    private static final CSRUtils INSTANCE = new CSRUtils();

    public static CSRUtils getInstance() {
        return INSTANCE;
    }

    /** The text of the file at path in the base directory, null when there is none (no CSR is pending). */
    public String readFile(String path) throws IOException {
        File file = ServerConfig.getDataFile(path);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** The object (certificate, key, request) as PEM text. */
    public String toPem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(text)) {
            pem.writeObject(object);
        }
        return text.toString();
    }

    /** Whether the certificate is signed by key (its own when null) and names itself as issuer: a root. */
    public boolean verifyCertAuthority(X509Certificate cert, PublicKey key) {
        try {
            cert.verify(key == null ? cert.getPublicKey() : key);
            return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * The certificates of the PEM bundle: "server_certificate", the first that is no authority,
     * and "ca_certificate", the set of the others (absent when there are none), each as PEM.
     */
    public HashMap<String, Object> splitCertificates(String pemBundle) throws StoreManagerException {
        HashMap<String, Object> certificates = new HashMap<String, Object>();
        Set<String> authorities = new LinkedHashSet<String>();
        try {
            for (Certificate c : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pemBundle.getBytes(StandardCharsets.UTF_8)))) {
                X509Certificate cert = (X509Certificate) c;
                if (cert.getBasicConstraints() < 0 && !certificates.containsKey("server_certificate")) {
                    certificates.put("server_certificate", toPem(cert));
                } else {
                    authorities.add(toPem(cert));
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new StoreManagerException("Not a certificate bundle: " + e.getMessage(), 400, e);
        }
        if (!authorities.isEmpty()) {
            certificates.put("ca_certificate", authorities);
        }
        return certificates;
    }

    /** The path from the server certificate through the intermediates to one of the roots; fails when there is none. */
    public PKIXCertPathBuilderResult verifyCertificate(X509Certificate server, Set<X509Certificate> trustedRoots,
            Set<X509Certificate> intermediates) throws GeneralSecurityException {
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate root : trustedRoots) {
            anchors.add(new TrustAnchor(root, null));
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(server);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
        parameters.setRevocationEnabled(false);
        List<X509Certificate> certs = new ArrayList<X509Certificate>(intermediates);
        certs.add(server);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
        return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
    }

    /**
     * The authorities by alias, as PEM, in chain order: the intermediates from the one the root
     * signed ("intermediate1", "intermediate2" ...) reversed, so that the one nearest the server
     * comes first, then the root ("root").
     */
    public Map<String, String> getOrderOfCAChain(Set<X509Certificate> roots, Set<X509Certificate> intermediates)
            throws IOException {
        List<X509Certificate> down = new ArrayList<X509Certificate>(roots);
        Set<X509Certificate> left = new HashSet<X509Certificate>(intermediates);
        for (int i = 0; i < down.size(); i++) {
            for (X509Certificate cert : left) {
                if (cert.getIssuerX500Principal().equals(down.get(i).getSubjectX500Principal())) {
                    down.add(cert);
                    left.remove(cert);
                    break;
                }
            }
        }
        Map<String, String> chain = new LinkedHashMap<String, String>();
        for (int i = down.size() - 1; i >= 0; i--) {
            chain.put(i == 0 ? "root" : "intermediate" + i, toPem(down.get(i)));
        }
        return chain;
    }
}
