/*
 * Unit tests for small library classes and helpers, each built directly with its public fields set
 * to chosen states. The tests check return values, hash codes, printed text and thrown exceptions.
 * The Enclosed runner splits them in two: Plain runs as plain JUnit with no Android classes, and
 * OnHost runs under Robolectric, where tests advance the main Looper by hand so posted messages
 * run on demand. The format helper and UNSET are shared by both nested classes.
 */
package unnamed;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.net.SocketFactory;
import okhttp3.Address;
import okhttp3.Authenticator;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.Protocol;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundled-library fragments' own rules, over the stand-ins and helpers they call. */
@RunWith(Enclosed.class)
public class FragmentsTest {
    /**
     * Equals Long.MIN_VALUE + 1, the value the checked fields hold when they are not set.
     */
    static final long UNSET = -9223372036854775807L;

    /**
     * Formats built from the same arguments compare equal, which the equality assertions rely on.
     * A null init leaves initializationData null; otherwise it is a one-element list.
     */
    static CodecData format(String mime, String language, int channel, byte[] init) {
        FormatBuilder b = new FormatBuilder();
        b.sampleMimeType = mime;
        b.language = language;
        b.accessibilityChannel = channel;
        b.initializationData = init == null ? null : singletonList(init);
        return new CodecData(b);
    }

    /** Fragments that touch no Android class. */
    public static class Plain {
        @Test
        public void captionDescriptorGivesOneFormatPerServiceOfTheLastDescriptor() {
            byte[] data = {0x0A, 2, 'x', 'y', // another descriptor: skipped
                (byte) 0x86, 7, 0x01, 'f', 'r', 'a', 0x00, 0, 0, // replaced by the next one
                (byte) 0x86, 14, (byte) 0xE2, // reserved top bits, 2 services
                'e', 'n', 'g', (byte) 0xC5, 0x40, 0, // digital: CEA-708 channel 5, bit 0x40 set
                's', 'p', 'a', 0x01, 0x40, 0, // not digital: CEA-608 channel 1, no init data
                (byte) 0xEE}; // a trailing byte inside the descriptor
            // The caller's list is returned only when no caption descriptor is found, and it is
            // never added to.
            List given = new ArrayList();
            assertEquals(asList(format("application/cea-708", "eng", 5, new byte[] {1}),
                    format("application/cea-608", "spa", 1, null)),
                    new Cea608Captions(given).parseCaptions(new MediaChunk(data)));
            assertTrue(given.isEmpty());
            // A one-service descriptor gives a one-element list.
            byte[] narrow = {(byte) 0x86, 7, 0x01, 'e', 'n', 'g', (byte) 0x81, 0x00, 0};
            assertEquals(singletonList(format("application/cea-708", "eng", 1, new byte[] {0})),
                    new Cea608Captions(given).parseCaptions(new MediaChunk(narrow)));
            // No caption descriptor: the list given; a descriptor longer than the data fails.
            assertSame(given, new Cea608Captions(given).parseCaptions(new MediaChunk(new byte[] {0x0A, 1, 9})));
            assertThrows(IllegalArgumentException.class,
                    () -> new Cea608Captions(given).parseCaptions(new MediaChunk(new byte[] {0x0A, 5, 9})));
        }

        @Test
        public void subtitlesHaveOneCueEventAtZeroAndShiftByTheirOffset() {
            // One cue event at time 0: index 1 is out of range and a time before 0 has no cues.
            List cues = singletonList("cue");
            Cea608Captions single = new Cea608Captions(cues);
            assertThrows(IllegalArgumentException.class, () -> single.timeUsForIndex(1));
            assertTrue(single.cuesAt(-1).isEmpty());

            TimelineOwner owner = new TimelineOwner();
            OffsetSubtitleTimeline shifted = new OffsetSubtitleTimeline(owner);
            shifted.base = single;
            shifted.offsetUs = 1_000_000;
            // Worked: with offsetUs 1,000,000 the single event moves to 1,000,000.
            // indexForTime(999,999) returns 0, the next event after that time, and
            // indexForTime(1,000,000) returns -1 because no event lies after it.
            assertEquals(1_000_000, shifted.timeUsForIndex(0));
            assertEquals(0, shifted.indexForTime(999_999));
            assertEquals(-1, shifted.indexForTime(1_000_000));
            assertTrue(shifted.cuesAt(999_999).isEmpty());
            assertSame(cues, shifted.cuesAt(1_000_000));
            shifted.release(); // kind 1: its owner resets and pools it
            assertSame(shifted, owner.availableOutputBuffers.peekFirst());
            assertNull(shifted.base);
            // Release cleared base, so a later query fails instead of returning old cues.
            assertThrows(NullPointerException.class, () -> shifted.cuesAt(0));

            SimpleDecoder decoder = new SimpleDecoder();
            OffsetSubtitleTimeline kind0 = new OffsetSubtitleTimeline();
            // The pool wraps the decoder whose free list the kind-0 release path puts the object
            // on.
            kind0.pool = new ValueHolder(decoder);
            kind0.base = single;
            kind0.release(); // kind 0: resets itself onto the decoder's free list
            assertTrue(decoder.availableOutputBuffers.contains(kind0));
            assertNull(kind0.base);
        }

