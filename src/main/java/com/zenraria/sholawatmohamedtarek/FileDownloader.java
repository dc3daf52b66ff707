package com.zenraria.sholawatmohamedtarek;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * FileDownloader fetches a file over HTTP into the specified path, one request at a time off the
 * main thread, and reports its progress in broadcasts.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH");

        // Broadcast file downloading
        Intent i = new Intent();
        i.setAction("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI", fromUri);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH", toPath);
        sendBroadcast(i);

        String errorMessage = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.zenraria.sholawatmohamedtarek.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // The content type is compared without its parameters, such as the charset
                String contentType = connection.getContentType();
                String mimeType = (contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
                ArrayList<String> excludeTypes = intent.getStringArrayListExtra("com.zenraria.sholawatmohamedtarek.extra.UNACCEPTABLE_MIME_TYPES");

                if (code < 200 || code > 299) {
                    errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri;
                }
                else if (excludeTypes != null && excludeTypes.contains(mimeType)) {
                    errorMessage = "Unacceptable content type " + contentType + " for " + fromUri;
                }
                else {
                    // Any file already at the path is replaced
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                        byte[] buffer = new byte[8192];
                        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorMessage = "Unable to download " + fromUri + ": " + e;
        }

        i = new Intent();
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zenraria.sholawatmohamedtarek.extra.FROM_URI", fromUri);
        if (errorMessage != null) {
            // Broadcast error
            i.setAction("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.ERROR");
            i.putExtra("com.zenraria.sholawatmohamedtarek.extra.ERROR_MESSAGE", errorMessage);
        } else {
            // Broadcast file downloaded
            i.setAction("com.zenraria.sholawatmohamedtarek.FileDownloader.broadcast.DOWNLOADED");
            i.putExtra("com.zenraria.sholawatmohamedtarek.extra.TO_PATH", toPath);
            i.putExtra("com.zenraria.sholawatmohamedtarek.extra.AUTOPLAY", intent.getBooleanExtra("com.zenraria.sholawatmohamedtarek.extra.AUTOPLAY", false));
        }
        sendBroadcast(i);
    }
}
