package com.pelromex.receipts.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * A Service that hands each started intent to onHandleIntent on one worker thread, one at a time.
 * Queued intents are taken by their int extra "priority", larger first as with thread priorities
 * (a missing one counts as 5), and in the order they came within one priority. The service stops
 * itself when the queue is empty.
 */
public abstract class PriorityIntentService extends Service {
    public static final String EXTRA_PRIORITY = "priority";
    private static final int DEFAULT_PRIORITY = 5;

    private static class Job implements Comparable<Job> {
        final Intent intent;
        final int priority;
        final long sequence;

        Job(Intent intent, long sequence) {
            this.intent = intent;
            this.priority = intent.getIntExtra(EXTRA_PRIORITY, DEFAULT_PRIORITY);
            this.sequence = sequence;
        }

        public int compareTo(Job other) {
            if (priority != other.priority) {
                return priority > other.priority ? -1 : 1;
            }
            return Long.compare(sequence, other.sequence);
        }
    }

    private final String mName;
    private final PriorityBlockingQueue<Job> mQueue = new PriorityBlockingQueue<Job>();
    private Thread mWorker;
    private long mSequence;
    private int mLastStartId;

    public PriorityIntentService(String name) {
        mName = name;
    }

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            mLastStartId = startId;
            if (intent != null) {
                mQueue.add(new Job(intent, mSequence++));
            }
            if (mWorker == null) {
                mWorker = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, mName);
                mWorker.start();
            }
        }
        return START_NOT_STICKY;
    }

    private void work() {
        while (true) {
            Job job;
            synchronized (this) {
                job = mQueue.poll();
                if (job == null) {
                    mWorker = null;
                    stopSelf(mLastStartId);
                    return;
                }
            }
            onHandleIntent(job.intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
