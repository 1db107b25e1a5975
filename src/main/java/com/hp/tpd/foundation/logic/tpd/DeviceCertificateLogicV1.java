/*
 * Reads and changes the server's certificates through WebServerKeyStoreManager, and makes and
 * reads certificate signing requests; a new manager for the web server, mutual or array keystore
 * is made on each call. Key certificates go through keyCertificate and importKeyCertificate, and
 * trusted certificates through trustedCertificates, trustedCertificate, storeTrustedCertificate
 * and deleteTrustedCertificate, so most public methods only pick the store. generateCSR writes a
 * new RSA key and request to disk. importWebServerCertificate can later pair a signed certificate
 * with that key and then deletes both files, ending the outstanding request. Certificates are
 * answered through getCertificateWrapper with their SHA-256 fingerprint.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.CertificateLogic;
import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.foundation.web.v1.model.certificates.ServerCertificateSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CSRWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.certificate.CSRUtils;
import com.hp.tpd.share.certificate.WebServerKeyStoreManager;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.sp.SPUsers;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The certificate logic of API version 1. The keystores are in the base directory: webserver.p12
 * (the web server's key, under "webserver", with the authorities of its chain and the client
 * certificates the server trusts), tpdmutual.p12 (the key the server presents to arrays, under
 * "tpdmutual") and arraycerts.p12 (the trusted array certificates). The outstanding signing
 * request is etc/csr/server.csr, its key etc/csr/server.key. Reading takes a session; a change
 * takes the administrator's.
 */
public class DeviceCertificateLogicV1 implements CertificateLogic {

    /**
     * The outstanding request; getCSRDetails answers a 404 while it is absent.
     */
    private static final String CSR_FILE = "etc/csr/server.csr";

    /**
     * The private key of that request in PEM; importWebServerCertificate tries it as a key
     * candidate and deletes both files once a certificate matches it.
     */
    private static final String CSR_KEY_FILE = "etc/csr/server.key";

    /** The fields of a signing request's subject, by their JSON names. */
    private static final Map<String, ASN1ObjectIdentifier> SUBJECT = new LinkedHashMap<String, ASN1ObjectIdentifier>();
    static {
        // The insertion order here is the order of the RDNs in a generated subject and of the
        // fields read back.
        SUBJECT.put("commonName", BCStyle.CN);
        SUBJECT.put("organizationalUnit", BCStyle.OU);
        SUBJECT.put("organization", BCStyle.O);
        SUBJECT.put("locality", BCStyle.L);
        SUBJECT.put("state", BCStyle.ST);
        SUBJECT.put("country", BCStyle.C);
    }

    /** The certificate as JSON, under the alias (null when it is kept under none). */
    public static CertificateWrapperV1 getCertificateWrapper(String alias, X509Certificate cert) throws BaseException {
        try {
            // SHA-256 of the DER encoding as upper-case hex pairs joined by colons, so bytes 0xab
            // 0x01 give AB:01; the serial number is also hex, 255 becoming ff.
            String fingerprint = HexFormat.ofDelimiter(":").withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            return new CertificateWrapperV1(alias, cert.getSubjectX500Principal().getName(),
                    cert.getIssuerX500Principal().getName(), cert.getSerialNumber().toString(16), cert.getNotBefore(),
                    cert.getNotAfter(), fingerprint);
        } catch (GeneralSecurityException e) {
            // A missing SHA-256 provider or an encoding error becomes a BaseException.
            throw new BaseException(e);
        }
    }

    private static WebServerKeyStoreManager mutualStore() throws BaseException {
        return new WebServerKeyStoreManager("tpdmutual.p12", "tpdmutual");
    }

    private static WebServerKeyStoreManager arrayStore() throws BaseException {
        // Made with a null key alias, as this store is used here only through its trusted
        // certificates.
        return new WebServerKeyStoreManager("arraycerts.p12", null);
    }