        @Test
        public void stringFunctionsFollowKotlinRules() {
            // repeat takes the count first and the text second.
            assertEquals("xxxx", StringFunctionsKt.repeat(4, "x"));
            assertEquals("ababab", StringFunctionsKt.repeat(3, "ab"));
            assertEquals("Count 'n' must be non-negative, but was -1.", assertThrows(IllegalArgumentException.class,
                    () -> StringFunctionsKt.repeat(-1, "ab")).getMessage());
            assertEquals("a+b+c", StringFunctionsKt.replace("a-b-c", "-", "+"));
            // Matches are replaced left to right without overlap, so "aaa" keeps its last "a".
            assertEquals("ba", StringFunctionsKt.replace("aaa", "aa", "b"));
            // An empty pattern matches at every boundary, including both ends.
            assertEquals("-a-b-", StringFunctionsKt.replace("ab", "", "-"));
            assertTrue(StringFunctionsKt.startsWithAt(2, "xxAbc", "aB", true));
            assertFalse(StringFunctionsKt.startsWithAt(2, "xxAbc", "aB", false));
            assertFalse(StringFunctionsKt.startsWithAt(4, "xxAbc", "bc", true)); // runs past the end
            assertTrue(StringFunctionsKt.regionMatches("abCD", 2, "xcd", 1, 2, true));
            // Two nulls are not treated as equal.
            assertFalse(StringFunctionsKt.equalsIgnoreCase(null, null));
            assertTrue(StringFunctionsKt.endsWith("file.mp4", ".mp4"));
            assertThrows(NullPointerException.class, () -> StringFunctionsKt.endsWith(null, ""));
        }

        @Test
        public void stripMarginDropsBlankEndsAndTheBarPrefix() {
            // Blank first and last lines are dropped, \r\n counts as a line break, and whitespace
            // up to the bar is removed with it.
            assertEquals("a\nb", TextMargins.stripMarginPrefix("\n  |a\r\n\t|b\n   "));
            // A blank middle line and a line without the bar stay; a no-break space is blank before the bar.
            assertEquals(" x\n  \n  no bar\ny", TextMargins.stripMarginPrefix("| x\n  \n  no bar\n\u00A0|y"));
            assertEquals("", TextMargins.stripMarginPrefix(""));
        }

        @Test
        public void liveOffsetTargetTakesTheOverrideElseTheBoundedTarget() {
            // With every input UNSET there is no target, so currentOffset stays UNSET.
            TimelineState s = new TimelineState(0, 0);
            s.updateTargetOffset();
            assertEquals(UNSET, s.currentOffset);
            s.targetOffset = 5000;
            s.maxOffset = 8000; // lower bound
            s.liveEdgeOffset = 7000; // upper bound
            s.updateTargetOffset(); // raised to 8000, then capped
            assertEquals(7000, s.currentOffset);
            s.minOffset = 100; // an override wins without clamping
            s.updateTargetOffset();
            // The override is also copied into pendingOffset.
            assertEquals(100, s.pendingOffset);
            s.pendingOffset = 42;
            s.seekTarget = 9;
            s.updateTargetOffset(); // unchanged: the dependents stay
            assertEquals(42, s.pendingOffset);
            assertEquals(9, s.seekTarget);
            s.minOffset = UNSET;
            s.updateTargetOffset(); // changed: the dependents reset
            assertEquals(7000, s.pendingOffset);
            assertEquals(UNSET, s.seekTarget);
            s.targetOffset = UNSET;
            s.minOffset = 100;
            s.updateTargetOffset(); // no target: unset even with an override
            assertEquals(UNSET, s.currentOffset);
        }

