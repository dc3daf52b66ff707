package com.zenraria.sholawatmohamedtarek;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * AudioCacheLoader reads an audio cache written by AudioCacheSaver back, off the main thread.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");

        Intent i = new Intent();
        i.setAction("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME", filename);

        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            byte[] data = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(data);
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            i.putExtra("com.zenraria.sholawatmohamedtarek.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // The file is missing or holds no cache
            i.setAction("com.zenraria.sholawatmohamedtarek.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(i);
    }
}
