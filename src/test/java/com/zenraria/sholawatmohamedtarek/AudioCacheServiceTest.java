package com.zenraria.sholawatmohamedtarek;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String DEFAULT_FILE = "com.zenraria.sholawatmohamedtarek_cache.dat";
    private final AudioCacheServiceExample host = new AudioCacheServiceExample();
    /** Path on the server to content type and body. */
    private final Map<String, String[]> served = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String[] file = this.served.getOrDefault(exchange.getRequestURI().getPath(), new String[]{"text/plain", null});
            byte[] body = (file[1] != null ? file[1] : "not found").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file[0]);
            exchange.sendResponseHeaders(file[1] != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        this.host.start();
    }

    @After
    public void tearDown()
    {
        this.server.stop(0);
    }

    private String serve(String path, String contentType, String body)
    {
        this.served.put(path, new String[]{contentType, body});
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private String download(String fileUri, String extras) throws Exception
    {
        this.host.deliver("DOWNLOAD FROM_URI=" + fileUri + extras);
        return this.host.service.getFilePath(fileUri);
    }

    private static String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(path)), UTF_8);
    }

    private List<String> lines(String start)
    {
        return this.host.output.stream().filter(line -> line.startsWith(start)).collect(Collectors.toList());
    }

    @Test
    public void boundClientSeesStatusSetThroughBinder() throws Exception
    {
        this.host.deliver("START");
        this.host.deliver("SET_ITEM FROM_URI=song");
        this.host.service.setStatus("song", CacheItem.Status.READY);

        assertEquals(CacheItem.Status.READY, this.host.service.getStatus("song"));
        assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE STATUS=READY FILE=song", "listener song READY"), this.host.output);
    }

    @Test
    public void downloadWritesFileAndReportsEachStep() throws Exception
    {
        String fileUri = serve("/a.mp3", "audio/mpeg", "one");
        String path = download(fileUri, " AUTOPLAY=true");

        assertEquals("one", read(path));
        assertTrue(path.startsWith(this.host.service.getCacheDirectory()));
        assertTrue(this.host.service.isCached(fileUri));
        assertEquals(Arrays.asList("listener " + fileUri + " QUEUED", "listener " + fileUri + " DOWNLOADING", "listener " + fileUri + " DOWNLOADED"), lines("listener"));
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING TO_PATH=" + path + " FROM_URI=" + fileUri,
                "AudioCache.broadcast.DOWNLOADED TO_PATH=" + path + " AUTOPLAY=true FROM_URI=" + fileUri), lines("AudioCache.broadcast.DOWN"));
    }

    @Test
    public void downloadOfCachedFileAnswersFromCacheUnlessOverwrite() throws Exception
    {
        String fileUri = serve("/a.mp3", "audio/mpeg", "one");
        String path = download(fileUri, "");
        serve("/a.mp3", "audio/mpeg", "two");

        download(fileUri, "");
        assertEquals(CacheItem.Status.READY, this.host.service.getStatus(fileUri));
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE TO_PATH=" + path + " AUTOPLAY=false FROM_URI=" + fileUri), lines("AudioCache.broadcast.ALREADY"));
        assertEquals("one", read(path));

        download(fileUri, " OVERWRITE=true");
        assertEquals(CacheItem.Status.DOWNLOADED, this.host.service.getStatus(fileUri));
        assertEquals("two", read(path));
    }

    @Test
    public void downloadOfPageOrMissingFileEndsInError() throws Exception
    {
        String page = serve("/page", "text/html; charset=utf-8", "<html></html>");
        String missing = serve("/missing.mp3", "audio/mpeg", null);

        assertFalse(new File(download(page, "")).exists());
        assertFalse(new File(download(missing, "")).exists());
        assertEquals(CacheItem.Status.ERROR, this.host.service.getStatus(page));
        assertEquals(CacheItem.Status.ERROR, this.host.service.getStatus(missing));
        List<String> errors = lines("AudioCache.broadcast.ERROR");
        assertEquals("AudioCache.broadcast.ERROR ERROR_MESSAGE=Unacceptable content type text/html; charset=utf-8 for " + page + " FILE=" + page, errors.get(0));
        assertTrue(errors.get(1).startsWith("AudioCache.broadcast.ERROR ERROR_MESSAGE=HTTP 404 "));
        assertTrue(errors.get(1).endsWith(" FILE=" + missing));

        // A DOWNLOAD without FROM_URI does nothing
        int printed = this.host.output.size();
        this.host.deliver("DOWNLOAD");
        assertEquals(printed, this.host.output.size());
    }

    @Test
    public void deleteRemovesFileAndResetsItem() throws Exception
    {
        String first = serve("/a.mp3", "audio/mpeg", "one");
        String second = serve("/b.mp3", "audio/mpeg", "two");
        String firstPath = download(first, "");
        String secondPath = download(second, "");

        this.host.deliver("DELETE FROM_URI=" + first);
        assertFalse(new File(firstPath).exists());
        assertTrue(new File(secondPath).exists());
        assertFalse(this.host.service.isCached(first));
        assertEquals(CacheItem.Status.READY, this.host.service.getStatus(first));
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED TO_PATH=" + firstPath + " FROM_URI=" + first), lines("AudioCache.broadcast.DELETED"));

        // A file already gone from disk only resets its item
        new File(secondPath).delete();
        this.host.deliver("DELETE FROM_URI=" + second);
        assertFalse(this.host.service.isCached(second));
        assertEquals("listener " + second + " READY", this.host.output.get(this.host.output.size() - 1));
        assertEquals(1, lines("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void deleteThatFailsBroadcastsError() throws Exception
    {
        String fileUri = serve("/a.mp3", "audio/mpeg", "one");
        String path = download(fileUri, "");
        new File(path).delete();
        new File(path, "inside").mkdirs();

        this.host.deliver("DELETE FROM_URI=" + fileUri);
        assertTrue(this.host.service.isCached(fileUri));
        assertEquals(Arrays.asList("AudioCache.broadcast.ERROR ERROR_MESSAGE=Unable to delete file " + path + " FILE=" + fileUri), lines("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void saveThenLoadBringsBackSavedCache() throws Exception
    {
        String fileUri = serve("/a.mp3", "audio/mpeg", "one");
        String path = download(fileUri, "");
        this.host.deliver("SAVE_CACHE FILENAME=mine.dat");
        this.host.deliver("DELETE FROM_URI=" + fileUri);

        this.host.deliver("LOAD_CACHE FILENAME=mine.dat");
        assertEquals(Arrays.asList("AudioCache.broadcast.SAVED FILENAME=mine.dat"), lines("AudioCache.broadcast.SAVED"));
        assertEquals(Arrays.asList("AudioCache.broadcast.LOADED FILENAME=mine.dat"), lines("AudioCache.broadcast.LOADED"));
        assertTrue(this.host.service.isCached(fileUri));
        assertEquals(CacheItem.Status.DOWNLOADED, this.host.service.getStatus(fileUri));
        assertEquals(path, this.host.service.getFilePath(fileUri));

        // The loaded cache still reports status changes
        this.host.service.setStatus(fileUri, CacheItem.Status.READY);
        List<String> last = this.host.output.subList(this.host.output.size() - 2, this.host.output.size());
        assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE STATUS=READY FILE=" + fileUri, "listener " + fileUri + " READY"), last);
    }

    @Test
    public void stopSavesBackToLoadedFile() throws Exception
    {
        this.host.deliver("SAVE_CACHE");
        this.host.deliver("LOAD_CACHE FILENAME=");
        this.host.service.setStatus("song", CacheItem.Status.READY);
        this.host.stop();
        assertEquals("AudioCacheSaver.broadcast.SAVED FILENAME=" + DEFAULT_FILE, this.host.output.get(this.host.output.size() - 1));

        AudioCacheServiceExample restarted = new AudioCacheServiceExample();
        restarted.start();
        restarted.deliver("LOAD_CACHE");
        assertEquals(CacheItem.Status.READY, restarted.service.getStatus("song"));
    }

    @Test
    public void loadOfMissingFileGivesError() throws Exception
    {
        this.host.deliver("LOAD_CACHE FILENAME=never.dat");
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.ERROR FILENAME=never.dat", "AudioCache.broadcast.ERROR FILE="), this.host.output);
    }
}