        @Test
        public void releaseRunnablePublishesOnlyWhenNoUpdateIsPending() {
            List<String> changes = new ArrayList<>();
            // The lambda records each published change as old>new.
            Latch latch = new Latch("a", null, (o, n) -> changes.add(o + ">" + n));
            latch.count = 1;
            new ReleaseRunnable(latch, "b", 0).run();
            latch.count = 2;
            ReleaseRunnable done = new ReleaseRunnable(latch, "c", 1);
            done.run();
            assertEquals("a", latch.foregroundState);
            done.run();
            assertEquals("c", latch.foregroundState);
            new ReleaseRunnable(latch, "d", 0).run();
            // The asserted list holds exactly two changes, so neither the first runs nor this last
            // one publish.
            done.run(); // lands on -1: no publish
            assertEquals(asList("a>c", "c>d"), changes);
        }

        @Test
        public void listViewsReadTheirSlotsAndCheckBounds() {
            // Alternating keys and values read from offset 1 for 3 entries: get(i) returns the
            // slots 1, 3 and 5.
            EntryList values = new EntryList(new Object[] {"k0", "v0", "k1", "v1", "k2", "v2"}, 1, 3);
            assertEquals(asList("v0", "v1", "v2"), values);
            assertThrows(IndexOutOfBoundsException.class, () -> values.get(3));
            // A null in a value slot throws on get.
            assertThrows(NullPointerException.class, () -> new EntryList(new Object[] {"k", null}, 1, 1).get(0));
            lo tail = values.subList(1, 3);
            assertEquals(asList("v1", "v2"), tail);
            assertThrows(IndexOutOfBoundsException.class, () -> tail.get(2));
            // subList bounds are checked against the view's own size of 2, not against the backing
            // list.
            assertThrows(IndexOutOfBoundsException.class, () -> tail.subList(1, 3)); // past the view
            assertThrows(IndexOutOfBoundsException.class, () -> tail.subList(2, 1));
            FixedRange last = (FixedRange) tail.subList(1, 2);
            // A subList of a subList is built on the original list, not on the intermediate view.
            assertSame(values, last.backing);
            assertEquals(singletonList("v2"), last);
            FixedRange middle = (FixedRange) FixedList.copyOf(asList(1, 2, 3, 4, 5)).subList(1, 4);
            assertEquals(1, middle.e());
            assertEquals(4, middle.d());
            // Indices are relative to the view [2, 3, 4], so 1 to 3 gives [3, 4].
            assertEquals(asList(3, 4), middle.subList(1, 3));
        }

        @Test
        public void valueObjectsCompareHashAndPrint() {
            assertNotEquals(new IntSize(1920, 1080), new IntSize(1080, 1920));
            // Worked: 1920 is 0x780 in the high 16 bits and 1080 is 0x438 in the low 16 bits, so
            // swapped sides give a different hash.
            assertEquals(0x07800438, new IntSize(1920, 1080).hashCode());
            assertEquals("-1x-1", IntSize.UNSET.toString());
            // -1x-1 is accepted for UNSET, but -2 is rejected.
            assertThrows(IllegalArgumentException.class, () -> new IntSize(-2, 5));

            Quad q = new Quad("n", "p", "m", 7);
            assertEquals(new Quad("n", "p", "m", 7), q);
            assertNotEquals(new Quad("n", "p", "m", 8), q);
            // The hash starts from the first field and multiplies by 31 before each next field; 7
            // is added as is.
            assertEquals((("n".hashCode() * 31 + "p".hashCode()) * 31 + "m".hashCode()) * 31 + 7, q.hashCode());
            assertEquals("Quad(a=n, b=p, c=m, d=7)", q.toString());
            // equals reads the fields without null checks, so a null field throws.
            assertThrows(NullPointerException.class, () -> new Quad(null, "p", "m", 7).equals(q));

            // Worked: 62197 = 1517 * 41, the formula asserted further down with an empty set (hash
            // 0) and no cleaner (0).
            assertEquals(62197, ResultKey.EMPTY.hashCode());
            ChainCleaner cleaner = new ChainCleaner();
            ResultKey pins = new ResultKey(Collections.singleton("a"), cleaner);
            assertEquals(new ResultKey(Collections.singleton("a"), cleaner), pins);
            assertNotEquals(new ResultKey(Collections.singleton("a"), null), pins);
            // The set hash of a singleton is its element's hash, 97 for "a".
            assertEquals((1517 + "a".hashCode()) * 41 + cleaner.hashCode(), pins.hashCode());
        }

        static Address address() {
            // The address used by the route tests, on port 443 with HTTP/1.1 and a cleartext spec;
            // no proxy is set.
            return new Address("example.com", 443, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
                    Authenticator.NONE, null, singletonList(Protocol.HTTP_1_1),
                    singletonList(ConnectionSpec.CLEARTEXT), ProxySelector.getDefault());
        }

