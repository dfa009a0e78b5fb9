/*
 * Base for controllers whose commands run one by one on a private worker thread: the thread starts
 * during construction, post queues runnables on its looper, and dispose quits the thread and drops
 * queued commands.
 */
package com.galberio.core.controllers;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Thread safe controller base class
 *
 */
public abstract class AsyncController extends Controller {

    /**
     * getClass() returns the runtime subclass, so each worker thread is named after the concrete
     * controller.
     */
    private final HandlerThread workerThread = new HandlerThread(getClass().getSimpleName() + " - HandlerThread");
    private final Handler workerHandler;

    public AsyncController() {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Posts controller command (message)
     *
     * @param runnable
     */
    protected void post(Runnable runnable) {
        synchronized (this) {
            workerHandler.post(runnable);
        }
    }

    @Override
    protected synchronized void dispose() {
        workerThread.quit();
        workerHandler.removeCallbacksAndMessages(null);
        super.dispose();
    }
}
