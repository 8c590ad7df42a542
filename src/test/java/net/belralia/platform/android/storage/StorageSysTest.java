package net.belralia.platform.android.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.belralia.client.ClientConfig;
import net.belralia.client.NetConfig;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.StatusSegment;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.platform.android.biNuApp;
import net.belralia.shared.ProtocolException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageSysTest implements CacheListener {
    private final List<Integer> codes = new ArrayList<Integer>();
    private final int maxLogBytes = NetConfig.maxLogBytes;
    private StorageSys storage;

    @Override
    public void onChanged(int index, Object obj) {
        if (obj instanceof ProtocolException) {
            synchronized (codes) {
                codes.add(((ProtocolException) obj).getCode());
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    @Before
    public void setUp() {
        // as ClientSession.close does before each connect
        ObjectPools.initPools();
        CacheManager.initialize();
    }

    @After
    public void tearDown() {
        storage.setDirty(false);
        NetConfig.maxLogBytes = maxLogBytes;
    }

    // As HomeActivity builds it.
    private StorageSys build() {
        biNuApp app = (biNuApp) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidPlatform platform = new AndroidPlatform(app, activity, app.getConfig());
        ClientConfig sessionState = platform.getSessionState();
        StorageSys sys = new StorageSys(sessionState.toVersionString(), sessionState.networkSpeed, 0L, platform);
        sys.setListener(this);
        return sys;
    }

    // As ClientSession takes the login reply: channels up to 10 go to the LTS store; flush starts
    // the worker.
    private void login(int configId) {
        storage.store(configId, 100L, (byte) 1, 10, false);
        storage.flush();
    }

    // A 5-byte raw packet with the 12-bit id at bit 7, as status (8/0) and replaceable segments read it.
    private static PUPRawPacket raw(int typeCode, int subType, int id) {
        long bits = ((long) id) << 21;
        byte[] data = new byte[5];
        for (int i = 0; i < 5; i++) {
            data[i] = (byte) (bits >> (8 * (4 - i)));
        }
        PUPRawPacket packet = new PUPRawPacket();
        packet.setHeader(id, typeCode, subType, data);
        return packet;
    }

    private static PayloadPacket payload(int channel, int size) {
        PayloadPacket packet = new PayloadPacket(channel);
        packet.payload = new byte[size];
        for (int i = 0; i < size; i++) {
            packet.payload[i] = (byte) (channel + i);
        }
        packet.payloadLength = size;
        return packet;
    }

    private static void await(StorageSys sys, int slot, long atLeast) throws InterruptedException {
        for (int i = 0; i < 200 && sys.getOffsets()[slot] < atLeast; i++) {
            Thread.sleep(25);
        }
        assertTrue(sys.getOffsets()[slot] >= atLeast);
    }

    @Test
    public void storedItemsAreFoundAfterTheWorkerAndAfterARebuild() throws Exception {
        storage = build();
        login(1);
        StatusSegment status = new StatusSegment(raw(8, 0, 7));
        ReplaceableSegment segment = new ReplaceableSegment(raw(8, 7, 5));
        DictionaryPacket dictionary = new DictionaryPacket();
        dictionary.channel = 3;
        dictionary.entries = new int[] {11, 12};
        storage.setTarget(false, status);
        storage.addEntry(segment);
        storage.addPacket(dictionary);
        storage.addGlyph(payload(4, 30));
        storage.addGlyph(payload(20, 30));

        // written once the asset cache counts all three and the Payloads table holds channel 20
        await(storage, 4, segment.getTotalSize() + status.encodedSize() + 2 * 2 + 12);
        await(storage, 6, 70);
        assertEquals(7, storage.getStatus(7).segmentId);
        assertEquals(5, storage.getEntry(5).segmentId);
        assertArrayEquals(new int[] {11, 12}, storage.getPacket(3).entries);
        assertArrayEquals(payload(4, 30).payload, storage.getGlyph(4).payload);
        assertArrayEquals(payload(20, 30).payload, storage.getGlyph(20).payload);

        // a new StorageSys on the same files: the login record and both payload tables remain
        storage.setDirty(false);
        CacheManager.initialize();
        storage = build();
        assertEquals(100L, storage.getHits());
        login(3);
        assertArrayEquals(payload(4, 30).payload, storage.getGlyph(4).payload);
        assertArrayEquals(payload(20, 30).payload, storage.getGlyph(20).payload);
        assertTrue(codes.isEmpty());
    }

    @Test
    public void aStoreOverItsCapRaisesTheCodeForAClearThatFreesIt() throws Exception {
        NetConfig.maxLogBytes = 100;
        storage = build();
        login(1);
        storage.addGlyph(payload(20, 80));
        for (int i = 0; i < 200 && codes.isEmpty(); i++) {
            Thread.sleep(25);
        }
        // RecoveryHandler answers -144 with ClientSession.setMode(4), i.e. setLimit(4)
        assertEquals(Integer.valueOf(-144), codes.get(0));
        assertEquals(120L, storage.getOffsets()[6]);

        storage.setLimit(4);
        assertEquals(0L, storage.getOffsets()[6]);
        assertNull(storage.getGlyph(20));
    }
}
