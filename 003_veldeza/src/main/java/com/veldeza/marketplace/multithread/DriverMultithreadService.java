/*
 * Runs caller-supplied tasks on a fixed-size thread pool and hands every task the same blocking
 * queue to put results into, while the caller pulls them out with drainTo. Tasks record the first
 * RuntimeException in a shared holder, which the caller can poll with hasException, and they
 * append per-thread log messages that drainLogs collects. Per ExecutorService, isTerminated can
 * only become true after shutdown or shutdownNow, so the caller must shut the pool down before
 * waiting on it.
 */
package com.veldeza.marketplace.multithread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class DriverMultithreadService<T> {
    
    private final ExecutorService executor;
    private final BlockingQueue<T> blockingQueue;
    /**
     * Counts calls to drainTo, not elements moved; it rises even when a call moves nothing.
     */
    private final AtomicInteger drainCount = new AtomicInteger(0);
    private final ConcurrentMap<String, ConcurrentLinkedQueue<String>> logs = new ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>();
    private final int maxThread;
    private final BlockingQueue<Runnable> executorBlockingQueue;
    private final AtomicReference<Exception> exception = new AtomicReference<Exception>();
    

    public DriverMultithreadService(int maxThread) {
        this.maxThread = maxThread;
        this.executorBlockingQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are both maxThread over an unbounded queue, so the pool stays at
        // maxThread threads and accepts tasks until shutdown; a maxThread below 1 makes the
        // constructor throw IllegalArgumentException.
        this.executor = new ThreadPoolExecutor(this.maxThread, this.maxThread, 0L, TimeUnit.MILLISECONDS, executorBlockingQueue);
        this.blockingQueue = new LinkedBlockingQueue<T>();
    }
    
    /**
     * If an executor rejects a task, then this handler will allow
     * the caller to run it
     * 
     * @param maxThread
     * @param executorBlockingQueue
     */
    public DriverMultithreadService(int maxThread, BlockingQueue<Runnable> executorBlockingQueue) {
        this.maxThread = maxThread;
        this.executorBlockingQueue = executorBlockingQueue;
        // A task rejected because a bounded queue is full runs on the submitting thread; a task
        // rejected after shutdown is discarded.
        this.executor = new ThreadPoolExecutor(this.maxThread, this.maxThread, 0L, TimeUnit.MILLISECONDS, executorBlockingQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
        this.blockingQueue = new LinkedBlockingQueue<T>();
    }
    
    /**
     * A possible UsageExample is
     * 
     * service.submit((blockingQueue)->method4Begin(blockingQueue))
     * 
     * 
     * @param consumer
     */
    public void submit(final Consumer<BlockingQueue<T>> consumer) {
        executor.submit(() -> {
            try {
                // Only RuntimeExceptions are recorded; the Future returned by executor.submit is
                // not kept.
                consumer.accept(blockingQueue);
            } catch (RuntimeException e) {
                submitException(e);
            }
        });
    }
    
    /**
     * @return number of elements moved into the collection
     */
    public int drainTo(Collection<? super T> c) {
    	drainCount.incrementAndGet();
        return blockingQueue.drainTo(c);
    }
    
    public void shutdown() {
        executor.shutdown();
    }
    
    public boolean isTerminated(){
        return executor.isTerminated();
    }
    
    public boolean isEmpty(){
        // Checks the executor's queue of waiting tasks, not the data queue, so tasks that are
        // already running are not counted.
        return executorBlockingQueue.isEmpty();
    }
    
    public void submitException(Exception e) {
        // compareAndSet keeps only the first exception; later ones are dropped.
        exception.compareAndSet(null, e);
    }
    
    public boolean hasException() {
        return exception.get() != null;
    }
    
    public Throwable getException() {
        return exception.get();
    }
    
    public int drainCount(){
        return drainCount.get();
    }
    
    public synchronized void shutdownNow(){
        executor.shutdownNow();
    }
    
    public void addLog(String threadId, String message) {
        // computeIfAbsent creates one queue per thread id atomically, so two concurrent first
        // writes for the same id share one queue.
        ConcurrentLinkedQueue<String> queue = logs.computeIfAbsent(threadId, (k) -> new ConcurrentLinkedQueue<String>());
        queue.add(message);
    }
    
    public Map<String, List<String>> drainLogs() {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (Map.Entry<String, ConcurrentLinkedQueue<String>> e : logs.entrySet()) {
            List<String> l = new ArrayList<String>();
            String m;
            // Polls each queue until it is empty; messages added in the meantime may land in this
            // drain or the next, and ids with no new messages are left out of the result.
            while ((m = e.getValue().poll()) != null) {
                l.add(m);
            }
            if (!l.isEmpty()) {
                result.put(e.getKey(), l);
            }
        }
        return result;
    }

}
