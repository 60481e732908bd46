/*
 * Keeps downloaded files and decoded bitmaps under the app's internal cache directory or a folder
 * on external storage. Each file's path comes from a descriptor's category and a hash of its URL
 * or API suffix. Callers either fetch synchronously through executeFileRetrieve and loadFile, or
 * push a descriptor onto a stack that one low-priority worker thread drains. The worker downloads
 * the file, decodes it when it is an image, stores the bitmap in a weak in-memory map, and posts
 * the caller's runnable to its handler. A singleton holds this shared state; initialize sets the
 * directories and context, and getInstance falls back to the application context when initialize
 * has not run.
 */
package com.pelromex.receipts.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelromex.receipts.Dimension2D;
import com.pelromex.receipts.MyBase64Encoder;
import com.pelromex.receipts.Preconditions;
import com.pelromex.receipts.ReceiptsApp;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.service.SyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * The singleton's directories and context are set once, in initialize; the worker thread exists
 * from construction but starts only when the first descriptor is queued.
 */
public class Cache
{
    private static final String TAG = Cache.class.getSimpleName();

    /**
     * Category names become subfolder names under a cache directory, both in getDestinationPath
     * and in generateUniquePath.
     */
    public static final String CATEGORY_STORE_LOGO = "store_logo";
    public static final String CATEGORY_TEMP = "temp";
    public static final String CATEGORY_RECEIPT_IMAGES = "receipt_images";
    public static final String CATEGORY_RECEIPT_IMAGE_PARTS = "receipt_image_parts";
    public static final String CATEGORY_COUPON_IMAGES = "coupon_images";
    public static final String CATEGORY_BANNER_AD = "banner_ad";
    public static final String CATEGORY_LOYALTY = "loyalty";

    /**
     * Storage location codes; getCacheDir and generateUniquePath treat any value other than
     * INTERNAL as external.
     */
    public static final int INTERNAL = 1;
    public static final int EXTERNAL = 2;

    private File mCacheDir;
    /**
     * Left null when the external storage root does not exist at initialization.
     */
    private File mExternalCacheDir;

    /**
     * Keyed by destination path; as a WeakHashMap it drops an entry once its key string is no
     * longer referenced elsewhere, so a previously stored bitmap is not guaranteed to be found.
     */
    private Map<String, Bitmap> mBitmapCache;
    /**
     * A Thread can be started only once, so after stopThread ends it, addFileToQueue no longer
     * starts it and queued files stay unloaded.
     */
    private FileLoaderThread mFileLoaderThread = new FileLoaderThread();
    /**
     * Shared with the worker thread; its stack doubles as the lock for push, pop, wait and
     * notifyAll.
     */
    private FileQueue mFilesQueue = new FileQueue();

    private static Cache mInstance;
    private Context mContext;

    private Cache()
    {
        // The loader thread fills it while callers read it, so every access is synchronized.
        mBitmapCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
        // Runs one step above minimum priority, so downloads yield to threads of normal priority.
        mFileLoaderThread.setPriority(Thread.MIN_PRIORITY + 1);
    }

    /**
     * When initialize has not run yet, logs a warning and initializes with the application
     * context, so later code can rely on a non-null instance.
     */
    public static Cache getInstance()
    {
        if (mInstance == null)
        {
            Log.w(TAG, "Cache requested but was not initialized yet");

            Context appContext = ReceiptsApp.getAppContext();
            initialize(appContext);
        }

        return mInstance;
    }

    /**
     * Creates the singleton only on the first call; later calls ignore their context and return
     * the existing instance. Throws NullPointerException when the context has no cache directory.
     */
    public static Cache initialize(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new Cache();

            // Kept for SyncService.httpGet in loadFileUsingApi.
            mInstance.mContext = context;

            mInstance.mCacheDir = context.getCacheDir();
            if (mInstance.mCacheDir == null)
            {
                Log.e("PROX_RECEIPTS", "getCacheDir() returned null");
                throw new NullPointerException("Failed to initialize cache");
            }

            if (!mInstance.mCacheDir.exists())
            {
                // Created up front so that category subfolders can later be made beneath it.
                mInstance.mCacheDir.mkdirs();
            }

            File externalDir = Environment.getExternalStorageDirectory();
            if (externalDir.exists())
            {
                mInstance.mExternalCacheDir = new File(externalDir, "Android/data/com.pelromex.receipts/cache");
                mInstance.mExternalCacheDir.mkdirs();
            }
        }

