/*
 * Accepts requests, tracks them as in flight, and routes each one either to a cache queue or
 * straight to a network queue, depending on whether it should be cached. start() builds one
 * CacheDispatcher and a fixed array of NetworkDispatchers, which share the two queues along with
 * the cache, network and delivery objects. stop() quits them again. finish() drops a request from
 * the in-flight set and notifies the finished listeners. Constructing a queue starts no threads,
 * so nothing queued is processed until start() is called.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request dispatch queue with a thread pool of dispatchers.
 *
 * Calling {@link #add(Request)} will enqueue the given Request for dispatch, resolving from either
 * cache or network on a worker thread, and then delivering a parsed response on the main thread.
 */
public class RequestQueue {
    
    /**
     * Counter behind getSequenceNumber(). Because it uses incrementAndGet, the first number handed
     * out is 1, and numbers stay unique across threads.
     */
    private final AtomicInteger sequenceGenerator = new AtomicInteger();
    
    /**
     * Holds requests that were added but not yet finished. A plain HashSet is not thread-safe, so
     * add() and finish() synchronize on the set itself.
     */
    private final Set<Request<?>> currentRequests = new HashSet<Request<?>>();

    /**
     * Both queues order requests by Request's natural ordering (compareTo) and block the taking
     * thread until work arrives. The CacheDispatcher is given both queues, while each
     * NetworkDispatcher takes only from the network queue.
     */
    private final PriorityBlockingQueue<Request<?>> cacheQueue = new PriorityBlockingQueue<Request<?>>();
    private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<Request<?>>();

    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    private final Cache cache;

    private final Network network;

    private CacheDispatcher cacheDispatcher;
    /**
     * Sized once from threadPoolSize. Slots stay null until start() fills them, and stop() relies
     * on that null check.
     */
    private final NetworkDispatcher[] dispatchers;


    private final ResponseDelivery delivery;

    /**
     * Callback interface for completed requests.
     */
    public static interface RequestFinishedListener<T> {
        /** Called when a request has finished processing. */
        void onRequestFinished(Request<T> request);
    }
    
    private final List<RequestFinishedListener> finishedListeners = 
            new ArrayList<RequestFinishedListener>();

    public RequestQueue(Cache cache, Network network) {
        this(cache, network, DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     *
     * @param cache A Cache to use for persisting responses
     * @param network A Network interface for performing HTTP requests
     * @param threadPoolSize Number of network dispatcher threads to create
     */
    public RequestQueue(Cache cache, Network network, int threadPoolSize) {
        this(cache, network, threadPoolSize,
                new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     *
     * @param cache A Cache to use for persisting responses
     * @param network A Network interface for performing HTTP requests
     * @param threadPoolSize Number of network dispatcher threads to create
     * @param delivery A ResponseDelivery interface for posting responses and errors
     */
    public RequestQueue(Cache cache, Network network, int threadPoolSize,
            ResponseDelivery delivery) {
        this.cache = cache;
        this.network = network;
        // A threadPoolSize of 0 leaves start() with no network dispatchers. A negative size throws
        // NegativeArraySizeException here.
        this.dispatchers = new NetworkDispatcher[threadPoolSize];
        this.delivery = delivery;
    }

    /**
     * Adds a Request to the dispatch queue.
     * @param request The request to service
     * @return The passed-in request
     */
    public <T> Request<T> add(Request<T> request) {
    	//设置请求队列
        request.setRequestQueue(this);
        // The request is registered as in flight before it is queued, so no dispatcher can finish
        // it before it is in the set.
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        //设置请求序列号
        request.setSequence(getSequenceNumber());
        //将给定的字符串作为标记添加到请求生命周期事件日志中。
        request.addMarker("add-to-queue");

        // If the request is uncacheable, skip the cache queue and go straight to the network.
        //看是否需要缓存
        if (!request.shouldCache()) {
            networkQueue.add(request);
            return request;
        }

        //需要缓存的就放入缓存队列
        cacheQueue.add(request);
        return request;
    }
    
    /**
     * Starts the dispatchers in this queue.
     */
    public void start() {
        // Without this call, starting twice would leave the earlier threads running alongside the
        // new ones. On a queue that was never started, every field is still null, so stop() does
        // nothing.
        stop();  // Make sure any currently running dispatchers are stopped.
        // Create the cache dispatcher and start it.
        // 创建了一个缓存请求线程
        cacheDispatcher = new CacheDispatcher(cacheQueue, networkQueue, cache, delivery);
        cacheDispatcher.start();
        
        // Create network dispatchers (and corresponding threads) up to the pool size.
        //网络请求进行遍历
        for (int i = 0; i < dispatchers.length; i++) {
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(networkQueue, network,
                    cache, delivery);
            dispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
        
    }
    
    /**
     * Stops the cache and network dispatchers.
     */
    public void stop() {
        if (cacheDispatcher != null) {
            cacheDispatcher.quit();
        }
        for (int i = 0; i < dispatchers.length; i++) {
            if (dispatchers[i] != null) {
                dispatchers[i].quit();
            }
        }
    }

    <T> void finish(Request<T> request) {
        // Remove from the set of requests currently being processed.
        synchronized (currentRequests) {
            // Removing a request that is not in the set leaves the set unchanged, so a repeated
            // finish for the same request only notifies the listeners again.
            currentRequests.remove(request);
        }
        
        // Listeners run on the calling thread while the list lock is held, so a slow listener
        // delays every other finish() call.
        synchronized (finishedListeners) {
          for (RequestFinishedListener<T> listener : finishedListeners) {
            listener.onRequestFinished(request);
          }
        }
    }
    
    /**
     * Volley 1.2's Request reports each step of a request here; this queue keeps no event listeners.
     */
    void sendRequestEvent(Request<?> request, int event) {}

    public int getSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }

}
