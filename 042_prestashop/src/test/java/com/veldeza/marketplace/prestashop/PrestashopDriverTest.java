/*
 * Builds a PrestashopDriver from a credential whose extra info is an empty JSON object, then
 * checks with assertSame that HttpsURLConnection's process-wide default SSL socket factory is
 * still the very same object, so creating a driver leaves certificate checks for other connections
 * unchanged.
 */
package com.veldeza.marketplace.prestashop;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class PrestashopDriverTest {

    @Test
    void aNewDriverLeavesTheProcessCertificateChecksAlone() {
        SSLSocketFactory processDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        Credential credential = new Credential();
        credential.setExtra_info("{}");
        CredentialBundle credentialBundle = new CredentialBundle();
        credentialBundle.setCredential(credential);

        new PrestashopDriver(credentialBundle);

        assertSame(processDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
