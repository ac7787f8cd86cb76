/*
 * Defines the shared surface of courier drivers. getInstance picks a subclass by reflection from
 * the bundle's driver name and hands it the bundle, and the caller sets the two mode flags
 * afterwards. Each operation is either overridden by the subclass or reaches exception. exception
 * always throws a CourierException, so the stubs' return null is never reached.
 */
package com.veldeza.courier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base courier driver. Concrete drivers are loaded by name and override the stubs, which fail with
 * CO_SYS_ERROR.
 */
public class CourierDriver {
    private final static Logger logger = LoggerFactory.getLogger(CourierDriver.class);

    /**
     * Codes carried by CourierException; the stubs below report with CO_SYS_ERROR.
     */
    public static class RESULTS {
        public final static String CO_OK = "COURIER_OK";
        public final static String CO_SYS_ERROR = "COURIER_SYS_ERROR";
        public final static String CO_APP_ERROR = "COURIER_DRIVER_ERROR";
    }

    protected CourierDriverBundle driverBundle;
    /**
     * Pass true or false here, never null: subclasses such as QaplaDriver test these flags with a
     * plain if, which unboxes them.
     */
    protected Boolean asyncMode = false;
    protected Boolean simulationMode = false;

    public CourierDriver(CourierDriverBundle bundle) {
        this.driverBundle = bundle;
    }

    /**
     * Loads the driver by naming convention: driverName "Foo" resolves to
     * com.veldeza.courier.foo.FooDriver, built through its (CourierDriverBundle) constructor.
     */
    public static CourierDriver getInstance(CourierDriverBundle bundle) {
        String driverName = bundle.getDriverName();
        try {
            // Example: driverName "Qapla" gives com.veldeza.courier.qapla.QaplaDriver. The package
            // part is lower-cased, but the class part keeps the name's own case, so the name must
            // match the class's capitalisation exactly. A null name fails inside the try and ends
            // as the same RuntimeException.
            Class<?> cls = Class.forName("com.veldeza.courier." + driverName.toLowerCase() + "." + driverName + "Driver");
            return (CourierDriver) cls.getConstructor(CourierDriverBundle.class).newInstance(bundle);
        } catch (Exception | LinkageError ex) {
            logger.warn("Unable to load Driver {}", driverName, ex);
            throw new RuntimeException("Unable to create Courier driver for " + driverName, ex);
        }
    }

    public void setAsyncMode(Boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    public void setSimulationMode(Boolean simulationMode) {
        this.simulationMode = simulationMode;
    }

    public Boolean checkCredential() throws Exception {
        // Reached only when a subclass does not override this; exception always throws, so the
        // null below is never returned.
        exception(RESULTS.CO_SYS_ERROR, "checkCredential", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundleCourier processOrders(OrdersBundleCourier ordersBundle) throws Exception {
        exception(RESULTS.CO_SYS_ERROR, "processOrders", "Method not implemented in driver, but it should");
        return null;
    }

    public OrdersBundleCourier deleteRequests(OrdersBundleCourier ordersBundle) throws Exception {
        exception(RESULTS.CO_SYS_ERROR, "deleteRequests", "Method not implemented in driver, but it should");
        return null;
    }

    /**
     * Always throws, with context "<ClassName>.<function>".
     */
    public void exception(String code, String function, String message) throws CourierException {
        throw new CourierException(code, this.getClass().getSimpleName() + "." + function, message);
    }
}
