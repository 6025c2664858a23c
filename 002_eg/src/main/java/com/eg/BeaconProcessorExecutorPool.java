/*
 * Provides the single, lazily built thread pool for beacon processing, sized from RumPropsManager
 * settings and backed by a bounded ArrayBlockingQueue. getExecutor builds the pool under
 * double-checked locking on the class, and the volatile field lets later callers skip the lock. A
 * task that arrives when the queue is full and all threads are busy is dropped by the rejection
 * handler, which only increments a static counter that callers read and reset.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class BeaconProcessorExecutorPool extends ThreadPoolExecutor {
    private static volatile BeaconProcessorExecutorPool executor = null;
    private String DISCARDED_BEACON_COUNT_PROPS_KEY = "Discarded_Beacon_Count";
    public static final Logger logger = LogbackUtils.getLogger("Task-Thread");
    static final String syncObject = new String("DiscardCount");
    /**
     * Shared by the whole pool and read-and-reset by getdiscardedBeaconsDueToQueueFull.
     */
    private static AtomicLong discardedBeaconsDueToQueueFull = new AtomicLong(0);

    private BeaconProcessorExecutorPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public static BeaconProcessorExecutorPool getExecutor() {
        if (executor == null) {
            synchronized (BeaconProcessorExecutorPool.class) {
               if(executor == null) {

                   int corePoolSize = 0;
                   int maxPoolSize = 0;
                   long keepAliveTime = 0;
                   int queueSize = 0;

                   logger.info("Core Pool Size has been set");
                   corePoolSize = RumPropsManager.getThreadCorePoolSize();
                   logger.info("Max Pool Size has been set");
                   maxPoolSize = RumPropsManager.getThreadMaxPoolSize();
                   keepAliveTime = RumPropsManager.getKeepAliveTime();
                   // The queue capacity must be at least 1 and the pool sizes must be valid for
                   // ThreadPoolExecutor; otherwise construction throws IllegalArgumentException
                   // and no executor is stored.
                   queueSize = RumPropsManager.getThreadQueueCapacity();

                   logger.info("corePoolSize {} , maxPoolSize {} , Keep Alive Time {} , Queue Capacity {} ",corePoolSize, maxPoolSize, keepAliveTime, queueSize);

                   BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(queueSize);
                   BeaconProcessorExecutorPool pool = new BeaconProcessorExecutorPool(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, blockingQueue);
                   logger.info("EgThreadPoolExecutor is created with the following properties");
                   logger.info("**********************************************************************************************************************************************");
                   logger.info("CorePool Size : {} Max.Pool Size : {}  KeepAlive Time : {} ms & Queue Size : {} ", corePoolSize, maxPoolSize, keepAliveTime, blockingQueue.remainingCapacity());
                   logger.info("***********************************************************************************************************************************************");
                    // Daemon worker threads do not keep the JVM running, so tasks still queued at
                    // exit are not processed.
                    pool.setThreadFactory(new ThreadFactory() {
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable);
                            thread.setDaemon(true);
                            return thread;
                        }
                    });

                   pool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

                       @Override
                       public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                           // The rejected task is simply not run, and this count is its only
                           // trace. ThreadPoolExecutor also sends tasks here after shutdown.
                           discardedBeaconsDueToQueueFull.incrementAndGet();
                           return;
                       }

                   });
                   executor = pool; // handed out only once it is set up
                }
            }
        }
        return executor;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
    }

    public static void resetDiscardedBeaconsDueToQueueFull() {
        discardedBeaconsDueToQueueFull.set(0);
    }

    /**
     * Returns the count since the last read and zeroes it in one atomic step, so two readers never
     * both report the same discards.
     */
    public static long getdiscardedBeaconsDueToQueueFull() {
        long count =  discardedBeaconsDueToQueueFull.getAndSet(0);
        return count;
    }
}