        @Test
        public void routeEqualityAndText() throws Exception {
            Address address = address();
            InetSocketAddress resolved = new InetSocketAddress(
                    InetAddress.getByAddress("example.com", new byte[] {93, (byte) 184, (byte) 216, 34}), 443);
            Route route = new Route(address, Proxy.NO_PROXY, resolved);
            assertEquals(new Route(address(), Proxy.NO_PROXY, resolved), route);
            // 527 is 17 * 31: the chain starts from 17 and folds in the address, the proxy and the
            // socket address in that order.
            assertEquals(((address.hashCode() + 527) * 31 + Proxy.NO_PROXY.hashCode()) * 31 + resolved.hashCode(),
                    route.hashCode());
            // A direct route to a resolved address prints "<host> at <ip>:<port>".
            assertEquals("example.com at 93.184.216.34:443", route.toString());
            InetSocketAddress unresolved = InetSocketAddress.createUnresolved("proxy", 8080);
            // Through a proxy the text becomes "<host>:<port> via <proxy>", and an unresolved
            // proxy address prints <unresolved>.
            assertEquals("example.com:443 via proxy <unresolved>:8080",
                    new Route(address, new Proxy(Proxy.Type.HTTP, unresolved), unresolved).toString());
            InetSocketAddress loop6 = new InetSocketAddress(InetAddress.getByName("::1"), 8080);
            // An IPv6 address is printed in brackets before the port.
            assertEquals("example.com:443 at [::1]:8080", new Route(address, Proxy.NO_PROXY, loop6).toString());
        }

        @Test
        public void offloadAndModuleRules() {
            OffloadBuilder b = new OffloadBuilder();
            b.secondaryFlagTwo = true;
            // build rejects secondaryFlagTwo unless formatSupported is also set.
            assertThrows(IllegalStateException.class, b::build);
            b.formatSupported = true;
            assertTrue(b.build().isSpeedChangeSupported);
            String before = ModuleRegistry.moduleList;
            ModuleRegistry.register("i10");
            ModuleRegistry.register("i10");
            // A name already in moduleList is not added twice; new names are joined with ", ".
            assertEquals(before + ", i10", ModuleRegistry.moduleList);
        }
    }

    /** Fragments that need the Android host. */
    @RunWith(RobolectricTestRunner.class)
    public static class OnHost {
        static class OnePeriod extends Timeline {
            /**
             * Every uid maps to this one period, so positionInWindowUs set on it applies to any
             * lookup.
             */
            final Period period = new Period();
            @Override public boolean isEmpty() { return false; }
            @Override public Object getUidOfPeriod(int periodIndex) { return "period" + periodIndex; }
            @Override public Period getPeriodByUid(Object uid, Period scratch) { return period; }
        }

