package com.zenraria.sholawatmohamedtarek;

/**
 * CacheItem holds the state of one cached file.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.NONE;
    int progress;
    String filePath = "";
    boolean downloaded;

    /**
     * Return a new item that holds no state.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public Status getStatus()
    {
        return this.status;
    }

    public String getFilePath()
    {
        return this.filePath;
    }

    public boolean isDownloaded()
    {
        return this.downloaded;
    }
}