    /** Refuses (403) a session of another user than the administrator. */
    private static void checkAdmin(URI baseUri, String token) throws BaseException {
        // The token is checked first, so an invalid session is refused before its user is looked
        // up.
        SessionCommunicator.checkSessionToken(token);
        String user = SessionCommunicator.getSessionUserName(baseUri, token);
        // The name comparison ignores case, so Admin passes; a null user fails and is shown as
        // 'null' in the message.
        if (!SPUsers.ADMIN.getName().equalsIgnoreCase(user)) {
            throw ErrorsUtil.makeInvalidAction("No access permission for '" + user + "'", null,
                    "The user does not have access to this functionality");
        }
    }

    /** The certificate of the keystore's key. */
    private static CertificateV1 keyCertificate(String token, WebServerKeyStoreManager store) throws BaseException {
        SessionCommunicator.checkSessionToken(token);
        // Index 0 of the chain is the key's own certificate, the one answered; it carries no alias
        // in the answer.
        return getCertificateWrapper(null, store.getCertificateChain(store.getEntryAlias())[0]);
    }

    /**
     * Gives the keystore's key the certificate of the parameters, with their authority chain
     * (also trusted under its aliases). The key is the one the parameters hold, else the one of
     * the outstanding signing request (which is then no longer outstanding) when csr, else the
     * current one: the first that the certificate is for (400 when none is).
     */
    private static CertificateV1 importKeyCertificate(URI baseUri, String token, WebServerKeyStoreManager store,
            JsonActionParameters<ServerCertificateSetV1> params, boolean csr) throws BaseException {
        checkAdmin(baseUri, token);
        ServerCertificateSetV1 set = params.convert(ServerCertificateSetV1.class);
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        // The leaf certificate is parsed first and stays at index 0; the authorities are appended
        // after it in the order given.
        chain.add((X509Certificate) store.parseCertificate(set.getCertificateData()));
        String csrKey = null;
        try {
            // Only the web server's import passes csr; readFile answers null for an absent file,
            // as getCSRDetails also relies on, and a null key adds no candidate.
            csrKey = csr ? CSRUtils.getInstance().readFile(CSR_KEY_FILE) : null;
        } catch (IOException e) {
            throw new BaseException(e);
        }
        PrivateKey csrPrivateKey = csrKey == null ? null : store.parsePrivateKey(csrKey);
        PrivateKey key = null;
        // Candidates in priority order: a key held in the certificate data, the request's key, the
        // store's current key; a null candidate is skipped, and the first one isKeyOf accepts
        // wins.
        for (PrivateKey candidate : new PrivateKey[] { store.parsePrivateKey(set.getCertificateData()), csrPrivateKey,
            store.getPrivateKey() }) {
            if (key == null && candidate != null && isKeyOf(candidate, chain.get(0))) {
                key = candidate;
            }
        }
        if (key == null) {
            // Thrown before any store change, so a certificate that matches no key leaves the
            // keystore untouched.
            throw new BaseException("The certificate is not for the given key, a requested one or the current one", 400);
        }
        // Each authority is stored as trusted under its own alias and also appended to the key's
        // chain.
        for (CertificateSetV1 authority : set.getAuthorityChain()) {
            X509Certificate cert = (X509Certificate) store.parseCertificate(authority.getCertificateData());
            store.storeCertificate(authority.getAlias(), cert);
            chain.add(cert);
        }
        // The chosen key is written with the whole chain, leaf first.
        store.setKeyEntry(key, chain.toArray(new X509Certificate[0]));
        // Identity comparison: the request counts as used up only when its own key was chosen, and
        // only then are its two files deleted.
        if (key == csrPrivateKey) {
            ServerConfig.getDataFile(CSR_FILE).delete();
            ServerConfig.getDataFile(CSR_KEY_FILE).delete();
        }
        return getCertificateWrapper(null, chain.get(0));
    }

    /** Whether the certificate's public key verifies what the private key signs. */
    private static boolean isKeyOf(PrivateKey key, X509Certificate cert) {
        try {
            // The signature algorithm is built from the key's: an RSA key gives SHA256withRSA, an
            // EC key SHA256withECDSA.
            String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(key);
            // The certificate's encoding serves only as sample data, signed with the private key
            // and verified with the public one.
            signature.update(cert.getEncoded());
            byte[] signed = signature.sign();
            signature.initVerify(cert.getPublicKey());
            signature.update(cert.getEncoded());
            // True only when the certificate's public key verifies the private key's signature,
            // that is, when the two keys form a pair.
            return signature.verify(signed);
        } catch (GeneralSecurityException e) {
            // An unknown algorithm or a private key whose type does not fit the certificate's
            // public key counts as no match.
            return false;
        }
    }

