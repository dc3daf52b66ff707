package com.zenraria.sholawatmohamedtarek;

/**
 * CacheStore keeps the state of cached audio files by their URI.
 */
public interface CacheStore
{
    void setListener(CacheListener listener);

    boolean contains(String fileUri);

    boolean isCached(String fileUri);

    CacheItem.Status getStatus(String fileUri);

    String getFilePath(String fileUri);

    String getDownloadUrl(String fileUri);

    String getCacheDirectory();

    String generateFileName(String fileUri);

    CacheItem getItem(String fileUri);

    void setProgress(String fileUri, int progress);

    void setStatusWithProgress(String fileUri, int progress, CacheItem.Status status);

    void setStatus(String fileUri, CacheItem.Status status);

    void setFilePath(String fileUri, String filePath);

    void setDownloaded(String fileUri, boolean downloaded);
}
