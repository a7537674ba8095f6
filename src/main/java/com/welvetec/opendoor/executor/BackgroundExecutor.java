/*
 * Runs background tasks on a shared thread pool and keeps a lazily built singleton that owns a
 * handler thread and a main-looper handler. The static execute method hands a Runnable straight to
 * the pool. The background handler does the same for a message whose what is 20141102 and whose
 * obj is the Runnable, and it ignores all other messages.
 */
package com.welvetec.opendoor.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务执行
 *
 */
public final class BackgroundExecutor {
    private static final ThreadFactory threadFactory = new ThreadNamer();
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * The pool has ten core threads, a queue of ten and at most 128 threads, and extra threads end
     * after one idle second. For example, with ten threads busy, tasks 11 to 20 wait in the queue
     * and task 21 starts an 11th thread; once 128 threads are running and the queue is full, new
     * tasks are dropped silently.
     */
    public static final ExecutorService executor =
            new ThreadPoolExecutor(10, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
    private HandlerThread handlerThread = null;
    private BackgroundHandler backgroundHandler = null;
    private MainThreadHandler mainHandler;


    private static final class ThreadNamer implements ThreadFactory {
        /**
         * Starting at 1 names the first thread "BackgroundExecutor #1".
         */
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        public final Thread newThread(Runnable runnable) {
            return new Thread(runnable, "BackgroundExecutor #" + this.threadCounter.getAndIncrement());
        }
    }

    private static final class InstanceHolder {
        /**
         * Built on the first getInstance call; class initialization makes sure it runs only once
         * across threads.
         */
        public static BackgroundExecutor instance = new BackgroundExecutor();
    }

    final class BackgroundHandler extends Handler {

        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // 消息携带待执行的 Runnable
                case 20141102:
                    // obj must be a Runnable, or the cast throws on the handler thread.
                    BackgroundExecutor.execute((Runnable) message.obj);
                    break;
                default:
                    break;
            }
        }
    }

    final class MainThreadHandler extends Handler {

        public MainThreadHandler(Looper looper) {
            super(looper);
        }

    }

    private BackgroundExecutor() {
        handlerThread = new HandlerThread("BackgroundExecutor_thread");
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        handlerThread.start();
        backgroundHandler = new BackgroundHandler(handlerThread.getLooper());
        mainHandler = new MainThreadHandler(Looper.getMainLooper());
    }

    public static BackgroundExecutor getInstance() {
        return InstanceHolder.instance;
    }


    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }



}
