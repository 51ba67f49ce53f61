/*
 * Robolectric tests of the box's content pipeline. Helpers write media files and a manifest into
 * ServerApp's data directory, which the code under test then fetches. The tests drive App.boxState
 * in three ways: through heartbeat-triggered refreshes, through BackgroundStepRunnable steps they
 * run by hand, and through direct ApiClient and DownloadManager calls. They check the files left
 * on disk, the problems logged or posted, the committed manifest and the status shown on the
 * pairing card. Tests that run steps by hand first call shutdownNow on box.scheduler, so no
 * scheduled tick touches the same directory. ServerApp.shutdown runs after each test.
 */
package unnamed;

import static com.ixtanix.box.ServerApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;
import com.ixtanix.box.ServerApp;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Content: the manifest refresh, the downloads, the commit, the progress on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApp.class)
public class ContentTest {

    @After
    public void tearDown() throws Exception {
        ServerApp.shutdown();
    }


    /**
     * The seed makes the content the same on every run, so its SHA-256, which is also the file
     * name on disk, is stable. Each test uses its own seed (1 to 7), so no two test files share
     * content.
     */
    static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Returns lowercase hex, two digits per digest byte and 64 characters in all. For a byte
     * argument, %02x prints negative bytes as their unsigned value, so each byte stays two digits.
     */
    static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** Serves content as media/NAME and gives its manifest item; sha256 is given, or the real one when null. */
    static JSONObject item(String id, String type, String name, byte[] content, String sha256) throws Exception {
        // mkdirs is called before the write so the first item of a test can create the media
        // directory. Its false result when the directory already exists is ignored.
        File media = ServerApp.data("media");
        media.mkdirs();
        Files.write(new File(media, name).toPath(), content);
        // The url keeps the {server} placeholder; tests that call the client directly replace it
        // with ServerApp.server.origin(). The bytes field is the real length unless a caller
        // overwrites it, as the huge-item cases do. durationMs is always 3000.
        return new JSONObject().put("mediaId", id).put("type", type).put("url", "{server}/media/" + name)
                .put("sha256", sha256 != null ? sha256 : sha(content)).put("bytes", content.length).put("durationMs", 3000);
    }

