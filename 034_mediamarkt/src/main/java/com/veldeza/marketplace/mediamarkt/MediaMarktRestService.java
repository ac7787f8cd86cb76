/*
 * Mirakl REST client whose connections, when the inherited isTokenBased check is false, are built
 * here with the configured timeouts and the stored token as the Authorization header. In
 * token-based mode, building the connection is left entirely to the parent.
 */
package com.veldeza.marketplace.mediamarkt;

import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.mirakl.MiraklRestService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MediaMarktRestService extends MiraklRestService {

    public MediaMarktRestService(String host, int connectionTimeout, int communicationTimeout, CredentialBundle credentialBundle) {
        super(host, connectionTimeout, communicationTimeout, credentialBundle);
    }

    @Override
    protected HttpURLConnection buildHttpURLConnection(String inUrl) throws MalformedURLException, IOException {
        if (isTokenBased()) return super.buildHttpURLConnection(inUrl);
        String url = inUrl;
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(getConnectionTimeout());
        conn.setReadTimeout(getCommunicationTimeout());
        conn.setUseCaches(false);
        // Redirects are not followed automatically, so a 3xx response reaches the caller rather
        // than being requested again.
        conn.setInstanceFollowRedirects(false);
        setRequestHeaders(conn);
        return conn;
    }

    protected void setRequestHeaders(HttpURLConnection conn) {
        Credential credential = getCredentialBundle().getCredential();
        // The credential token is sent as it is, with no scheme prefix such as Bearer added here.
        conn.setRequestProperty("Authorization", credential.getToken());
        conn.setRequestProperty("Accept", "application/json");
    }

}
