package com.hp.tpd.share.certificate;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The web server's keystore (webserver.p12 in the server's base directory): the key and
 * certificate the server serves HTTPS with, under the entry alias. A self-signed one for
 * localhost is made when the keystore does not exist yet. Its trusted certificates are those of
 * the clients the server takes. The same class keeps the other keystores of the base directory.
 */
public class WebServerKeyStoreManager {

    private static final char[] PASSWORD = "webserver".toCharArray();

    private final String entryAlias;

    private final File file;

    private final KeyStore keyStore;

    public WebServerKeyStoreManager() throws BaseException {
        this("webserver.p12", "webserver");
    }

    /**
     * The keystore fileName of the base directory, with its key under entryAlias (self-signed
     * when the file does not exist yet); with a null entryAlias a store of trusted certificates.
     */
    public WebServerKeyStoreManager(String fileName, String entryAlias) throws BaseException {
        this.entryAlias = entryAlias;
        file = ServerConfig.getDataFile(fileName);
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, PASSWORD);
                }
            } else {
                keyStore.load(null, null);
                if (entryAlias != null) {
                    generateSelfSignedCertificate();
                }
            }
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Cannot read the web server keystore " + file + ": " + e.getMessage(), 500, e);
        }
    }

    public String getEntryAlias() {
        return entryAlias;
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
            keyStore.setKeyEntry(entryAlias, pair.getPrivate(), PASSWORD, new Certificate[] { certificate });
            save();
        } catch (Exception e) {
            throw new BaseException("Cannot make the self-signed web server certificate: " + e.getMessage(), 500, e);
        }
    }

    /** The chain of the key entry alias, or the trusted certificate alias alone; 404 when there is none. */
    public X509Certificate[] getCertificateChain(String alias) throws StoreManagerException {
        try {
            Certificate[] chain = keyStore.isKeyEntry(alias) ? keyStore.getCertificateChain(alias)
                    : new Certificate[] { keyStore.getCertificate(alias) };
            if (chain == null || chain[0] == null) {
                throw new StoreManagerException("No certificate " + alias + " in " + file.getName(), 404);
            }
            return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        } catch (KeyStoreException e) {
            throw new StoreManagerException(e.getMessage(), 500, e);
        }
    }

    /** The aliases of the trusted certificates, sorted. */
    public List<String> getTrustedAliases() throws StoreManagerException {
        try {
            List<String> aliases = new ArrayList<String>();
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isCertificateEntry(alias)) {
                    aliases.add(alias);
                }
            }
            Collections.sort(aliases);
            return aliases;
        } catch (KeyStoreException e) {
            throw new StoreManagerException(e.getMessage(), 500, e);
        }
    }

    /** The key of the entry alias (null when there is none). */
    public PrivateKey getPrivateKey() throws StoreManagerException {
        try {
            return (PrivateKey) keyStore.getKey(entryAlias, PASSWORD);
        } catch (GeneralSecurityException e) {
            throw new StoreManagerException(e.getMessage(), 500, e);
        }
    }

    /** Replaces the key and chain of the entry alias, and saves the keystore. */
    public void setKeyEntry(PrivateKey key, X509Certificate[] chain) throws StoreManagerException {
        try {
            keyStore.setKeyEntry(entryAlias, key, PASSWORD, chain);
            save();
        } catch (KeyStoreException e) {
            throw new StoreManagerException(e.getMessage(), 400, e);
        }
    }

    /** Trusts the certificate under alias (replacing a trusted one), and saves the keystore; 400 for a key's alias. */
    public void storeCertificate(String alias, Certificate certificate) throws StoreManagerException {
        try {
            keyStore.setCertificateEntry(alias, certificate);
            save();
        } catch (KeyStoreException e) {
            throw new StoreManagerException("Cannot store " + alias + ": " + e.getMessage(), 400, e);
        }
    }

    /** Removes the entry alias, if there is one, and saves the keystore. */
    public void deleteCertificate(String alias) throws StoreManagerException {
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                save();
            }
        } catch (KeyStoreException e) {
            throw new StoreManagerException(e.getMessage(), 500, e);
        }
    }

    /** The first certificate of the PEM text; 400 when there is none. */
    public Certificate parseCertificate(String pem) throws StoreManagerException {
        try {
            for (Object object : readPem(pem)) {
                if (object instanceof X509CertificateHolder) {
                    return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) object);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new StoreManagerException("Not a certificate: " + e.getMessage(), 400, e);
        }
        throw new StoreManagerException("No certificate in the text", 400);
    }

    /** The first private key of the PEM text, null when there is none. */
    public PrivateKey parsePrivateKey(String pem) throws StoreManagerException {
        try {
            for (Object object : readPem(pem)) {
                if (object instanceof PEMKeyPair || object instanceof PrivateKeyInfo) {
                    return new JcaPEMKeyConverter().getPrivateKey(object instanceof PEMKeyPair
                            ? ((PEMKeyPair) object).getPrivateKeyInfo() : (PrivateKeyInfo) object);
                }
            }
            return null;
        } catch (IOException e) {
            throw new StoreManagerException("Not a private key: " + e.getMessage(), 400, e);
        }
    }

    private static List<Object> readPem(String pem) throws StoreManagerException {
        List<Object> objects = new ArrayList<Object>();
        try (PEMParser parser = new PEMParser(new StringReader(String.valueOf(pem)))) {
            for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
                objects.add(object);
            }
        } catch (IOException | RuntimeException e) {
            throw new StoreManagerException("Not PEM text: " + e.getMessage(), 400, e);
        }
        return objects;
    }

    private void save() throws StoreManagerException {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        } catch (Exception e) {
            throw new StoreManagerException("Cannot save " + file + ": " + e.getMessage(), 500, e);
        }
    }
}
