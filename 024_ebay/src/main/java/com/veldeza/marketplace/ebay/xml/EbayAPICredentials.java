/*
 * Builds the connection settings for one credential bundle: server base URLs picked by context, a
 * developer id, an API version and a certificate id per application id. The constructor picks an
 * application id (casualMapId), writes it into the shared bundle when the bundle's own id is
 * empty, and only then creates EbayCodes, so EbayCodes sees the filled-in id. getCertificateId
 * reads the bundle's current id each time, so it follows any later change made to that shared
 * bundle.
 */
package com.veldeza.marketplace.ebay.xml;

import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ebay.EbayCodes;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class EbayAPICredentials {


    private final String apiServer;

    private final String signInServer;

    private final String svcsServer;

    private final CredentialBundle credentialBundle;

    private final EbayCodes ebayCodes;

    // certificate id per marketplace application id
    private final Map<String, String> certIds = new HashMap<>();
    private final static String DEV1_ID = "YOUR_DEVELOPER_ID";
    private final String casualMapId;
    /**
     * Fixed API version returned by getApiVersion for every instance.
     */
    private final static String APIVERSION = "967";

    public EbayAPICredentials(
            String _apiServer,
            String _signInServer,
            String _svcsServer,
            CredentialBundle _credentialBundle) {

        this.apiServer = _apiServer;
        this.signInServer = _signInServer;
        this.svcsServer = _svcsServer;
        this.credentialBundle = _credentialBundle;

        // Precondition: getContext() must not return null, or equals throws NullPointerException;
        // any value other than "sandbox" takes the production branch.
        if (this.credentialBundle.credential.getContext().equals("sandbox")) {
            this.casualMapId = "YOUR_SANDBOX_APP_ID";
            // The sandbox map holds just this one entry, so another app id in a sandbox bundle
            // gets a null certificate.
            this.certIds.put(this.casualMapId, "YOUR_SANDBOX_CERT_ID");
        } else {

            this.certIds.put("YOUR_PRODUCTION_APP_ID_1", "YOUR_PRODUCTION_CERT_ID_1");
            this.certIds.put("YOUR_PRODUCTION_APP_ID_2", "YOUR_PRODUCTION_CERT_ID_2");

            // Both calendars use UTC, so the cut-off comparison does not depend on the server's
            // time zone.
            Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            end.set(2018, Calendar.APRIL, 30, 23, 59, 59);

            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            // up to the cut-off date always the second application, afterwards one of the two at random
            if (now.compareTo(end) <= 0) {

                this.casualMapId = "YOUR_PRODUCTION_APP_ID_2";
            } else {

                // Math.random()*100 casts to 0..99, and %2 splits these into 50 even and 50 odd
                // values; for example 0.734 gives 73, then 1, so the second id. Each production id
                // is thus picked about half the time.
                int x = (int) (Math.random() * 100) % 2;
                this.casualMapId = x == 0 ? "YOUR_PRODUCTION_APP_ID_1" : "YOUR_PRODUCTION_APP_ID_2";
            }

        }

        // Precondition: getMarketplace_app_id() must not be null. An id already in the bundle is
        // kept, so getCasualMapId can then differ from the id actually in use.
        if (this.credentialBundle.credential.getMarketplace_app_id().isEmpty())
            this.credentialBundle.credential.setMarketplace_app_id(this.casualMapId);

        // Must come after the app id is filled in, so EbayCodes is built from the final bundle.
        this.ebayCodes = new EbayCodes(this.credentialBundle);
    }

    /**
     * Picks all three server URLs from the same context test the constructor uses, so servers and
     * certificate ids always come from the same environment.
     */
    public static EbayAPICredentials buildByCredentialBundle(CredentialBundle _credentialBundle) {


        final String _apiServer;
        final String _signInServer;
        final String _svcsServer;
        if (_credentialBundle.credential.getContext().equals("sandbox")) {

            _apiServer = "https://api.sandbox.ebay.com";
            _signInServer = "https://signin.sandbox.ebay.com";
            _svcsServer = "http://svcs.sandbox.ebay.com";

        } else {
            _apiServer = "https://api.ebay.com";
            _signInServer = "https://signin.ebay.com";
            _svcsServer = "https://svcs.ebay.com";
        }

        return new EbayAPICredentials(_apiServer, _signInServer, _svcsServer, _credentialBundle);
    }

    public String getCasualMapId() {

        return this.casualMapId;
    }

    public String getApiVersion() {
        return APIVERSION;

    }

    public CredentialBundle getCredentialBundle() {
        return this.credentialBundle;
    }

    public String getApiServer() {
        return apiServer;
    }

    public EbayCodes getEbayCodes() {
        return ebayCodes;
    }

    public String getDeveloperId() {

        return DEV1_ID;
    }

    /**
     * Returns null when the bundle's app id is not a key in certIds, for example a production id
     * that is not configured here.
     */
    public String getCertificateId() {

        return this.certIds.get(this.credentialBundle.credential.getMarketplace_app_id());
    }

    public String getSignInServer() {
        return this.signInServer;
    }

    public String getSvcsServer() {
        return svcsServer;
    }
}