        return mInstance;
    }

    /**
     * Returns null both when the file is missing and when it has zero bytes, so an empty file left
     * by a failed write counts as not cached.
     */
    public File getFileIfExistsAndNonempty(FileDescriptor fileDescriptor)
    {
        File file = null;

        File candidate = new File(fileDescriptor.getDestinationPath());
        if (candidate.exists() && candidate.length() > 0)
        {
            file = candidate;
        }

        return file;
    }

    /**
     * Checks memory first, then disk: a miss in the bitmap map decodes the cached file at the
     * descriptor's requested size and stores the result. It never downloads, and it rejects
     * descriptors not marked as images through Preconditions.checkArgument.
     */
    public Bitmap getBitmapIfExists(FileDescriptor fileDescriptor)
    {
        Preconditions.checkArgument(fileDescriptor.mIsImage);

        Bitmap bmp = mBitmapCache.get(fileDescriptor.getDestinationPath());
        if (bmp == null)
        {
            File file = getFileIfExistsAndNonempty(fileDescriptor);
            if (file != null)
            {
                bmp = decodeFileToBitmap(file, fileDescriptor.mWidth, fileDescriptor.mHeight);
                // A null result from a failed decode is stored as well; the map hands back null
                // for it, so the next call tries the disk again.
                mBitmapCache.put(fileDescriptor.getDestinationPath(), bmp);
            }
        }

        return bmp;
    }

    /**
     * A null descriptor is only logged; nothing is queued.
     */
    public void addFileToQueue(FileDescriptor fileDescriptor)
    {
        if (fileDescriptor == null)
        {
            Log.e("PROX_RECEIPTS", "addFileToQueue passed null filedescriptor");
        }
        else
        {
            Log.d(TAG, "addFileToQueue: " + fileDescriptor.getDebugDescription());

            synchronized (mFilesQueue.mFilesToLoad)
            {
                // Removing any pending entry for the same destination path before pushing means a
                // repeated request moves to the top instead of being queued twice; because the
                // queue is a stack, the newest request loads first.
                mFilesQueue.clean(fileDescriptor);
                mFilesQueue.mFilesToLoad.push(fileDescriptor);
                // Wakes the worker if it is waiting on the empty stack.
                mFilesQueue.mFilesToLoad.notifyAll();
            }
    
            // Starts the worker on first use; once it has ended its state is no longer NEW, so it
            // is not started again.
            if (mFileLoaderThread.getState() == Thread.State.NEW)
            {
                mFileLoaderThread.start();
            }
        }
    }

    /**
     * A descriptor with a URL goes over HTTP through loadFileUsingUrl, otherwise through the API
     * route with its JSON key. Both return the cached file at once if it already exists and is
     * nonempty, and null on failure.
     */
    public File executeFileRetrieve(FileDescriptor fileDescriptor)
    {
        File file = null;

        if (fileDescriptor.mUrl != null)
        {
            file = loadFileUsingUrl(fileDescriptor, false);
        }
        else
        {
            String destinationPath = fileDescriptor.getDestinationPath();
            file = loadFileUsingApi(fileDescriptor.mApiSuffix, fileDescriptor.mJsonKey, destinationPath, false);
        }

        return file;
    }

    /**
     * A worker blocked in wait ends through InterruptedException; a busy worker finishes its
     * current item and leaves when it checks Thread.interrupted.
     */
    public void stopThread()
    {
        mFileLoaderThread.interrupt();
    }

    public File getExternalCacheDir()
    {
        return mExternalCacheDir;
    }

    private File getCacheDir(FileDescriptor fileDescriptor)
    {
        return fileDescriptor.mStorageLocation == INTERNAL ? mCacheDir : mExternalCacheDir;
    }

    /**
     * Reads the base64 image from the JSON field named image and reports whether the destination
     * file exists afterwards.
     */
    public boolean loadFileUsingApi(String urlSuffix, String destinationPath)
    {
        File file = loadFileUsingApi(urlSuffix, "image", destinationPath, false);
        return file != null && file.exists();
    }
    
    /**
     * Returns the existing file when it is nonempty. Otherwise, unless onlyIfAlreadyExists is set,
     * it GETs the url through SyncService, takes the JSON string at jsonKey, base64-decodes it and
     * writes the bytes to destinationPath. Any failure is logged and yields null.
     */
    public File loadFileUsingApi(String url, String jsonKey, String destinationPath, boolean onlyIfAlreadyExists)
    {
        File result = null;

        File pathObject = new File(destinationPath);
        if (pathObject.exists() && pathObject.length() > 0)
        {
            result = pathObject;
        }
        else if (onlyIfAlreadyExists)
        {
            result = null;
        }
        else
        {
            // Uses the singleton's stored context, since this method receives none.
            SyncService.SyncResult syncResult = SyncService.httpGet(
                    Cache.getInstance().mContext,
                    url, null,
                    true);
            if (syncResult == null || !syncResult.gotData())
            {
                Log.w(TAG, "failed to connect to url to load image: " + url);
            }
            else
            {
                try
                {
                    String postBase64Image = syncResult.getJson().optString(jsonKey);
                    byte[] imageBytes = MyBase64Encoder.decode(postBase64Image);
    
                    Utility.writeToFile(destinationPath, imageBytes);

                    result = pathObject;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.w(TAG, "JSON error decoding file: " + url);
                }
            }
        }

        return result;
    }

    /**
     * The filename is the decimal String.hashCode of its input, which may be negative; for example
     * "a" hashes to 97 and so becomes "97".
     */
    public static String urlToFilename(String url)
    {
        return String.valueOf(url.hashCode());
    }

    /**
     * Downloads if needed and decodes at the descriptor's size without touching the bitmap map. A
     * category is required, because loadFileUsingUrl throws without one.
     */
    public Bitmap loadBitmap(FileDescriptor fileDescriptor)
    {
        Bitmap bitmap = null;

        File file = loadFileUsingUrl(fileDescriptor, false);
        if (file != null)
        {
            bitmap = decodeFileToBitmap(file, fileDescriptor.mWidth, fileDescriptor.mHeight);
        }

        return bitmap;
    }

    /**
     * Synchronous fetch on the caller's thread, returning the file's path or null.
     */
    public static String loadFile(FileDescriptor fileDescriptor)
    {
        File file = Cache.getInstance().executeFileRetrieve(fileDescriptor);
        return file == null ? null : file.getPath();
    }

    /**
     * Checks disk only and never downloads.
     */
    public static String getIfAlreadyCached(FileDescriptor fileDescriptor)
    {
        File file = Cache.getInstance().getFileIfExistsAndNonempty(fileDescriptor);
        return file == null || file.length() <= 0 ? null : file.getPath();
    }

    public boolean alreadyExistsAndNonempty(FileDescriptor fileDescriptor)
    {
        return getFileIfExistsAndNonempty(fileDescriptor) != null;
    }

    /**
     * Decodes at full size, because the -1 bounds skip the scaling loop in decodeFileToBitmap. It
     * reaches decodeFileToBitmap through mInstance directly, so the cache must already have been
     * created.
     */
    public static Bitmap loadBitmap(String imagePath)
    {
        Bitmap bitmap = null;
        File file = new File(imagePath);
        if (file != null)
        {
            if (!file.exists())
            {
                Log.e(TAG, "loadBitmap called for file that doesn't exist: " + imagePath);
            }
            else
            {
                bitmap = mInstance.decodeFileToBitmap(file, -1, -1);
            }
        }

        return bitmap;
    }

    /**
     * Works depth-first: files and subfolders go before the folder itself, because File.delete
     * removes only empty directories. The return value is the result of deleting path, which is
     * false when it did not exist.
     */
    public static boolean deleteDirectory(File path)
    {
        if (path.exists()) 
        {
          File[] files = path.listFiles();
          for (int i = 0; i < files.length; i++)
          {
             if (files[i].isDirectory()) 
             {
                 deleteDirectory(files[i]);
             }
             else 
             {
                 files[i].delete();
             }
          }
        }
        
        return path.delete();
    }

    /**
     * Only the temp category under the internal cache directory is removed.
     */
    public void cleanTempDir()
    {
        deleteDirectory(new File(mCacheDir.getAbsolutePath() + "/" + CATEGORY_TEMP));
    }

    /**
     * Builds dir/category/millis-random.jpg and creates the folder. For example, internal storage,
     * category temp, time 1000 and random 42 give <cacheDir>/temp/1000-42.jpg. The random part, 0
     * to 99998, separates most calls made in the same millisecond.
     */
    public String generateUniquePath(String category, int storageLocation)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(storageLocation == Cache.INTERNAL ? mCacheDir.getAbsolutePath() : mExternalCacheDir.getAbsolutePath());
        if (category != null)
        {
            sb.append("/").append(category);
        }
    
        String path = sb.toString();

        File dir = new File(path);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        
        return String.format("%s/%d-%d.jpg", path, System.currentTimeMillis(), new Random().nextInt(99999));
    }

    /**
     * Writes PNG, which is lossless, so the quality value 90 has no effect; returns compress's
     * result, or false when the file cannot be opened.
     */
    public boolean saveBitmap(String filename, Bitmap bmp)
    {
        boolean result = false;
        try
        {
            FileOutputStream out = new FileOutputStream(filename);
            result = bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Writes the raw bytes, then reads only the image bounds. If either side exceeds its maximum,
     * the image is decoded subsampled and rewritten in place as PNG. The file is returned once the
     * first write succeeds, and null only when that write fails.
     */
    public File saveImage(byte[] imageBytes, String outPath, int maxWidth, int maxHeight)
    {
        File file = null;

        try
        {
            FileOutputStream outStream = new FileOutputStream(outPath);
            outStream.write(imageBytes);
            outStream.close();
    
            Log.d(TAG, "saveImage - wrote bytes: " + imageBytes.length);
            file = new File(outPath);

            BitmapFactory.Options boundsCheckOptions = new BitmapFactory.Options();
            boundsCheckOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(outPath, boundsCheckOptions);

            int width = boundsCheckOptions.outWidth;
            int height = boundsCheckOptions.outHeight;

            boolean sizesOk = width <= maxWidth && height <= maxHeight;

            if (!sizesOk)
            {
                // Resample the image file so that it fits
                // within the given maximum dimensions.
                float ratioWidth = (float) width / (float) maxWidth;
                float ratioHeight = (float) height / (float) maxHeight;
                // For example, a 3000x2000 image with limits of 1000x1000 gives ratios 3.0 and
                // 2.0. The larger, 3.0, rounds up below to a sample size of 4, so the decode comes
                // out at about 750x500.
                float resampleRatio = Math.max(ratioWidth, ratioHeight);
                // The decoder takes inSampleSize as a power of two, so the first one at or above
                // the ratio brings both sides within the limits.
                int resampleRatioInt = 1;
                while (resampleRatioInt < resampleRatio)
                {
                    resampleRatioInt *= 2;
                }

                BitmapFactory.Options resampleOptions = new BitmapFactory.Options();
                resampleOptions.inSampleSize = resampleRatioInt;

                Bitmap bmp = BitmapFactory.decodeFile(outPath, resampleOptions);

                // Overwrites the bytes written above with the smaller PNG at the same path.
                FileOutputStream out = new FileOutputStream(outPath);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Requires a category, because the category folder is created before a download, and throws
     * IllegalArgumentException without one, even when the file is already cached.
     */
    public File loadFileUsingUrl(FileDescriptor fileDescriptor, boolean onlyIfAlreadyExists)
    {
        File result = null;

        if (fileDescriptor.mCategory == null)
        {
            throw new IllegalArgumentException();
        }

        String destinationPath = fileDescriptor.getDestinationPath();

        File pathObject = new File(destinationPath);
        if (pathObject.exists() && pathObject.length() > 0)
        {
            result = pathObject;
        }
        else if (onlyIfAlreadyExists)
        {
            result = null;
        }
        else
        {
            // The category folder must exist before FileOutputStream can create the file inside
            // it.
            File dir = new File(getCacheDir(fileDescriptor), fileDescriptor.mCategory);
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            File file = new File(destinationPath);
            // With a null or empty url nothing is fetched, and null is returned.
            if (!TextUtils.isEmpty(fileDescriptor.mUrl))
            {
                try
                {
                    String urlStr = fileDescriptor.mUrl;

                    URL url = new URL(urlStr);
                    // Streams straight into the destination path; the file counts as cached only
                    // once this copy has left it nonempty.
                    InputStream is = url.openStream();
                    OutputStream os = new FileOutputStream(file);
                    Utility.CopyStream(is, os);
                    os.close();
                    is.close();

                    result = file;
                }
                catch (Exception ex)
                {
                    Log.e("PROX_RECEIPTS", "Exception loading file from url [" + fileDescriptor.mUrl + "]: " + ex);
                    // A download cut short leaves no partial file to be taken as cached.
                    file.delete();
                }
            }
        }

        return result;
    }

    /**
     * Reads the bounds first, then halves both sides while both halves stay at or above the
     * requested size, so scaling never takes a side below the request. Returns null on any
     * failure.
     */
    public Bitmap decodeFileToBitmap(File f, int width, int height)
    {
        Bitmap bitmap = null;
        FileInputStream fis = null;

        try
        {
            if (f != null && f.exists())
            {
                fis = new FileInputStream(f);

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fis.getFD(), null, o);

                // Find the correct scale value. It should be the power of 2.
                int width_tmp = o.outWidth;
                int height_tmp = o.outHeight;

                int scale = 1;
                // A non-positive width or height keeps scale 1. Example: 4000x3000 with a request
                // of 1000x700 halves to 2000x1500, then 1000x750, then stops because 500 < 1000,
                // giving scale 4.
                if (width > 0 && height > 0)
                {
                    while (true)
                    {
                        if (width_tmp/2 < width || height_tmp/2 < height)
                        {
                            break;
                        }
    
                        width_tmp /= 2;
                        height_tmp /= 2;
                        scale *= 2;
                    }
                }

                // Reopened so that the real decode starts again from the beginning of the file.
                fis.close();
                fis = new FileInputStream(f);

                // Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                // Purgeable, input-shareable options let the system reclaim the pixels and decode
                // them again from the input when memory is needed.
                o2.inPurgeable = true;
                o2.inDither = false;
                o2.inPurgeable = true;
                o2.inInputShareable = true;
                // A 32 KB scratch buffer for the decoder.
                o2.inTempStorage = new byte[32 * 1024];
                bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, o2);
            }
        }
        catch (FileNotFoundException exception)
        {
        }
        catch (Exception e)
        {
            // Other decode errors are logged and give null; a missing file, caught above, gives
            // null without a log.
            Log.e("PROX_RECEIPTS", "Failed to decode file to bitmap: " + e.getMessage());
        }
        finally
        {
            // The stream is closed here on every path, including the early exceptions.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Describes one file to fetch: either a URL within a category, or an API suffix plus the JSON
     * key that holds its base64 data. It also carries a target size, storage location and image
     * flag. Its destination path is computed again from these fields on each call, so changing a
     * field moves the file.
     */
    public static class FileDescriptor
    {
        public String mCategory;
        public String mUrl;
        public String mApiSuffix;
        public String mJsonKey;
        public int mWidth;
        public int mHeight;
        public int mStorageLocation = Cache.INTERNAL;
        public boolean mIsImage;

        /**
         * Held weakly, so a queued descriptor does not keep the caller's handler or runnable
         * alive; if either has been collected, the worker skips the callback.
         */
        public WeakReference<Handler> mHandler;
        public WeakReference<BitmapLoadedRunnable> mFileLoadedRunnable;

        FileDescriptor(String category, String url, String apiSuffix, String jsonKey, int width, int height, int storageLocation, boolean isImage)
        {
            mCategory = category;
            mUrl = url;
            mApiSuffix = apiSuffix;
            mJsonKey = jsonKey;
            mWidth = width;
            mHeight = height;
            mStorageLocation = storageLocation;
            mIsImage = isImage;
        }

        /**
         * Must be called before queuing for the worker to notify anyone; without it,
         * mFileLoadedRunnable stays null and the worker only fetches.
         */
        public void registerForCallback(Handler handler, BitmapLoadedRunnable callback)
        {
            mHandler = new WeakReference<Handler>(handler);
            mFileLoadedRunnable = new WeakReference<BitmapLoadedRunnable>(callback);
        }

        public static FileDescriptor forUrl(String category, String url, boolean isImage)
        {
            // A size of -1 means no scaling when decoding.
            return forUrl(category, url, -1, -1, Cache.INTERNAL, isImage);
        }

        public static FileDescriptor forUrl(String category, String url, int width, int height, int storageLocation, boolean isImage)
        {
            return new FileDescriptor(category, url, null, null, width, height, storageLocation, isImage);
        }

        /**
         * API descriptors have neither category nor URL, so their file sits directly in the cache
         * directory and executeFileRetrieve sends them down the API route.
         */
        public static FileDescriptor forApi(String apiSuffix, String jsonKey, int width, int height, int storageLocation, boolean isImage)
        {
            return new FileDescriptor(null, null, apiSuffix, jsonKey, width, height, storageLocation, isImage);
        }

        /**
         * The API suffix takes precedence over the url for the name. For example, an internal
         * image with category store_logo and url "a" gives <cacheDir>/store_logo/97.png.
         */
        public String getDestinationPath()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(getInstance().getCacheDir(this)).append("/");
            if (mCategory != null)
            {
                sb.append(mCategory).append("/");
            }
            sb.append(Cache.urlToFilename(mApiSuffix != null ? mApiSuffix : mUrl));
            if (mIsImage)
            {
                sb.append(".png");
            }

            return sb.toString();
        }

        public String getDebugDescription()
        {
            String desc;
            if (mUrl != null)
            {
                desc = "url: " + mUrl;
            }
            else if (mApiSuffix != null)
            {
                desc = "api: " + mApiSuffix;
            }
            else
            {
                desc = "Invalid FileDescriptor. It has no url or api suffix.";
            }

            return desc;
        }
    }

    /**
     * The worker calls setBitmapLoaded before posting, so run can read the bitmap.
     */
    public interface BitmapLoadedRunnable extends Runnable
    {
        public void setBitmapLoaded(Bitmap bmp);
    }

    /**
     * The single consumer of the queue: it waits while the queue is empty, pops the newest
     * descriptor, fetches it, and notifies the caller through its handler.
     */
    class FileLoaderThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                while(true)
                {
                    // Sleeps only when nothing is queued. The size is checked again under the lock, so
                    // an entry queued just before cannot be missed, and again after waking because a
                    // wake-up does not guarantee an entry.
                    if (mFilesQueue.mFilesToLoad.size() == 0)
                    {
                        synchronized (mFilesQueue.mFilesToLoad)
                        {
                            if (mFilesQueue.mFilesToLoad.size() == 0)
                            {
                                mFilesQueue.mFilesToLoad.wait();
                            }
                        }
                    }

                    if (mFilesQueue.mFilesToLoad.size() != 0)
                    {
                        FileDescriptor fileDescriptor;
        
                        synchronized (mFilesQueue.mFilesToLoad)
                        {
                            // Only this thread pops, and producers never shrink the stack, so
                            // after the size check above the pop finds an entry.
                            fileDescriptor = mFilesQueue.mFilesToLoad.pop();
                        }

                        Log.d("PROX_SYNC", "About to load image on worker thread: " + fileDescriptor.getDebugDescription());
                        
                        // The fetch runs on this worker thread, outside the lock, so new requests
                        // can be queued meanwhile.
                        File file = executeFileRetrieve(fileDescriptor);

                        Log.d("PROX_SYNC", "Load of " + fileDescriptor.getDebugDescription() + " returned null?" + (file == null ? "yes" : "no"));

                        // A failed fetch, or a descriptor without a registered callback, gets no
                        // notification.
                        if (file != null && fileDescriptor.mFileLoadedRunnable != null)
                        {
                            BitmapLoadedRunnable runnable = fileDescriptor.mFileLoadedRunnable.get();
                            Handler handler = fileDescriptor.mHandler.get();
                            
                            if (runnable != null && handler != null)
                            {
                                if (fileDescriptor.mIsImage)
                                {
                                    // Decoded and cached here, so later getBitmapIfExists calls
                                    // can hit memory.
                                    Bitmap bitmap = decodeFileToBitmap(file, fileDescriptor.mWidth, fileDescriptor.mHeight);
                                    mBitmapCache.put(fileDescriptor.getDestinationPath(), bitmap);
                                    runnable.setBitmapLoaded(bitmap);
                                }

                                // The runnable runs on the handler's thread about 100 ms later;
                                // for non-image files it is posted without a bitmap.
                                handler.postDelayed(runnable, 100);
                            }
                        }
                    }

                    // Thread.interrupted also clears the flag; if an interrupt arrived while
                    // working, the loop ends here after the current item.
                    if (Thread.interrupted())
                    {
                        break;
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    class FileQueue
    {
        /**
         * Used last-in, first-out, with push and pop at the top.
         */
        private Stack<FileDescriptor> mFilesToLoad = new Stack<FileDescriptor>();

        /**
         * Removes every entry with the same destination path. The index advances only when nothing
         * is removed, because a removal shifts the next entry into slot i. Callers hold the
         * stack's lock.
         */
        public void clean(FileDescriptor descriptor)
        {
            for (int i = 0; i < mFilesToLoad.size();)
            {
                if (mFilesToLoad.get(i).getDestinationPath().equals(descriptor.getDestinationPath()))
                {
                    mFilesToLoad.remove(i);
                }
                else
                {
                    i++;
                }
            }
        }
    }

    /**
     * Starts a new thread per call and returns the path at once, before the file exists; the path
     * is relative to the internal cache directory.
     */
    public String loadImageUsingApiAsync(Context context, final String apiSuffix, final String jsonKey, String fileLocationRelative)
    {
        final String destinationPath = mInstance.mCacheDir + "/" + fileLocationRelative;

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                loadFileUsingApi(apiSuffix, jsonKey, destinationPath, false);
            }
        });

        t.start();

        return destinationPath;
    }

    /**
     * A plain rename, which can fail, for example across filesystems; failure is logged and
     * reported as false.
     */
    public boolean moveFile(final String source, String destination)
    {
        boolean result = false;

        File inputFile = new File(source);
        if (!inputFile.exists())
        {
            Log.e(TAG, "moveFile source does not exist: " + source);
        }
        else
        {
            File outputFile = new File(destination);
            boolean success = inputFile.renameTo(outputFile);
            if (!success)
            {
                Log.e(TAG, "moveFile failed, source=" + source + ", destination=" + destination);
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Copies the bytes through a channel transfer and leaves the source file in place. Any
     * exception yields false.
     */
    public boolean moveFile(FileDescriptor source, FileDescriptor destination)
    {
        boolean result = true;
        String srcPath = source.getDestinationPath();
        String destPath = destination.getDestinationPath();

        try
        {
            FileChannel src = new FileInputStream(srcPath).getChannel();
            FileChannel dst = new FileOutputStream(destPath).getChannel();

            try
            {
                src.transferTo(0, src.size(), dst);
            }
            finally
            {
                if (src != null)
                {
                    src.close();
                }

                if (dst != null)
                {
                    dst.close();
                }
            }
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Reads the bounds only, without decoding pixels; when the file cannot be decoded,
     * BitmapFactory reports -1 for both sides.
     */
    public Dimension2D getImageSize(String filePath)
    {
        BitmapFactory.Options boundsCheckOptions = new BitmapFactory.Options();
        boundsCheckOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, boundsCheckOptions);

        return new Dimension2D(boundsCheckOptions.outWidth, boundsCheckOptions.outHeight);
    }
}
