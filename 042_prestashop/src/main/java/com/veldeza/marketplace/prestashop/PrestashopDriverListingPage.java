/*
 * Runs one listings-page fetch as a task for a thread or executor: run passes the JSON request
 * data to the shared loader's getListingsPage, then puts the result on resultQueue or any thrown
 * Exception on exceptionQueue, so callers must watch both queues.
 */
package com.veldeza.marketplace.prestashop;

import com.veldeza.marketplace.ListingBundle;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

public class PrestashopDriverListingPage implements Runnable {
    private final PrestashopListingLoader prestashopListingLoader;
    private final BlockingQueue<PrestashopListingLoader.Result<List<ListingBundle>>> resultQueue;
    private final BlockingQueue<Exception> exceptionQueue;
    private final JSONObject data;

    public PrestashopDriverListingPage(PrestashopListingLoader prestashopListingLoader,
                                       BlockingQueue<PrestashopListingLoader.Result<List<ListingBundle>>> resultQueue,
                                       BlockingQueue<Exception> exceptionQueue,
                                       JSONObject data) {
        this.prestashopListingLoader = prestashopListingLoader;
        this.resultQueue = resultQueue;
        this.exceptionQueue = exceptionQueue;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            var result = prestashopListingLoader.getListingsPage(data);
            resultQueue.offer(result);
        } catch (Exception ex) {
            // The exception is not rethrown, so the task ends normally and failure shows only
            // through this queue.
            exceptionQueue.add(ex);
        }
    }
}