    private static List<CertificateV1> trustedCertificates(String token, WebServerKeyStoreManager store)
            throws BaseException {
        SessionCommunicator.checkSessionToken(token);
        List<CertificateV1> certs = new ArrayList<CertificateV1>();
        for (String alias : store.getTrustedAliases()) {
            // Each trusted alias is answered with the first certificate stored under it.
            certs.add(getCertificateWrapper(alias, store.getCertificateChain(alias)[0]));
        }
        return certs;
    }

    /** The trusted certificate alias (aliases are kept in lower case); 404 when there is none. */
    private static CertificateV1 trustedCertificate(String token, WebServerKeyStoreManager store, String alias)
            throws BaseException {
        SessionCommunicator.checkSessionToken(token);
        // The root locale makes lower-casing the same under every default locale; for example MyCA
        // becomes myca.
        String stored = alias.toLowerCase(Locale.ROOT);
        if (!store.getTrustedAliases().contains(stored)) {
            // The 404 names the alias as the caller gave it.
            throw ErrorsUtil.makeObjectNotFound("certificate", alias);
        }
        return getCertificateWrapper(stored, store.getCertificateChain(stored)[0]);
    }

    private static CertificateV1 storeTrustedCertificate(URI baseUri, String token, WebServerKeyStoreManager store,
            JsonActionParameters<CertificateSetV1> params) throws BaseException {
        checkAdmin(baseUri, token);
        CertificateSetV1 set = params.convert(CertificateSetV1.class);
        // A null, empty or whitespace-only alias is a 400 before anything is parsed or stored.
        if (StringUtils.isBlank(set.getAlias())) {
            throw new BaseException("The certificate needs an alias", 400);
        }
        store.storeCertificate(set.getAlias(), store.parseCertificate(set.getCertificateData()));
        // Read back through trustedCertificate, which lower-cases the alias, so the answer carries
        // the alias as stored.
        return trustedCertificate(token, store, set.getAlias());
    }

    private static void deleteTrustedCertificate(URI baseUri, String token, WebServerKeyStoreManager store,
            String alias) throws BaseException {
        checkAdmin(baseUri, token);
        // Looked up first, so an unknown alias is a 404, and the lower-cased stored alias is the
        // one deleted.
        store.deleteCertificate(trustedCertificate(token, store, alias).getAlias());
    }

    @Override
    public CertificateV1 getWebServerCertificate(URI baseUri, String token) throws BaseException {
        // The no-argument manager is the web server's keystore.
        return keyCertificate(token, new WebServerKeyStoreManager());
    }

    @Override
    public CertificateV1 importWebServerCertificate(URI baseUri, String token,
            JsonActionParameters<ServerCertificateSetV1> params) throws BaseException {
        // Only this import accepts the outstanding request's key.
        return importKeyCertificate(baseUri, token, new WebServerKeyStoreManager(), params, true);
    }

