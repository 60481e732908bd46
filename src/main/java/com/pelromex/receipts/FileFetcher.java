package com.pelromex.receipts;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelromex.receipts.provider.Cache;

/*
*   This is a little class to fetch a file in the background, with retrying
*   on failure, and optional pause/resume support so it can be used in UI.
*/

public class FileFetcher {

    static Object mLock = new Object();

    private static final String TAG = FileFetcher.class.getSimpleName();

    // The running load task; null until a load is started, and again after cancel().
    AsyncTask<Void, Void, Boolean> mLoadFileTask;

    private Cache.FileDescriptor mFileDescriptor;
    private int mInitialDelayInMillisecs;
    private int mFirstRetryDelayInMillisecs;
    private int mMaxRetries;
    private FetchFileListener mListener;
    private String mPathSaved;

    private boolean mAlreadyUsed = false;
    private boolean mImageLoadSucceeded = false;

    public interface FetchFileListener {
        void gotFile(String fullPath);
        void failed();
    }

    /**
     * One fetcher serves one load; a second call throws IllegalStateException. On a cache hit the
     * listener is called at once on the calling thread and no task starts.
     */
    public void loadFileInBackground(Context c, Cache.FileDescriptor fileDescriptor,
                                     int initialDelayInMillisecs,
                                     int firstRetryDelayInMillisecs,
                                     int maxRetries,
                                     FetchFileListener listener) {
        if(mAlreadyUsed) {
            Log.e(TAG, "loadFileInBackground called on existing object. Use resume to continue or create new object");
            throw new IllegalStateException();
        }
        mAlreadyUsed = true;

        mFileDescriptor = fileDescriptor;
        mInitialDelayInMillisecs = initialDelayInMillisecs;
        mFirstRetryDelayInMillisecs = firstRetryDelayInMillisecs;
        mMaxRetries = maxRetries;
        mListener = listener;

        String path = Cache.getIfAlreadyCached(fileDescriptor);
        if(path != null) {
            listener.gotFile(path);
        } else {
            mLoadFileTask = new LoadFileTask().execute((Void) null);
        }
    }

    /**
     * cancel(true) interrupts a sleeping task. Clearing the field means a later resumeIfNeeded()
     * starts nothing.
     */
    public void cancel() {
        if (mLoadFileTask != null) {
            mLoadFileTask.cancel(true);
            mLoadFileTask = null;
        }
    }

    /**
     * Runs only if a load was started, not cancelled, and has not succeeded. The new task starts
     * over, with the initial delay and a fresh retry count. A task still running is cancelled
     * first, so only one of them calls the listener.
     */
    public void resumeIfNeeded() {
        if (mLoadFileTask != null && !mImageLoadSucceeded) {
            // resume from beginning!
            mLoadFileTask.cancel(true);
            mLoadFileTask = new LoadFileTask().execute((Void) null);
        }
    }

    private class LoadFileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                try {
                    // An interrupt here, as from cancel(true), ends the task with false.
                    Thread.sleep(mInitialDelayInMillisecs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }

                // There are up to mMaxRetries + 1 attempts, and the wait doubles after each one.
                // With maxRetries 3 and a first delay of 500 ms, the waits are 500, 1000, 2000 and
                // 4000 ms. A wait follows even the last attempt.
                int retryNum = 0;
                int sleepTime = mFirstRetryDelayInMillisecs;
                while (isCancelled() == false && retryNum <= mMaxRetries) {
                    try {
                        mPathSaved = Cache.loadFile(mFileDescriptor);
                        if (mPathSaved != null)
                            return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(sleepTime);
                        retryNum++;
                        sleepTime = sleepTime * 2;
                    } catch (InterruptedException e) {
                        return false;
                    }
                }

                return false;
            } catch (Exception e) {
                    e.printStackTrace();
                    return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // An exception thrown by the listener is printed and swallowed here.
            try {
                // AsyncTask skips onPostExecute for a cancelled task, so a cancelled fetch calls
                // neither gotFile nor failed.
                if (result) {
                    mImageLoadSucceeded = true;
                    if (mListener != null) {
                        mListener.gotFile(mPathSaved);
                    }
                } else {
                    mListener.failed();
                }
             } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
