/*
 * Carries three settings: whether a request should be queued, whether to force a full update, and
 * which actions to queue. The shorter constructors chain to the three-argument one, which defaults
 * forceFullUpdate to false and leaves the action list empty. The two factories cover the queue and
 * no-queue cases.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

public class QueueRequestDto {

    private final Boolean queueRequest;
    private final Boolean forceFullUpdate;
    private final List<String> listActionToQueue = new ArrayList<>();
    
    public QueueRequestDto(Boolean queueRequest) {
        this(queueRequest, false);
    }
    
    public QueueRequestDto(Boolean queueRequest, boolean forceFullUpdate) {
        this(queueRequest, forceFullUpdate, null);
    }

    public static QueueRequestDto doNotQueueRequest() {
        return new QueueRequestDto(false);
    }
    
    public static QueueRequestDto queueRequest() {
        return new QueueRequestDto(true);
    }
    
    public QueueRequestDto(Boolean queueRequest, boolean forceFullUpdate, ArrayNode listActionToQueue) {
        this.queueRequest = queueRequest;
        this.forceFullUpdate = forceFullUpdate;
        // Each JSON element is copied with asText, so a numeric element 5 is stored as "5". A null
        // or empty array leaves the list empty.
        if(listActionToQueue != null && listActionToQueue.size()>0) {
            for (int i = 0; i < listActionToQueue.size(); i++) {
                this.listActionToQueue.add(listActionToQueue.get(i).asText()); 
            }
        }
    }
    
    public Boolean getQueueRequest() {
        return queueRequest;
    }
    
    public Boolean getForceFullUpdate() {
        return this.forceFullUpdate;
    }
    
    
    public List<String> getListActionToQueue() {
        return listActionToQueue;
    }
}
