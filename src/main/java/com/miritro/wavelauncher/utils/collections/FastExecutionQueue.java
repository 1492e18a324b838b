/*
 * Runs Runnables one at a time, in FIFO order, on a single background thread that drains a
 * fixed-capacity ring buffer. The buffer can be filled before start(), which must be called at
 * most once per running thread. enqueue throws when the buffer is full rather than blocking the
 * caller. stop() wakes the worker with a null entry and waits briefly for it to exit.
 */
package com.miritro.wavelauncher.utils.collections;

import android.util.Log;

import java.util.Arrays;

/**
 * Executes queued tasks in a background FIFO task queue.
 */
public class FastExecutionQueue {
	
    /**
     * mQueueHead is the next write slot and mQueueTail the next read slot; mNumItems tells full
     * from empty when the two indices are equal.
     */
    private class BlockingArrayQueue {                
        private Runnable[] mQueue = null;
        private int mQueueHead = 0;
        private int mQueueTail = 0;
        private int mNumItems = 0;
        private int mQueueSize;
        
        public BlockingArrayQueue(int queueSize) {            
            mQueue = new Runnable[queueSize];
            mQueueSize = queueSize;
        }
        
        /**
         * Waiters can exist only while the count is zero, so that is the only time notifyAll is
         * needed; they resume after this method releases the monitor and see the new item.
         * Example: with size 3 and head 2, the item goes to slot 2 and head wraps to 0.
         */
        public synchronized void enqueue(Runnable r) {
            if (mNumItems == mQueueSize)
                throw new IllegalStateException("Queue is full");
            if (mNumItems == 0)
                notifyAll();
            
            mQueue[mQueueHead] = r;
            mNumItems++;
            mQueueHead++;
            if (mQueueHead >= mQueueSize) {
                mQueueHead = 0;
            }
        }
        
        public synchronized Runnable dequeue() throws InterruptedException {
            try {               
                // Rechecked after each wakeup, because clear() also notifies while leaving the
                // buffer empty.
                while (mNumItems == 0) {
                    wait();
                }
                
                Runnable value = mQueue[mQueueTail];
                // Nulling the slot releases the task reference once it is taken.
                mQueue[mQueueTail] = null;
                mNumItems--;
                mQueueTail++;
                if (mQueueTail >= mQueueSize) {
                    mQueueTail = 0;
                }
                
                return value;
            }
            catch(InterruptedException ex) {
                // Passes the wakeup on to any other waiter before rethrowing.
                notifyAll();
                throw ex;
            }
        }
        
        public void clear() {            
            synchronized (this) {
                notifyAll();
                mQueueHead = 0;
                mQueueTail = 0;
                mNumItems = 0;
                Arrays.fill(mQueue, null);
            }
        }
    }

    private class ExecutionThread extends Thread {
        private BlockingArrayQueue mQueue;
        /**
         * Volatile so the flag cleared by the thread calling stop() is seen by the worker.
         */
        private volatile boolean mIsRunning = true;
        
        public ExecutionThread(BlockingArrayQueue queue, String execThreadName) {
            super(execThreadName);
            mQueue = queue;
        }
        
        public void run() {
            while (mIsRunning) {                            
                try {
                    Runnable r = mQueue.dequeue();
                    // A null is only the wakeup marker from terminateAndWait, not a task.
                    if (r != null) {
                        try {
                            r.run();                            
                        } catch (Throwable ex) {
                            // Catching Throwable keeps the worker alive after any failing task.
                            Log.e("FastExecutionQueue.executionThead", ex.toString() + Log.getStackTraceString(ex));                            
                        }
                    }
                } catch (InterruptedException ex) {                    
                }
            }
            
            Log.d("FastExecutionQueue", "Execution thread stopped. (" + mQueueName + ")");
        }
        
        /**
         * The flag must be cleared before the null is queued so the woken thread exits; a full
         * queue has no waiting thread to wake, so the null is skipped.
         */
        public void terminateAndWait() {
            mIsRunning = false;
            try {
                FastExecutionQueue.this.enqueue(null);
            } catch (IllegalStateException ex) {}
            try {
                // If a task runs past 500 ms, stop() returns while the thread is still alive.
                join(500);
            } catch (InterruptedException ex) {}
        }
    }

    private ExecutionThread mExecutionThread = null;
    private BlockingArrayQueue mQueue = null;    
    
    private String mQueueName;
    
    public FastExecutionQueue(int size, String queueName) {
        mQueue = new BlockingArrayQueue(size);
        mQueueName = queueName;
    }    

    public synchronized void start() {
        if (mExecutionThread != null) {
        	throw new IllegalStateException("Execution thread cannot be started more than once");
        }
        mExecutionThread = new ExecutionThread(mQueue, mQueueName);
        mExecutionThread.start();
    }
    
    public synchronized boolean hasStarted() {
        return mExecutionThread != null;
    }
    
    /**
     * dequeue takes only the buffer's monitor and wait() releases it, so a blocked worker never
     * holds up callers here.
     */
    public void enqueue(Runnable r) {
        synchronized (this) {
            mQueue.enqueue(r);
        }
    }
    
    public void clear() {
        synchronized (this) {
            mQueue.clear();
        }
    }
    
    public void stop() {
        synchronized (this) {
            if (mExecutionThread != null) {
                mExecutionThread.terminateAndWait();
                // Clearing the field allows start() to be called again, reusing the same buffer
                // and any tasks still in it.
                mExecutionThread = null;
            }
        }
    }
}
