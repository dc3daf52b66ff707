package com.zenraria.sholawatmohamedtarek;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * AudioCacheSaver writes an audio cache to a file in the app's private files, off the main thread.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.zenraria.sholawatmohamedtarek.extra.AUDIO_CACHE");

        Intent i = new Intent();
        i.setAction("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FILENAME", filename);

        // The file holds the cache in its Parcel form
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            i.setAction("com.zenraria.sholawatmohamedtarek.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(i);
    }
}
