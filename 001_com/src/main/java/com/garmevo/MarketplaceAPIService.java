/*
 * JAX-WS client entry point for a SOAP service. A WSDL is looked up once as a classpath resource,
 * and the constructors build a Service from either that WSDL or a caller-supplied URL and service
 * name. The port getters then return an IMarketplaceAPIService proxy bound to the BasicHttpBinding
 * endpoint, optionally configured with WebServiceFeatures.
 */
package com.garmevo;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "MarketplaceAPIService", targetNamespace = "http://tempuri.org/", wsdlLocation = "/wsdl/MarketplaceAPIService.svc.wsdl")
public class MarketplaceAPIService
    extends Service
{

    private final static URL MARKETPLACEAPISERVICE_WSDL_LOCATION;
    private final static WebServiceException MARKETPLACEAPISERVICE_EXCEPTION;
    private final static QName MARKETPLACEAPISERVICE_QNAME = new QName("http://tempuri.org/", "MarketplaceAPIService");

    static {
        URL url = MarketplaceAPIService.class.getResource("/wsdl/MarketplaceAPIService.svc.wsdl");
        WebServiceException e = null;
        if (url == null) {
            e = new WebServiceException("Cannot find '/wsdl/MarketplaceAPIService.svc.wsdl' wsdl. Place the resource correctly in the classpath.");
        }
        MARKETPLACEAPISERVICE_WSDL_LOCATION = url;
        MARKETPLACEAPISERVICE_EXCEPTION = e;
    }

    /**
     * Constructors using the default location throw the stored WebServiceException, through
     * __getWsdlLocation, if the WSDL resource was absent.
     */
    public MarketplaceAPIService() {
        super(__getWsdlLocation(), MARKETPLACEAPISERVICE_QNAME);
    }

    public MarketplaceAPIService(WebServiceFeature... features) {
        super(__getWsdlLocation(), MARKETPLACEAPISERVICE_QNAME, features);
    }

    /**
     * Constructors that take a URL skip the classpath lookup, so they still work when the bundled
     * WSDL is missing.
     */
    public MarketplaceAPIService(URL wsdlLocation) {
        super(wsdlLocation, MARKETPLACEAPISERVICE_QNAME);
    }

    public MarketplaceAPIService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, MARKETPLACEAPISERVICE_QNAME, features);
    }

    public MarketplaceAPIService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MarketplaceAPIService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns IMarketplaceAPIService
     */
    @WebEndpoint(name = "BasicHttpBinding_IMarketplaceAPIService")
    public IMarketplaceAPIService getBasicHttpBindingIMarketplaceAPIService() {
        // Each call asks the Service for a new proxy for the fixed port QName; this class keeps no
        // reference to the returned proxy.
        return super.getPort(new QName("http://tempuri.org/", "BasicHttpBinding_IMarketplaceAPIService"), IMarketplaceAPIService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IMarketplaceAPIService
     */
    @WebEndpoint(name = "BasicHttpBinding_IMarketplaceAPIService")
    public IMarketplaceAPIService getBasicHttpBindingIMarketplaceAPIService(WebServiceFeature... features) {
        return super.getPort(new QName("http://tempuri.org/", "BasicHttpBinding_IMarketplaceAPIService"), IMarketplaceAPIService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (MARKETPLACEAPISERVICE_EXCEPTION!= null) {
            throw MARKETPLACEAPISERVICE_EXCEPTION;
        }
        return MARKETPLACEAPISERVICE_WSDL_LOCATION;
    }

}