        static void advance(long ms) {
            // idleFor moves the main Looper's clock forward and runs the messages due within that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }

        @Test
        public void stuckPositionFailsPlaybackAfterOneInterval() {
            Handler handler = new Handler(Looper.getMainLooper());
            PlayerClock player = new PlayerClock();
            OnePeriod timeline = new OnePeriod();
            timeline.period.positionInWindowUs = 2_000_000;
            player.lastInfo.timeline = timeline;
            player.playbackState = 3;
            player.playWhenReady = true;
            player.positionMs = 5000;
            PositionPoller poller = new PositionPoller(
                    new PlaybackHost(new i70(handler), player, new Period(), new CommandQueue(player)), 1000);
            poller.pollPosition(); // baseline
            // Worked: 5000 ms minus the period's 2,000,000 µs (2000 ms) in the window gives 3000.
            assertEquals(3000, poller.lastPosition); // period-relative outside ads
            assertTrue(handler.hasMessages(2));
            advance(999);
            poller.pollPosition();
            assertNull(player.playerError);
            advance(1);
            poller.pollPosition();
            // Exactly 1000 ms without movement, the poller's interval, raises error 1003. The test
            // pins down stuckType 2 on the cause.
            assertEquals(1003, player.playerError.errorCode);
            assertEquals(2, ((PollCallback) player.playerError.getCause()).stuckType);

            player.playerError = null;
            player.playbackState = 3;
            player.adGroupIndex = 0; // in an ad: a new baseline, position not shifted
            poller.pollPosition();
            // Inside an ad the position is not shifted by the period, so the new baseline is 5000.
            assertEquals(5000, poller.lastPosition);
            advance(500);
            player.positionMs = 5400; // moving: a new baseline again
            poller.pollPosition();
            advance(600);
            poller.pollPosition();
            assertNull(player.playerError);
            assertTrue(handler.hasMessages(2));

            player.lastInfo.suppressionReason = 1; // suppressed: baseline and message dropped
            poller.pollPosition();
            // Suppression drops the baseline and the pending message at once; a paused player is
            // treated the same way below.
            assertFalse(poller.pending || handler.hasMessages(2));
            player.lastInfo.suppressionReason = 0;
            poller.pollPosition();
            player.playWhenReady = false; // paused: the same
            poller.pollPosition();
            assertFalse(poller.pending || handler.hasMessages(2));
        }

        @Test
        public void eventRelayMapsIdsIntoItsHolderAndDropsUnknownPeriods() {
            List<String> seen = new ArrayList<>();
            gu listener = new gu() {
                // Each event is recorded as kind, window and id, in the form first value#second
                // value.
                void add(String what, int w, au id) { seen.add(what + " " + w + "/" + (id == null ? null : id.a + "#" + id.d)); }
                @Override public void C(int w, au id, xq info, nt data, int retry) { add("started r" + retry, w, id); }
                @Override public void g(int w, au id, nt data) { add("format", w, id); }
                @Override public void o(int w, au id, xq info, nt data) { add("completed", w, id); }
                @Override public void u(int w, au id, xq info, nt data) { add("canceled", w, id); }
                @Override public void w(int w, au id, xq info, nt data, IOException e, boolean canceled) {
                    add("error " + e.getMessage() + " " + canceled, w, id);
                }
            };
            ou holder = new ou("H");
            holder.c.add(new au("other", 6));
            holder.c.add(new au("child", 7));
            holder.d = 3;
            // The relay posts to the main Looper through a Handler, so nothing reaches the
            // listener until the Looper runs.
            EventRelay relay = new EventRelay(new pu(new i70(new Handler(Looper.getMainLooper())), listener), holder);
            relay.C(2, new au("child", 7), new xq(), new nt(), 1);
            relay.g(0, null, new nt());
            relay.o(2, new au("child", 8), new xq(), new nt()); // no active period with sequence 8: dropped
            relay.o(2, new au("x", 6), new xq(), new nt());
            relay.u(1, new au("x", 6), new xq(), new nt());
            relay.w(1, new au("x", 7), new xq(), new nt(), new IOException("boom"), true);
            assertTrue(seen.isEmpty()); // posted, not run inline
            shadowOf(Looper.getMainLooper()).idle();
            String child = Pair.create("H", "child").toString();
            String x = Pair.create("H", "x").toString();
            // The windows seen are the given ones plus the 3 stored on the holder (2 → 5, 0 → 3, 1
            // → 4). Each id's first value is paired with "H". The "x" events pass because
            // sequences 6 and 7 are on the holder.
            assertEquals(asList("started r1 5/" + child + "#7", "format 3/null", "completed 5/" + x + "#6",
                    "canceled 4/" + x + "#6", "error boom true 4/" + x + "#7"), seen);
        }

        @Test
        public void itemKeyRulesAndHash() {
            CodecData a = format("video/avc", null, -1, null);
            CodecData b = format("video/hevc", null, -1, null);
            ItemKey key = new ItemKey("c2.decoder", a, b, 0, 4);
            // Two formats built from the same arguments are equal, so a key rebuilt with them
            // equals the original.
            assertEquals(new ItemKey("c2.decoder", a, format("video/hevc", null, -1, null), 0, 4), key);
            assertNotEquals(new ItemKey("c2.decoder", a, b, 0, 2), key);
            assertNotEquals(new ItemKey("c2.other", a, b, 0, 4), key);
            // The chain starts from 17, folds in the two ints (0, then 4) and the name, and ends
            // with the first format; the second format is folded in on the next line.
            int h = 31 * (31 * (31 * (31 * 17) + 4) + "c2.decoder".hashCode()) + a.hashCode();
            assertEquals(31 * h + b.hashCode(), key.hashCode());
            assertThrows(IllegalArgumentException.class, () -> new ItemKey("c2.decoder", a, b, 1, 4));
            assertThrows(IllegalArgumentException.class, () -> new ItemKey("", a, b, 0, 0));
            // A null format throws NullPointerException rather than IllegalArgumentException.
            assertThrows(NullPointerException.class, () -> new ItemKey("c2.decoder", null, b, 0, 0));
        }
    }
}
