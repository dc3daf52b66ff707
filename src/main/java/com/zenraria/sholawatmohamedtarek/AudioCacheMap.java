package com.zenraria.sholawatmohamedtarek;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * AudioCacheMap keeps a CacheItem for each file URI and travels between services as a Parcelable.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * The shared empty cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /**
     * Return the item for the specified URI, adding a new one when there is none yet.
     */
    private CacheItem itemFor(String fileUri)
    {
        CacheItem item = this.items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fileUri, item);
        }
        return item;
    }

    /**
     * Tell the listener (if any) the new status of the specified file.
     */
    private void notifyStatus(String fileUri, CacheItem.Status status)
    {
        if (this.listener != null) {
            this.listener.onStatusChanged(fileUri, status);
        }
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean contains(String fileUri)
    {
        return this.items.containsKey(fileUri);
    }

    @Override
    public boolean isCached(String fileUri)
    {
        return getItem(fileUri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fileUri)
    {
        return getItem(fileUri).status;
    }

    @Override
    public String getFilePath(String fileUri)
    {
        return getItem(fileUri).filePath;
    }

    /**
     * Return the address the file is fetched from, which is the file URI itself.
     */
    @Override
    public String getDownloadUrl(String fileUri)
    {
        return fileUri;
    }

    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenraria.sholawatmohamedtarek/cache").getPath();
    }

    /**
     * Return a path in the cache directory named after the URI, so distinct URIs get distinct paths.
     */
    @Override
    public String generateFileName(String fileUri)
    {
        String name = UUID.nameUUIDFromBytes(fileUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public CacheItem getItem(String fileUri)
    {
        CacheItem item = this.items.get(fileUri);
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public void setProgress(String fileUri, int progress)
    {
        itemFor(fileUri).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String fileUri, int progress, CacheItem.Status status)
    {
        CacheItem item = itemFor(fileUri);
        item.progress = progress;
        item.status = status;
        notifyStatus(fileUri, status);
    }

    @Override
    public void setStatus(String fileUri, CacheItem.Status status)
    {
        itemFor(fileUri).status = status;
        notifyStatus(fileUri, status);
    }

    @Override
    public void setFilePath(String fileUri, String filePath)
    {
        itemFor(fileUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fileUri, boolean downloaded)
    {
        itemFor(fileUri).downloaded = downloaded;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
