/*
 * Records elapsed times in milliseconds per key and reports, for each key, the call count, the
 * total and the total divided by the count. add may run on several threads at once, so keys share
 * a concurrent map of concurrent queues; toString reads whatever samples are present when it is
 * called.
 */
package com.veldeza.marketplace.prestashop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PrestashopMonitoring {
    
    /**
     * One queue of samples per key; entries are only added and never removed.
     */
    private Map<String,LinkedBlockingQueue<Long>> mapElapsed = new ConcurrentHashMap<>();
    
    public void add(String key, LocalDateTime start) {
        
        // The locked re-check keeps two threads that see a new key at the same time from both
        // putting a queue, which would replace the first and lose the samples already added to it.
        if (!mapElapsed.containsKey(key)) {
            //double-checked lock
            synchronized(mapElapsed) {
                if (!mapElapsed.containsKey(key)) {                
                    mapElapsed.put(key,new LinkedBlockingQueue<>());
                }
            }
        }
        
        // The time from start to now in milliseconds; a start taken 250 ms ago gives 250.
        Long elapsed =  ChronoUnit.MILLIS.between(start, LocalDateTime.now());
        
        mapElapsed.get(key).add(elapsed);
                
    }
    
    @Override
    public String toString () {
        
        StringBuilder sb = new StringBuilder();
                
        for (Map.Entry<String,LinkedBlockingQueue<Long>> e:mapElapsed.entrySet()) {
            
            // The samples are summed, and the value printed as median is that sum divided by the
            // count: samples of 100, 200 and 600 give a total of 900 and 300. A key whose queue is
            // still empty reports 0 instead of dividing by zero.
            Long total = e.getValue().stream().reduce(0L,(amount, element) -> amount + element);
            long median;
            if (e.getValue().size() == 0) median = 0L;
            else median = total / e.getValue().size();
            
            sb.append("for "+e.getKey()+" there are "+e.getValue().size()+" call for a total of "+total+" ms"+" and a median of "+median+"\n");
        }
        
        return sb.toString();
        
    }
}