    @Override
    public List<PreferenceWrapperV1> decodeWebServerCertificate(URI baseUri, String token,
            JsonActionParameters<ServerCertificateSetV1> params) throws BaseException {
        // Decodes without storing anything; the certificate data comes straight from the raw
        // parameter.
        X509Certificate cert = (X509Certificate) new WebServerKeyStoreManager()
                .parseCertificate(params.getValue("certificateData"));
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("application-certSubjectDN", cert.getSubjectX500Principal().getName());
        fields.put("application-certIssuer", cert.getIssuerX500Principal().getName());
        // Validity dates are written as ISO-8601 instants in UTC.
        fields.put("application-certFromDate", cert.getNotBefore().toInstant().toString());
        fields.put("application-certToDate", cert.getNotAfter().toInstant().toString());
        // The serial here is decimal, whereas getCertificateWrapper gives it in hex.
        fields.put("application-certSerialNumber", cert.getSerialNumber().toString());
        fields.put("application-certAlgorithm", cert.getSigAlgName());
        fields.put("application-certSignatureOID", cert.getSigAlgOID());
        fields.put("application-certVersion", String.valueOf(cert.getVersion()));
        // When CSRUtils verifies the certificate with a null authority, it is reported as
        // SELF_SIGNED, otherwise as CA_SIGNED.
        fields.put("application-certType",
                CSRUtils.getInstance().verifyCertAuthority(cert, null) ? "SELF_SIGNED" : "CA_SIGNED");
        List<PreferenceWrapperV1> rows = new ArrayList<PreferenceWrapperV1>();
        // The LinkedHashMap keeps the rows in the order the fields were put.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            PreferenceWrapperV1 row = new PreferenceWrapperV1();
            row.setName(field.getKey());
            row.setValue(field.getValue());
            rows.add(row);
        }
        return rows;
    }

    @Override
    public void resetServerCertificate(URI baseUri, String token) throws BaseException {
        checkAdmin(baseUri, token);
        WebServerKeyStoreManager store = new WebServerKeyStoreManager();
        // A new self-signed certificate is made for the web server's key first; the certificate
        // under the alias root is then deleted from the same store.
        store.generateSelfSignedCertificate();
        store.deleteCertificate("root");
    }

    @Override
    public CertificateV1 getTpdMutualCertificate(URI baseUri, String token) throws BaseException {
        return keyCertificate(token, mutualStore());
    }

    @Override
    public CertificateV1 importTpdMutualCertificate(URI baseUri, String token,
            JsonActionParameters<ServerCertificateSetV1> params) throws BaseException {
        return importKeyCertificate(baseUri, token, mutualStore(), params, false);
    }

    @Override
    public List<CertificateV1> getClientCertificates(URI baseUri, String token) throws BaseException {
        return trustedCertificates(token, new WebServerKeyStoreManager());
    }

    @Override
    public CertificateV1 getClientCertificate(URI baseUri, String token, String alias) throws BaseException {
        return trustedCertificate(token, new WebServerKeyStoreManager(), alias);
    }

    @Override
    public CertificateV1 importClientCertificate(URI baseUri, String token, JsonActionParameters<CertificateSetV1> params)
            throws BaseException {
        return storeTrustedCertificate(baseUri, token, new WebServerKeyStoreManager(), params);
    }

    @Override
    public void deleteClientCertificate(URI baseUri, String token, String alias) throws BaseException {
        deleteTrustedCertificate(baseUri, token, new WebServerKeyStoreManager(), alias);
    }

    @Override
    public List<CertificateV1> getArrayCertificates(URI baseUri, String token) throws BaseException {
        return trustedCertificates(token, arrayStore());
    }

    @Override
    public CertificateV1 getArrayCertificate(URI baseUri, String token, String alias) throws BaseException {
        return trustedCertificate(token, arrayStore(), alias);
    }

    @Override
    public CertificateV1 importArrayCertificate(URI baseUri, String token, JsonActionParameters<CertificateSetV1> params)
            throws BaseException {
        return storeTrustedCertificate(baseUri, token, arrayStore(), params);
    }

    @Override
    public void deleteArrayCertificate(URI baseUri, String token, String alias) throws BaseException {
        deleteTrustedCertificate(baseUri, token, arrayStore(), alias);
    }

    @Override
    public CSRV1 generateCSR(CSRV1 csr) throws BaseException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A new 2048-bit RSA key on every call, so each request comes with its own key.
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // Reading the request through its JSON form lets the SUBJECT names select the fields.
            Map<?, ?> fields = new ObjectMapper().convertValue(csr, Map.class);
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
            for (Map.Entry<String, ASN1ObjectIdentifier> field : SUBJECT.entrySet()) {
                // Blank values are trimmed to null and left out of the subject, so an empty
                // organization adds no O.
                String value = StringUtils.trimToNull((String) fields.get(field.getKey()));
                if (value != null) {
                    subject.addRDN(field.getValue(), value);
                }
            }
            PKCS10CertificationRequestBuilder request = new JcaPKCS10CertificationRequestBuilder(subject.build(),
                    pair.getPublic());
            List<GeneralName> names = new ArrayList<GeneralName>();
            for (String name : csr.getSubjectAltNames()) {
                names.add(name.startsWith("IP:") ? new GeneralName(GeneralName.iPAddress, name.substring(3))
                        : new GeneralName(GeneralName.dNSName, StringUtils.removeStart(name, "DNS:")));
            }
            // Without alternative names the request carries no extension request at all.
            if (!names.isEmpty()) {
                // The names go as one non-critical subjectAltName extension inside the PKCS#9
                // extension request attribute.
                request.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(new Extension(
                        Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0]))
                                .getEncoded())));
            }
            // The request is signed with the new private key, which shows the requester holds that
            // key.
            String pem = CSRUtils.getInstance()
                    .toPem(request.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            File file = ServerConfig.getDataFile(CSR_FILE);
            // The key file shares the directory etc/csr, so creating the request file's parent
            // serves both files.
            file.getParentFile().mkdirs();
            // The key is written before the request, and each write overwrites any previous file.
            Files.write(ServerConfig.getDataFile(CSR_KEY_FILE).toPath(),
                    CSRUtils.getInstance().toPem(pair.getPrivate()).getBytes(StandardCharsets.UTF_8));
            Files.write(file.toPath(), pem.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | GeneralSecurityException | OperatorCreationException | IllegalArgumentException e) {
            // An IllegalArgumentException, such as a bad IP name, is the client's error and
            // answered as a 400; all other failures are a 500.
            throw new BaseException("Failed to generate certificate", e instanceof IllegalArgumentException ? 400 : 500,
                    e).setExtendedErrorMessage("Certificate.generateError", e.getMessage());
        }
        // The answer is read back from the file just written, so it shows the request as stored.
        CSRV1 generated = getCSRDetails();
        // getCSRDetails marks a request as outstanding; the answer to a fresh generate has the
        // flag cleared.
        generated.setOutStandingCertFlag(false);
        return generated;
    }

    @Override
    public CSRV1 getCSRDetails() throws BaseException {
        JsonActionParameters<CSRV1> csr = new JsonActionParameters<CSRV1>();
        try {
            String pem = CSRUtils.getInstance().readFile(CSR_FILE);
            if (pem == null) {
                // An absent request file is a 404 naming the file.
                throw ErrorsUtil.makeObjectNotFound("certificate signing request", CSR_FILE);
            }
            PKCS10CertificationRequest request;
            try (PEMParser parser = new PEMParser(new StringReader(pem))) {
                // A PEM object of another kind fails the cast and is reported as a 500.
                request = (PKCS10CertificationRequest) parser.readObject();
            }
            // Each subject field is looked up by its type in the SUBJECT order; a type with no RDN
            // leaves its parameter unset.
            for (Map.Entry<String, ASN1ObjectIdentifier> field : SUBJECT.entrySet()) {
                for (RDN rdn : request.getSubject().getRDNs(field.getValue())) {
                    csr.setParameters(field.getKey(), IETFUtils.valueToString(rdn.getFirst().getValue()));
                }
            }
            List<String> names = new ArrayList<String>();
            for (Attribute attribute : request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                // The first value of each extension request attribute is decoded; fromExtensions
                // gives null when there is no subjectAltName, which is read as no names.
                GeneralNames sans = GeneralNames.fromExtensions(
                        Extensions.getInstance(attribute.getAttrValues().getObjectAt(0)), Extension.subjectAlternativeName);
                for (GeneralName name : sans == null ? new GeneralName[0] : sans.getNames()) {
                    names.add(name.getTagNo() == GeneralName.iPAddress ? "IP:" + InetAddress.getByAddress(
                            ASN1OctetString.getInstance(name.getName()).getOctets()).getHostAddress()
                            : "DNS:" + name.getName());
                }
            }
            csr.setParameters("subjectAltNames", names);
            csr.setParameters("csr", pem);
            // A request read from disk is always reported as outstanding.
            csr.setParameters("outStandingCertFlag", true);
        } catch (IOException | ClassCastException e) {
            // I/O and cast failures become a 500 that names the request file.
            throw new BaseException("Cannot read " + CSR_FILE + ": " + e.getMessage(), 500, e);
        }
        // The collected parameters are converted into the wrapper answered to the client.
        return csr.convert(CSRWrapperV1.class);
    }
}
