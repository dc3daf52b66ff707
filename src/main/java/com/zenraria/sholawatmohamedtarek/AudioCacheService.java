/*
 * Keeps an in-memory audio cache inside an Android service and passes most CacheStore calls
 * through to it. It also coordinates three helper services through intents and broadcasts.
 * Commands arrive through onStartCommand: downloads go to FileDownloader, saves to AudioCacheSaver
 * and loads to AudioCacheLoader, and each helper reports back through a receiver that onCreate
 * registers. Those receivers change item status in the cache, and the listener installed on the
 * cache turns each change into a STATUS_CHANGE broadcast plus a call to the optional outside
 * listener. The savingFile and loadingFile fields match each completion broadcast to the request
 * that started it, and a successful load swaps in a whole new cache object.
 */
package com.zenraria.sholawatmohamedtarek;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService manages an audio cache and coordinates downloading, saving and loading it.
 */
public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Name of the file the current cache came from. It is set only when a LOADED broadcast matches
     * loadingFile, and onDestroy uses it as the save target; while it stays empty, that final save
     * does nothing.
     */
    String cacheFile = "";
    /**
     * Store that every CacheStore method here passes through to. onDestroy sets it to null, which
     * is why each pass-through checks for null first. The LOADED handler replaces it wholesale,
     * and saveCache casts it to AudioCacheMap.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private boolean saving;
    /**
     * File name of the save in progress. A saver broadcast is acted on only if its FILENAME equals
     * this, and saveCache will not start a second save to the same name while it is set.
     */
    private String savingFile;
    private boolean loading;
    /**
     * File name of the load in progress. Loader broadcasts are matched against it, and loadCache
     * skips a request for the name already held here.
     */
    private String loadingFile;
    /**
     * File to load once the current save finishes; onSaveCacheFinished starts it. The field is
     * package-private, and this class only reads and clears it: in loadCache, in the LOADED
     * handler and after the pending load is started.
     */
    String pendingFile = "";
    /**
     * Each receiver is registered in onCreate only while null, and onDestroy unregisters it and
     * sets it back to null, so a non-null value means it is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Optional outside observer, called after each STATUS_CHANGE broadcast; it may be null.
     */
    private CacheListener listener;

    /**
     * Mark the active saving process as complete.
     */
    private void onSaveCacheFinished()
    {
        // Clearing savingFile lets a later save to the same name pass the guard in saveCache.
        this.saving = false;
        this.savingFile = "";

        // Run the pending load (if any)
        if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(this.pendingFile);
            this.pendingFile = "";
        }
    }

    /**
     * Mark the active loading process as complete.
     */
    private void onLoadCacheFinished()
    {
        // Once loadingFile is cleared, a late broadcast for the same file no longer matches and is
        // ignored, and the same file may be loaded again.
        this.loading = false;
        this.loadingFile = "";
    }

    /**
     * Register a receiver for broadcasts sent from within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) on and stops other apps from
        // delivering broadcasts to the receiver. Older releases register the receiver without that
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Gives bound clients a LocalBinder built around this service instance, so they can call
        // the CacheStore methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        // Only one outside listener is held at a time; a new call replaces the old one, and null
        // stops the callbacks.
        this.listener = listener;
    }

    @Override
    public void onCreate()
    {
        // Initialise the audio cache as empty
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Every status change in the cache is broadcast as STATUS_CHANGE first and then passed to
        // the outside listener. The receivers below only call cache setters and rely on this hook
        // for notification, so removing it silences status reporting.
        this.cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.Status status) {
                // Notify listeners that the status has changed
                broadcastStatus(fileUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fileUri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            // Listen to FileDownloader status broadcasts
            IntentFilter downloaderFilter = new IntentFilter("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.ERROR");
            // An intent matches if it carries no category or only DEFAULT; a broadcast with any
            // other category would not reach this receiver.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            // Listen to AudioCacheSaver status broadcasts
            IntentFilter saverFilter = new IntentFilter("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, saverFilter);
            // Save state is reset to empty strings along with registration, so the string
            // comparisons in saveCache and the saver receiver start from a known value.
            this.saving = false;
            this.savingFile = "";
        }

        if (loaderReceiver == null) {
            // Listen to AudioCacheLoader status broadcasts
            IntentFilter loaderFilter = new IntentFilter("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, loaderFilter);
            this.loading = false;
            this.loadingFile = "";
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save below, so the SAVED or ERROR broadcast
        // for that save reaches no receiver of this instance.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // Save the cache to the current cache file.
        saveCache(cacheFile);

        // Detaching the listener means the old map no longer calls back into this service after
        // destruction.
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Process the specified Intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The command is chosen by the intent action. START, SET_ITEM and any action not listed do
        // nothing beyond keeping the service started.
        final String action = intent.getAction();

        if (action.equals("com.zenraria.sholawatmohamedtarek.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.zenraria.sholawatmohamedtarek.AudioCache.action.SAVE_CACHE")) {
            // Save the cache to the specified file
            String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
            // A missing or empty FILENAME falls back to the same default name that LOAD_CACHE
            // uses, so save and load without a name refer to one file.
            if (filename == null || filename.length() == 0) {
                filename = "com.zenraria.sholawatmohamedtarek_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.zenraria.sholawatmohamedtarek.AudioCache.action.LOAD_CACHE")) {
            // Load the cache from the specified file
            String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.zenraria.sholawatmohamedtarek_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.zenraria.sholawatmohamedtarek.AudioCache.action.SET_ITEM")) {
            // Not handled here
        }
        else if (action.equals("com.zenraria.sholawatmohamedtarek.AudioCache.action.DOWNLOAD")) {
            // Download the specified file
            String fileUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI");
            // OVERWRITE defaults to false, so an already downloaded file whose copy is still on
            // disk is reused unless the caller asks otherwise.
            boolean overwrite = intent.getBooleanExtra("com.zenraria.sholawatmohamedtarek.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenraria.sholawatmohamedtarek.extra.AUTOPLAY", false);
            download(fileUri, overwrite, autoplay);
        }
        else if (action.equals("com.zenraria.sholawatmohamedtarek.AudioCache.action.DELETE")) {
            // Delete the specified file
            String fileUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI");
            // The boolean result is dropped; callers learn the outcome only from the DELETED or
            // ERROR broadcast.
            deleteCachedFile(fileUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart this service
        // until a new start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again. onRebind is not
        // overridden here, so that call does nothing extra.
        return true;
    }

    /**
     * Indicate whether the specified file is present in the cache.
     */
    @Override
    public final boolean contains(String fileUri)
    {
        // Once onDestroy has set the cache to null, the read methods return fallbacks (false,
        // NONE, an empty string or CacheItem.empty()) instead of throwing.
        return (this.cache != null ? this.cache.contains(fileUri) : false);
    }

    /**
     * Indicate whether the specified file has been downloaded.
     */
    @Override
    public final boolean isCached(String fileUri)
    {
        return (this.cache != null ? this.cache.isCached(fileUri) : false);
    }

    /**
     * Return the status of the specified file.
     */
    @Override
    public final CacheItem.Status getStatus(String fileUri)
    {
        return (this.cache != null ? this.cache.getStatus(fileUri) : CacheItem.Status.NONE);
    }

    /**
     * Return the cached file path associated with the specified fileUri.
     */
    @Override
    public final String getFilePath(String fileUri)
    {
        return (this.cache != null ? this.cache.getFilePath(fileUri) : "");
    }

    /**
     * Return the file download URL for the specified file URI.
     */
    @Override
    public final String getDownloadUrl(String fileUri)
    {
        return (this.cache != null ? this.cache.getDownloadUrl(fileUri) : "");
    }

    @Override
    public final String getCacheDirectory()
    {
        return (this.cache != null ? this.cache.getCacheDirectory() : "");
    }

    /**
     * Generate a file name and path from the specified URI.
     */
    @Override
    public final String generateFileName(String fileUri)
    {
        return (this.cache != null ? this.cache.generateFileName(fileUri) : "");
    }

    /**
     * Return the cache item for the specified URI.
     */
    @Override
    public final CacheItem getItem(String fileUri)
    {
        // Returns CacheItem.empty() rather than null when no cache exists, so callers can use the
        // result without a null check.
        return (this.cache != null ? this.cache.getItem(fileUri) : CacheItem.empty());
    }

    /**
     * Update the progress for the specified file.
     */
    @Override
    public final void setProgress(String fileUri, int progress)
    {
        // The setters do nothing when the cache is gone, and then no status change is broadcast.
        if (this.cache != null) {
            this.cache.setProgress(fileUri, progress);
        }
    }

    /**
     * Update the progress and status for the specified file.
     */
    @Override
    public final void setStatusWithProgress(String fileUri, int progress, CacheItem.Status status)
    {
        if (this.cache != null) {
            this.cache.setStatusWithProgress(fileUri, progress, status);
        }
    }

    /**
     * Update the status for the specified file.
     */
    @Override
    public final void setStatus(String fileUri, CacheItem.Status status)
    {
        if (this.cache != null) {
            this.cache.setStatus(fileUri, status);
        }
    }

    /**
     * Set the cache file path associated with the specified URI.
     */
    @Override
    public final void setFilePath(String fileUri, String filePath)
    {
        if (this.cache != null) {
            this.cache.setFilePath(fileUri, filePath);
        }
    }

    /**
     * Mark whether or not the associated file has been downloaded yet.
     */
    @Override
    public final void setDownloaded(String fileUri, boolean downloaded)
    {
        if (this.cache != null) {
            this.cache.setDownloaded(fileUri, downloaded);
        }
    }

    /**
     * Download the specified file and add it to the cache.
     */
    public final boolean download(String fileUri, boolean overwrite, boolean autoPlay)
    {
        // Returns true when a usable copy is already on disk or a job has been handed to
        // FileDownloader. It returns false when the cache is gone, the URI is null or empty, or
        // NetworkChecker.isAvailable() is false. For example, with overwrite false, an item marked
        // cached and its file present, the status becomes READY, ALREADY_IN_CACHE is broadcast and
        // true is returned without any network check.
        if (this.cache == null) {
            return false;
        }
        if (fileUri != null && fileUri.length() > 0)
        {
            // Check if the file is already in the cache
            if (!overwrite && this.cache.isCached(fileUri))
            {
                // Check the physical file exists
                String filePath = this.cache.getFilePath(fileUri);
                // If the item is marked cached but the file is missing, the code falls through to
                // a fresh download, just as it does when overwrite is true.
                if (new File(filePath).exists())
                {
                    // File already exists and isn't going to be overwritten
                    this.cache.setStatus(fileUri, CacheItem.Status.READY);

                    // Broadcast item downloaded (from cache)
                    Intent i = new Intent();
                    i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI", fileUri);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH", filePath);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(i);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable())
            {
                // QUEUED is set before the downloader starts; DOWNLOADING arrives later through
                // FileDownloaderReceiver.
                this.cache.setStatus(fileUri, CacheItem.Status.QUEUED);

                // Create the cache directory (if needed)
                new File(this.cache.getCacheDirectory()).mkdirs();
                String filePath = this.cache.generateFileName(fileUri);
                // The generated path is stored in the item first, so the TO_PATH extra below and
                // later getFilePath calls both read it from the cache.
                this.cache.setFilePath(fileUri, filePath);

                // Create and start the file download intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI", fileUri);
                intent.putExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH", this.cache.getFilePath(fileUri));
                intent.putExtra("com.zenraria.sholawatmohamedtarek.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenraria.sholawatmohamedtarek.extra.AUTOPLAY", autoPlay);
                // The caller's overwrite flag only decides whether the cache check above is
                // skipped; the downloader is always sent false.
                intent.putExtra("com.zenraria.sholawatmohamedtarek.extra.OVERWRITE", false);

                ArrayList<String> excludeTypes = new ArrayList<>();
                excludeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zenraria.sholawatmohamedtarek.extra.UNACCEPTABLE_MIME_TYPES", excludeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast a generic status error message.
     */
    final void broadcastError()
    {
        // Broadcast the error to all interested receivers
        Intent i = new Intent();
        i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILE", "");
        sendBroadcast(i);
    }

    /**
     * Broadcast a status change message.
     */
    final void broadcastStatus(String fileUri, CacheItem.Status status)
    {
        // Broadcast the new status to all interested receivers
        Intent i = new Intent();
        i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.STATUS", status.name());
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILE", fileUri);
        sendBroadcast(i);
    }

    /**
     * Load the specified file into the cache.
     */
    final void loadCache(String filename)
    {
        // A request for the file already loading is ignored. A different file starts a second
        // loader and takes over loadingFile. For example, after loading A and then B, loadingFile
        // is B, so A's LOADED broadcast is ignored by the receiver and only B's result is applied.
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFile))
        {
            // Create and run the AudioCacheLoader
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME", filename);

            this.loading = true;
            this.loadingFile = filename;
            startService(i);

            // Pending file loading has now started
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Save the cache to the specified file.
     */
    final void saveCache(String filename)
    {
        // The guard works like the one in loadCache: a repeat save to the name in savingFile is
        // skipped, and a save to a new name takes over savingFile, so only that save's reply is
        // accepted.
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFile))
        {
            // Create and run the AudioCacheSaver
            Intent i = new Intent(this, AudioCacheSaver.class);
            // The cast requires the live cache to be an AudioCacheMap. That is true of the map
            // onCreate creates and of the map the LOADED handler installs.
            i.putExtra("com.zenraria.sholawatmohamedtarek.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME", filename);

            this.saving = true;
            this.savingFile = filename;
            startService(i);
        }
    }

    /**
     * Delete the specified file if it already exists on the device.
     */
    public final boolean deleteCachedFile(final String fileUri)
    {
        // Proceeds only when the cache exists, the URI is not empty, NetworkChecker.isAvailable()
        // returns true and the item is marked cached. It returns true in that case even if the
        // path is empty or the deletion later fails; the real outcome arrives as a DELETED or
        // ERROR broadcast.
        if (this.cache != null && fileUri != null && fileUri.length() > 0)
        {
            if (NetworkChecker.isAvailable())
            {
                if (this.cache.isCached(fileUri))
                {
                    final String filePath = this.cache.getFilePath(fileUri);
                    if (filePath != null && filePath.length() > 0)
                    {
                        // Check the physical file exists
                        if (new File(filePath).exists())
                        {
                            // On success the item is flagged not downloaded and set to READY, and
                            // DELETED is broadcast with the URI and path. On failure an ERROR
                            // broadcast carries a localized message built from the path.
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean result) {
                                    // Flag this cache item as not downloaded
                                    if (result) {
                                        cache.setDownloaded(fileUri, false);
                                        cache.setStatus(fileUri, CacheItem.Status.READY);
                                        broadcastFileDeleted(fileUri, filePath);
                                    }
                                    else {
                                        String message = getString(R.string.unable_to_delete_file, filePath);
                                        broadcast(fileUri, message, "com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.ERROR", "com.zenraria.sholawatmohamedtarek.extra.ERROR_MESSAGE");
                                    }
                                }
                            });
                            // The deletion runs asynchronously, so this method returns before the
                            // file is gone and the callback updates the cache later.
                            task.execute(filePath);
                        } else {
                            // When the file is already missing, the flags are updated at once and
                            // no DELETED broadcast is sent; only the STATUS_CHANGE from the
                            // listener hook goes out.
                            this.cache.setDownloaded(fileUri, false);
                            this.cache.setStatus(fileUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used for both saver and loader cancellations. It carries only FILENAME, so receivers cannot
     * tell a cancelled save from a cancelled load.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    /**
     * General-purpose broadcast: the message goes under an extra name chosen by the caller, and
     * the URI goes under FILE.
     */
    void broadcast(String fileUri, String message, String action, String name) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(name, message);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILE", fileUri);
        sendBroadcast(i);
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the download broadcasts, so one receiver can read
     * both kinds.
     */
    void broadcastFileDeleted(String fileUri, String filePath) {
        Intent i = new Intent();
        i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI", fileUri);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH", filePath);
        sendBroadcast(i);
    }

    /**
     * FileDownloaderReceiver receives status information from the FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch ignores URIs that are not already in the cache, so reports about
            // downloads started elsewhere never add entries here.
            final String action = intent.getAction();

            // Check if a download of a file has been initiated
            if ("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri))
                {
                    String toUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH");
                    // The DOWNLOADING status triggers its own STATUS_CHANGE through the listener
                    // hook, and this dedicated broadcast adds the target path.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Broadcast file downloading
                    Intent i = new Intent();
                    i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI", fromUri);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH", toUri);
                    sendBroadcast(i);
                }
            }

            // Check if a download of a file has finished
            if ("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri))
                {
                    String toUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH");
                    // The item is flagged downloaded before its status changes, so when the
                    // DOWNLOADED status is broadcast the flag is already set.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // AUTOPLAY is passed back from the downloader's broadcast; it originally came
                    // from the autoPlay argument of download().
                    boolean autoPlay = intent.getBooleanExtra("com.zenraria.sholawatmohamedtarek.extra.AUTOPLAY", false);

                    // Broadcast file downloaded
                    Intent i = new Intent();
                    i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI", fromUri);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH", toUri);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(i);
                }
            }
            else if ("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    // A cancelled download only changes the item's status; the listener hook
                    // supplies the STATUS_CHANGE broadcast, and no dedicated cancel broadcast is
                    // sent.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // Broadcast error
                    String errorMessage = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with the file URI. Otherwise the generic
                    // error goes out with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcast(fromUri, errorMessage, "com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.ERROR", "com.zenraria.sholawatmohamedtarek.extra.ERROR_MESSAGE");
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaverReceiver receives status information from the AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Each branch acts only if FILENAME matches savingFile. For example, after saving X
            // and then Y, savingFile is Y, so X's SAVED is ignored and the save stays open until Y
            // reports.
            if ("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Check if the saved file matches the last started process
                String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile))
                {
                    // Broadcast the successful save
                    Intent i = new Intent();
                    i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME", filename);
                    sendBroadcast(i);

                    // Mark saving as complete
                    onSaveCacheFinished();
                }
            }
            else if ("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Mark saving as complete
                String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile))
                {
                    broadcastCancelled(filename);
                    onSaveCacheFinished();
                }
            }
            else if ("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Mark saving as complete
                String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile))
                {
                    broadcastError();
                    onSaveCacheFinished();
                }
            }
        }
    }

    /**
     * AudioCacheLoaderReceiver receives status information from the AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Check if the loaded file matches the last started process
                String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
                // A broadcast for a load that another request has taken over fails this check and
                // changes nothing.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile))
                {
                    // Update the current cache filename in use
                    AudioCacheService.this.cacheFile = filename;

                    // Swap out the cache
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.zenraria.sholawatmohamedtarek.extra.AUDIO_CACHE");

                    // Clearing the matching pending name stops a later save completion from
                    // loading this file again.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The hook installed in onCreate belongs to the previous map, so the new map
                    // gets its own, or status changes would stop being broadcast.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fileUri, CacheItem.Status status) {
                            // Notify listeners that the status has changed
                            broadcastStatus(fileUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileUri, status);
                            }
                        }
                    });

                    // Broadcast the successful load
                    Intent i = new Intent();
                    i.setAction("com.zenraria.sholawatmohamedtarek.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME", filename);
                    sendBroadcast(i);

                    // Mark loading as complete
                    onLoadCacheFinished();
                }
            }
            else if ("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Mark loading as complete
                String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
                // On cancel or error the current cache and cacheFile stay as they were; only the
                // loading state is cleared and a notice is broadcast.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile))
                {
                    broadcastCancelled(filename);
                    onLoadCacheFinished();
                }
            }
            else if ("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Mark loading as complete
                String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile))
                {
                    broadcastError();
                    onLoadCacheFinished();
                }
            }
        }
    }
}
