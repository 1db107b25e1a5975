package com.hp.tpd.share.certificate;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The web server's keystore (webserver.p12 in the server's base directory): the key and
 * certificate the server serves HTTPS with, under the entry alias. A self-signed one for
 * localhost is made when the keystore does not exist yet.
 */
public class WebServerKeyStoreManager {

    private static final String ENTRY_ALIAS = "webserver";

    private static final char[] PASSWORD = "webserver".toCharArray();

    private final File file = ServerConfig.getDataFile("webserver.p12");

    private final KeyStore keyStore;

    public WebServerKeyStoreManager() throws BaseException {
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, PASSWORD);
                }
            } else {
                keyStore.load(null, null);
                generateSelfSignedCertificate();
            }
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read the web server keystore " + file + ": " + e.getMessage(), 500, e);
        }
    }

    public String getEntryAlias() {
        return ENTRY_ALIAS;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getPassword() {
        return new String(PASSWORD);
    }

    /**
     * Replaces the server's key and certificate with a new self-signed one for localhost, valid
     * for ten years, and saves the keystore.
     */
    public void generateSelfSignedCertificate() throws BaseException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(3650)), name,
                    pair.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
            Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            keyStore.setKeyEntry(ENTRY_ALIAS, pair.getPrivate(), PASSWORD, new Certificate[] { certificate });
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, PASSWORD);
            }
        } catch (Exception e) {
            throw new BaseException("Cannot make the self-signed web server certificate: " + e.getMessage(), 500, e);
        }
    }

    /** The certificate chain of the entry alias, its own certificate first. */
    public X509Certificate[] getCertificateChain(String alias) throws StoreManagerException {
        try {
            Certificate[] chain = keyStore.getCertificateChain(alias);
            return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        } catch (Exception e) {
            throw new StoreManagerException("No certificate chain " + alias + " in " + file, e);
        }
    }

    /** The certificate of the PEM text. */
    public Certificate parseCertificate(String pem) throws CertificateException {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /** Removes the entry alias (if any) and saves the keystore. */
    public void deleteCertificate(String alias) throws Exception {
        keyStore.deleteEntry(alias);
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
    }
}
