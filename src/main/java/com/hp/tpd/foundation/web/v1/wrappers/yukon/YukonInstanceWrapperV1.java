package com.hp.tpd.foundation.web.v1.wrappers.yukon;

import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateWrapperV1;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The registration of the external management instance: its uid, its HTTPS base URI, the
 * credentials it registers with (of this server's local administrator) and, once registered, the
 * certificate its address presented.
 */
public class YukonInstanceWrapperV1 {

    /** The user name and password sent with a registration. */
    public static class Credentials {

        private String username;

        private String password;

        @JsonProperty("username")
        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        @JsonProperty("password")
        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    private String uid;

    private URI baseUri;

    private Credentials credentials;

    private CertificateWrapperV1 certificate;

    @JsonProperty("uid")
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @JsonProperty("baseUri")
    public URI getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(URI baseUri) {
        this.baseUri = baseUri;
    }

    @JsonProperty("credentials")
    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @JsonProperty("certificate")
    public CertificateWrapperV1 getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateWrapperV1 certificate) {
        this.certificate = certificate;
    }

    /** The base URI with its port stated (443 when it names none); null without a base URI. */
    @JsonIgnore
    public URI getQualifiedBaseUri() {
        if (baseUri == null) {
            return null;
        }
        return UriBuilder.fromUri(baseUri).port(baseUri.getPort() == -1 ? 443 : baseUri.getPort()).build();
    }
}
