package com.zenraria.sholawatmohamedtarek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: hosts AudioCacheService under Robolectric as Android would, delivers the intents in the
 * file named by -Dintents (one "ACTION NAME=VALUE ..." a line) and prints what the service reports.
 * The tests drive the service through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample
{
    static final String PREFIX = "com.zenraria.sholawatmohamedtarek.";

    /** Every line printed so far. */
    final List<String> output = new ArrayList<>();
    /** The service as its bound client sees it. */
    AudioCacheService service;
    private ServiceController<AudioCacheService> controller;
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    private int broadcastsPrinted;
    private int startId;

    @Test
    public void run() throws Exception
    {
        start();
        Set<String> fileUris = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            if (line.trim().length() > 0) {
                Intent intent = deliver(line);
                if (intent.hasExtra(PREFIX + "extra.FROM_URI")) {
                    fileUris.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
                }
            }
        }
        for (String fileUri : fileUris) {
            CacheItem item = this.service.getItem(fileUri);
            print("item " + fileUri + " status=" + item.getStatus() + " downloaded=" + item.isDownloaded() + " path=" + item.getFilePath());
        }
        stop();
    }

    /**
     * Create the service, bind to it and set a listener through the bound service.
     */
    @SuppressWarnings("unchecked")
    void start()
    {
        ShadowPausedAsyncTask.overrideExecutor(this.backgroundTasks);
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        this.service = ((LocalBinder<AudioCacheService>) this.controller.get().onBind(bind)).getService();
        this.service.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.Status status) {
                print("listener " + fileUri + " " + status);
            }
        });
    }

    /**
     * Deliver the intent of a line through onStartCommand and let all that it starts finish.
     */
    Intent deliver(String line) throws Exception
    {
        String[] words = line.trim().split("\\s+");
        Intent intent = new Intent(PREFIX + "AudioCache.action." + words[0]);
        for (int n = 1; n < words.length; n++) {
            String[] extra = words[n].split("=", 2);
            String value = (extra.length > 1 ? extra[1] : "");
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(PREFIX + "extra." + extra[0], Boolean.parseBoolean(value));
            } else {
                intent.putExtra(PREFIX + "extra." + extra[0], value);
            }
        }
        this.service.onStartCommand(intent, 0, ++this.startId);
        settle();
        return intent;
    }

    /**
     * Stop the service and let the save that this starts finish.
     */
    void stop() throws Exception
    {
        this.controller.destroy();
        settle();
    }

    /**
     * Deliver broadcasts, run background tasks and the services that the app starts until none is left.
     */
    private void settle() throws Exception
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (this.backgroundTasks.runAll() > 0) {
                continue;
            }
            Intent started = app.getNextStartedService();
            if (started == null) {
                break;
            }
            // Each started service does its work on a thread of its own and stops itself when done
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> startedService = Robolectric.buildService(type, started).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 30000;
            while (!shadowOf(startedService.get()).isStoppedBySelf()) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException(type.getSimpleName() + " did not finish");
                }
                Thread.sleep(5);
            }
            startedService.destroy();
        }
        printBroadcasts();
    }

    /**
     * Print the broadcasts sent since the last call, then the line.
     */
    private void print(String line)
    {
        printBroadcasts();
        this.output.add(line);
        System.out.println(line);
    }

    private void printBroadcasts()
    {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        while (this.broadcastsPrinted < sent.size()) {
            Intent i = sent.get(this.broadcastsPrinted++);
            StringBuilder line = new StringBuilder(i.getAction().replace(PREFIX, ""));
            Bundle extras = i.getExtras();
            for (String name : (extras != null ? extras.keySet() : new LinkedHashSet<String>())) {
                line.append(' ').append(name.replace(PREFIX + "extra.", "")).append('=').append(extras.get(name));
            }
            this.output.add(line.toString());
            System.out.println(line);
        }
    }
}