    /**
     * Each call overwrites manifest.json, which is how a test moves the served manifest from v1 to
     * v2 to v3.
     */
    static void serveManifest(String version, JSONArray items) throws Exception {
        Files.write(ServerApp.data("manifest.json").toPath(), new JSONObject().put("version", version)
                .put("items", items).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The problems logged so far: those still queued and those the heartbeats already sent. */
    static String problems(BoxController box) throws Exception {
        // Each queued error is cast to ErrorRecord. listFiles returns null when nothing was ever
        // posted, and the loop then reads an empty array.
        StringBuilder out = new StringBuilder();
        box.errors.forEach(record -> out.append(((ErrorRecord) record).message).append('\n'));
        File[] posted = ServerApp.data("posted").listFiles();
        for (File file : posted != null ? posted : new File[0]) {
            out.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).append('\n');
        }
        return out.toString();
    }

    /** Checks.parse of JSON written with ' for ". */
    static Manifest json(String text) throws Exception {
        // Because every single quote becomes a double quote, the JSON text passed here can hold no
        // apostrophe inside a string.
        return Checks.parse(text.replace('\'', '"'));
    }

    /**
     * Each call builds a new manager on the given directory, so a test can see what a freshly
     * built manager loads from that directory.
     */
    static DownloadManager store(File dir) {
        return new DownloadManager(dir, new BoxTaskDispatcher(App.boxState, 0), new BoxTaskDispatcher(App.boxState, 3));
    }

    /**
     * list() gives null for a missing directory, which yields an empty set. The TreeSet makes
     * comparisons ignore listing order.
     */
    static TreeSet<String> names(File dir) {
        String[] list = dir.list();
        return new TreeSet<>(Arrays.asList(list != null ? list : new String[0]));
    }

    /**
     * Depth-first search for the first PairingStatusView under a view; the loop condition stops
     * scanning siblings once one is found.
     */
    static PairingStatusView card(View view) {
        PairingStatusView found = view instanceof PairingStatusView ? (PairingStatusView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = card(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /**
     * The job from the tick: the heartbeat's version asks for the refresh, which downloads with progress on
     * the card; a wrong sha256 is logged, the others land, nothing is committed. Fixed, it commits; an empty
     * manifest shows "Nothing to play yet" and the files go.
     */
    @Test
    public void refreshFetchesDownloadsCommitsAndShowsProgress() throws Exception {
        // The three sizes sum to 900,000, the value expected later as the card status duration.
        byte[] a = bytes(300_000, 1), b = bytes(250_000, 2), c = bytes(350_000, 3);
        // Item b is listed with the hash of one zero byte instead of its own, so its download
        // fails verification while a and c succeed.
        serveManifest("v1", new JSONArray().put(item("m-a", "image", "a.png", a, null)).put(item("m-b", "image", "b.png", b, sha(new byte[1])))
                .put(item("m-c", "video", "c.mp4", c, null)));
        Files.write(ServerApp.data("media-rate").toPath(), "150000".getBytes(StandardCharsets.UTF_8));
        BoxController box = App.boxState;
        // setup() takes the activity through create, start and resume, so the card is laid out
        // before it is searched for.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PairingStatusView card = card(activity.getWindow().getDecorView());
        // Paired from here on: the next tick's heartbeat names v1, which asks for the refresh.
        box.prefs.edit().putString("deviceToken", "dev-test").commit();
        DownloadManager store = box.scheduleStore;

        // The card polls once a (simulated) second; polled here too, so a short download is not missed.
        waitFor("download progress on the card", () -> {
            card.refreshState();
            return card.status instanceof ContentStatus && ((ContentStatus) card.status).count == 3;
        });
        assertEquals(900_000, ((ContentStatus) card.status).duration);
        File dir = store.dir;
        File fileC = new File(dir, sha(c));
        // busy alone is not enough to wait on: it is checked together with c's file, so the wait
        // does not end before the refresh has written that file.
        waitFor("the refresh to end", () -> !box.busy && fileC.isFile());
        assertArrayEquals(a, Files.readAllBytes(new File(dir, sha(a)).toPath()));
        assertArrayEquals(c, Files.readAllBytes(fileC.toPath()));
        // The exact set shows that b left neither a file nor a .part behind.
        assertEquals(new TreeSet<>(List.of(sha(a), sha(c))), names(dir));
        // current stays null because one item failed verification, and a v1 with a missing file is
        // not committed.
        assertTrue(store.current == null && store.activeTask == null);
        assertTrue(problems(box), problems(box).contains("download: sha256 mismatch"));

        // v2 lists b with its real hash, so all three files can be verified and the manifest
        // committed.
        serveManifest("v2", new JSONArray().put(item("m-a", "image", "a.png", a, null))
                .put(item("m-b", "image", "b.png", b, null)).put(item("m-c", "video", "c.mp4", c, null)));
        // requestSync does nothing while a refresh (the heartbeat's) runs: ask until v2 is in.
        waitFor("v2 committed", () -> {
            box.requestSync();
            return store.current != null && "v2".equals(store.current.version);
        });
        assertArrayEquals(b, Files.readAllBytes(new File(dir, sha(b)).toPath()));
        // The parsed contents of currentFile equal the in-memory manifest, so the commit was
        // written to disk as well.
        assertEquals(store.current, Checks.parse(new String(Files.readAllBytes(store.currentFile.toPath()), StandardCharsets.UTF_8)));

        // An empty item list leads to the EMPTY status, and stale-file removal then deletes every
        // media file of v2.
        serveManifest("v3", new JSONArray());
        waitFor("Nothing to play yet", () -> {
            box.requestSync();
            return card.status == StatusKind.EMPTY;
        });
        // Only current.json is left, so the empty v3 was itself committed and kept.
        waitFor("the files of v2 deleted", () -> names(dir).equals(new TreeSet<>(List.of("current.json"))));
    }

    /** A failed fetch and a save that does not fit become logged problems, and busy is cleared either way. */
    @Test
    public void refreshFailuresAreLoggedAndClearBusy() throws Exception {
        BoxController box = App.boxState;
        // With the scheduler stopped, only the two hand-run steps below can fetch a manifest.
        box.scheduler.shutdownNow();
        // The start-up step has run without a token: nothing else asks for a refresh.
        box.worker.submit(() -> { }).get();
        box.prefs.edit().putString("deviceToken", "dev-test").commit();
        // busy is set beforehand so the assertion shows that step 10 clears it even when the fetch
        // fails. This test writes no manifest.json before this run, and the logged problem is
        // expected to be HTTP 404.
        box.busy = true;
        new BackgroundStepRunnable(box, 10).run();
        assertFalse(box.busy);
        assertTrue(problems(box), problems(box).contains("manifest: HTTP 404"));

        // Declaring 2^50 bytes for a 10-byte file makes the space check fail before any download
        // starts.
        JSONObject huge = item("m-h", "video", "h.mp4", bytes(10, 4), null).put("bytes", 1L << 50);
        serveManifest("v1", new JSONArray().put(huge));
        box.busy = true;
        new BackgroundStepRunnable(box, 10).run();
        assertFalse(box.busy);
        assertTrue(problems(box), problems(box).contains("not enough storage"));
        // The shortfall is the declared size plus SPACE_FLOOR; the empty directory and null
        // current show that nothing was downloaded or committed.
        assertEquals((1L << 50) + DownloadManager.SPACE_FLOOR, box.scheduleStore.insufficientSpace.needed);
        assertEquals(new TreeSet<>(), names(box.scheduleStore.dir));
        assertNull(box.scheduleStore.current);
    }

    /** A .part is resumed with Range (or, complete, only verified: 416); a bad one fails the hash, is deleted, and the next try starts at 0. */
    @Test
    public void downloadResumesFromPartAndDropsABadOne() throws Exception {
        App.boxState.scheduler.shutdownNow();
        byte[] content = bytes(200_000, 5);
        // The placeholder is replaced by hand because this test calls downloadFile directly, not
        // through a refresh.
        String url = item("m-r", "video", "r.mp4", content, null).getString("url").replace("{server}", ServerApp.server.origin());
        File dir = App.boxState.scheduleStore.dir;
        File file = new File(dir, sha(content)), part = new File(dir, sha(content) + ".part");
        ArrayList<Long> reports = new ArrayList<>();
        ApiClient api = App.boxState.api;

        // A .part holding the first 80,000 bytes: the first progress report is 80,000, not 0, and
        // the last is the full 200,000.
        Files.write(part.toPath(), Arrays.copyOf(content, 80_000));
        // The expected hash is passed in uppercase and the download still succeeds, so the
        // comparison ignores case.
        api.downloadFile(url, file, sha(content).toUpperCase(), reports::add);
        assertEquals(80_000L, (long) reports.get(0));
        assertEquals(200_000L, (long) reports.get(reports.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertFalse(part.exists());

        file.delete();
        // A .part that already holds the whole file, with no final file present.
        Files.write(part.toPath(), content);
        api.downloadFile(url, file, sha(content), reports::add);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        file.delete();
        reports.clear();
        // 80,000 zero bytes are the wrong content, so the resumed download fails the hash check,
        // and both the .part and the final file are removed.
        Files.write(part.toPath(), new byte[80_000]);
        IOException mismatch = assertThrows(IOException.class, () -> api.downloadFile(url, file, sha(content), reports::add));
        assertTrue(mismatch.getMessage(), mismatch.getMessage().contains("sha256 mismatch"));
        assertFalse(part.exists() || file.exists());
        reports.clear();
        api.downloadFile(url, file, sha(content), reports::add);
        // With the bad .part gone, the retry starts from offset 0.
        assertEquals(0L, (long) reports.get(0));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    /** ensureSpace counts a .part as already there, refuses what does not fit, and clears the shortfall once a check passes. */
    @Test
    public void spaceCheckCountsPartFilesAndRefusesWhatDoesNotFit() throws Exception {
        DownloadManager store = App.boxState.scheduleStore;
        MediaItem2 huge = MediaItem2.fromJson(new JSONObject().put("mediaId", "h").put("url", "/media/h")
                .put("sha256", "aa").put("bytes", 1L << 50));
        MediaItem2 small = MediaItem2.fromJson(new JSONObject().put("mediaId", "s").put("url", "/media/s")
                .put("sha256", "bb").put("bytes", 10));
        // The 1000 bytes of aa.part count toward the huge item's 2^50 bytes.
        Files.write(new File(store.dir, "aa.part").toPath(), new byte[1000]);
        InsufficientSpaceException e = assertThrows(InsufficientSpaceException.class,
                () -> store.ensureSpace(new ArrayList<>(List.of(huge, small))));
        // Worked: needed = 2^50 + 10 (the small item) - 1000 (already in aa.part) + SPACE_FLOOR.
        assertEquals((1L << 50) + 10 - 1000 + DownloadManager.SPACE_FLOOR, e.needed);
        assertEquals(e, store.insufficientSpace);
        // The small item alone fits, and passing the check clears the shortfall recorded by the
        // failed call.
        store.ensureSpace(new ArrayList<>(List.of(small)));
        assertNull(store.insufficientSpace);
    }

    /** Stale-file removal keeps what any given manifest names (items, zones, prefetch, timeline), their .part files and current.json. */
    @Test
    public void staleFileRemovalKeepsWantedFilesAndCurrentJson() throws Exception {
        DownloadManager store = App.boxState.scheduleStore;
        // committed names its file only through the top-level item's sha256, "item".
        Manifest committed = json("{'items':[{'mediaId':'1','url':'u','sha256':'item'}]}");
        // In next, item 2 has no sha256 and wants no file; its files are named by a zone item, a
        // prefetch entry and a timeline slot.
        Manifest next = json("{'items':[{'mediaId':'2','url':'','zones':[{'items':[{'mediaId':'3',"
                + "'url':'u','sha256':'zone'}]}]}],'prefetch':[{'mediaId':'4','url':'u','sha256':'pre'}],"
                + "'timeline':[{'start':5,'items':[{'mediaId':'5','url':'u','sha256':'slot'}]}]}");
        // stray, stray.part and current.json.tmp are named by neither manifest and must be
        // removed.
        for (String name : List.of("item", "zone", "zone.part", "pre", "slot", "current.json", "stray", "stray.part", "current.json.tmp")) {
            Files.write(new File(store.dir, name).toPath(), new byte[1]);
        }
        // The null entry in the list is skipped rather than failing.
        store.removeStaleFiles(Arrays.asList(committed, null, next));
        assertEquals(new TreeSet<>(List.of("item", "zone", "zone.part", "pre", "slot", "current.json")), names(store.dir));
        // With only committed given, the files named by next and its .part go as well.
        store.removeStaleFiles(Checks.nonNull(committed));
        assertEquals(new TreeSet<>(List.of("item", "current.json")), names(store.dir));
    }

    /** On start current.json is taken back only while every file it names is on disk. */
    @Test
    public void startReloadsCurrentJsonOnlyWhenItsFilesAreThere() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        byte[] content = bytes(1000, 6);
        Files.write(new File(dir, sha(content)).toPath(), content);
        // The manifest names the one file written just above, so a new manager finds it on disk
        // and takes current.json back.
        Manifest manifest = Checks.parse(new JSONObject().put("version", "v7").put("items", new JSONArray()
                .put(item("m-1", "image", "1.png", content, null))).toString());
        assertTrue(store(dir).save(manifest));
        assertEquals(manifest, store(dir).current);
        // The file is replaced with 999 different bytes, so it no longer matches the manifest and
        // a new manager starts with current null.
        Files.write(new File(dir, sha(content)).toPath(), new byte[999]);
        assertNull(store(dir).current);
    }

    /** The prefetch pass (step 7) downloads the files of the committed manifest's upcoming playlists. */
    @Test
    public void prefetchPassDownloadsUpcomingFiles() throws Exception {
        BoxController box = App.boxState;
        box.scheduler.shutdownNow();
        byte[] content = bytes(5000, 7);
        // The placeholder is replaced across the whole JSON text, so the prefetch url points at
        // the running server.
        Manifest manifest = Checks.parse(new JSONObject().put("version", "v1").put("items", new JSONArray())
                .put("prefetch", new JSONArray().put(item("m-p", "image", "p.png", content, null)))
                .toString().replace("{server}", ServerApp.server.origin()));
        assertTrue(box.scheduleStore.save(manifest));
        new BackgroundStepRunnable(box, 7).run();
        assertArrayEquals(content, Files.readAllBytes(new File(box.scheduleStore.dir, sha(content)).toPath()));
        // filterPending returns the prefetch items still missing; an empty result means step 7
        // left none behind.
        assertTrue(box.scheduleStore.filterPending(manifest.prefetch).isEmpty());
    }

    /** The one parser reads every part of the manifest under its keys, and a bare object gives the defaults. */
    @Test
    public void parserReadsTheManifestKeys() throws Exception {
        Manifest m = json("{'version':'v9','settings':{'orientation':'left','rotation':-90,"
                + "'volume':40,'muted':true,'presence':true,'dotsMode':'never','startOnPower':true,'fit':'cover'},"
                + "'items':[{'mediaId':'w','type':'clock','url':'','sha256':'','widget':{'type':'clock'}},"
                + "{'mediaId':'z','type':'zones','url':'','zones':[{'x':0.5,'items':[{'mediaId':'i','url':'u',"
                + "'sha256':'AB','bytes':12,'durationMs':3}]}]}],"
                + "'timeline':[{'start':'2030-01-01T09:00:00Z','items':[]},{'start':1000,'items':[]}],"
                + "'update':{'versionCode':30,'url':'/a.apk','sha256':'cc'},'turnOff':{'sleepDisplay':true},"
                + "'timezone':'Europe/Berlin','pin':{'salt':'s','hash':'h'},'screen':'Lobby','workspace':'Main'}");
        PlayerSettings s = m.settings;
        // Rotation -90 is read as 270, "presence" fills enabled and "fit" fills scaleMode.
        assertEquals(List.of("left", 270, 40, true, true, "never", true, "cover"),
                List.of(s.orientation, s.rotation, s.volume, s.muted, s.enabled, s.dotsMode, s.startOnPower, s.scaleMode));
        MediaItem2 widget = (MediaItem2) m.items.get(0);
        assertEquals("clock", widget.widget.type);
        // A widget item has empty url and sha256, and needsFile is false for it.
        assertFalse(widget.needsFile());
        // optColor returns the given default 0 when the widget has no "color" key.
        assertEquals(0, widget.widget.optColor(0, "color"));
        MediaItem2 leaf = (MediaItem2) ((MediaItem2) m.items.get(1)).flatten().get(0);
        // The zone leaf's sha256 "AB" is lowercased and its bytes and durationMs are read as
        // longs.
        assertEquals(List.of("i", "ab", 12L, 3L), List.of(leaf.mediaId, leaf.sha256, leaf.bytes, leaf.durationMs));
        // The timeline was given the ISO time first and 1000 second, yet 1000 comes back first, so
        // entries are ordered by start. The ISO string is converted to epoch milliseconds.
        assertEquals(1000L, ((TimedPlaylist) m.timeline.get(0)).start);
        assertEquals(1893488400000L, ((TimedPlaylist) m.timeline.get(1)).start);
        assertEquals(List.of(30, "cc", true, "s", "Europe/Berlin", "Lobby", "Main"),
                List.of(m.update.versionCode, m.update.sha256, m.turnOff.sleepDisplay, m.pin.salt, m.timezone, m.screen, m.workspace));
        // Re-parsing raw gives an equal manifest, so raw keeps every key that the parse fills.
        assertEquals(m, Checks.parse(m.raw));

        Manifest bare = json("{}");
        // A bare object gives empty strings and empty lists, never null, for these keys.
        assertEquals(List.of("", 0, 0, 0, ""), List.of(bare.version, bare.items.size(), bare.prefetch.size(), bare.timeline.size(), bare.screen));
        assertTrue(bare.update == null && bare.turnOff == null && bare.pin == null);
        assertEquals(bare, Checks.parse(bare.raw));
    }
}
