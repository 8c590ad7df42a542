/*
 * Checks StorageSys as the app builds it, both alone and through a full session with a
 * ContentServer. The case object is the store's CacheListener: each ProtocolException passed to
 * onChanged is recorded in codes, and the cases poll that list. setUp resets pools and the cache,
 * and tearDown restores the changed log cap. The worker threads named StorageThread are counted
 * before and after each run, to check that exactly one worker is started and that it ends after
 * disconnect.
 */
package net.belralia.platform.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.belralia.client.ClientConfig;
import net.belralia.client.ClientStateMachine;
import net.belralia.client.NetConfig;
import net.belralia.client.RuntimeStats;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.platform.android.AndroidPlatform;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.ui.HomeActivity;
import net.belralia.shared.ProtocolException;
import net.belralia.stub.ContentServer;
import net.belralia.stub.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageSysTest implements CacheListener {
    /**
     * Filled by onChanged, which may run on the storage worker, so additions are synchronized.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    /**
     * Saves the static cap so tearDown can restore it after a case lowers it.
     */
    private final int maxLogBytes = NetConfig.maxLogBytes;
    private StorageSys storage;

    @Override
    public void onChanged(int index, Object obj) {
        // Only ProtocolException objects are recorded; other changes are ignored.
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
        // as ClientSession.connect does before each connect
        ObjectPools.initPools();
        CacheManager.initialize();
    }

    @After
    public void tearDown() {
        if (storage != null) {
            storage.setDirty(false);
        }
        NetConfig.maxLogBytes = maxLogBytes;
    }

    // As HomeActivity builds it.
    private StorageSys build() {
        biNuApp app = (biNuApp) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidPlatform platform = new AndroidPlatform(app, activity, app.getConfig());
        ClientConfig sessionState = platform.getSessionState();
        // Takes the version string and storage priority from the platform's session state, in the
        // same order as HomeActivity.
        StorageSys sys = new StorageSys(sessionState.toVersionString(), sessionState.storagePriority, 0L, platform);
        sys.setListener(this);
        return sys;
    }

    // As ClientSession takes the login reply: channels up to 10 go to the LTS store; flush starts
    // the worker.
    private void login(int configId) {
        storage.store(configId, 100L, (byte) 1, 10, false);
        storage.flush();
    }

    private static PayloadPacket payload(int channel, int size) {
        PayloadPacket packet = new PayloadPacket(channel);
        packet.payload = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the payload with (channel + i) cast to byte, so it wraps past 127: for channel
            // 20, i = 120 gives 140, stored as -116.
            packet.payload[i] = (byte) (channel + i);
        }
        packet.payloadLength = size;
        return packet;
    }

    private static Set<Thread> storageThreads() {
        // Snapshots all live threads and keeps only those named StorageThread. Cases subtract an
        // earlier snapshot to find new workers.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !t.getName().equals("StorageThread"));
        return threads;
    }

    @Test
    public void aStartAfterADisconnectReportsTheGlyphsTheFirstStored() throws Exception {
        try (ContentServer server = new ContentServer(new File("stubs/pages.txt"), 0)) {
            Set<Thread> before = storageThreads();
            HomeActivity home = StartApp.launch(server);
            // Waits up to 300 × 100 ms for the first screen to be drawn.
            for (int i = 0; i < 300 && !StartApp.drawn(home); i++) {
                StartApp.run(100);
            }
            StartApp.run(1000); // the worker saves the glyphs
            Set<Thread> workers = storageThreads();
            workers.removeAll(before);
            assertEquals(1, workers.size());
            ClientStateMachine.getInstance().disconnect();
            // After disconnect the worker must end within 5 seconds; no worker from this run may
            // remain afterwards.
            workers.iterator().next().join(5000);
            assertTrue(Collections.disjoint(workers, storageThreads()));
            long glyphs;
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("binu.db").getPath(), null,
                    SQLiteDatabase.OPEN_READONLY)) {
                glyphs = DatabaseUtils.queryNumEntries(db, "Glyphs");
            }
            assertTrue(glyphs > 0);

            StartApp.launch(server);
            // Waits for a second tag 2 message, one per launch, for up to 100 × 100 ms.
            for (int i = 0; i < 100 && server.received().stream().filter(r -> r.tag == 2).count() < 2; i++) {
                StartApp.run(100);
            }
            ContentServer.Received login = server.received().stream().filter(r -> r.tag == 2).skip(1)
                    .findFirst().get();
            // The second launch reports in values[7] the glyph row count the first launch saved.
            assertEquals(glyphs, login.values[7]);
            ClientStateMachine.getInstance().disconnect();
        }
    }

    @Test
    public void theStoreTablesAndSessionHaveTheirUniqueIndexes() {
        storage = build();
        String path = RuntimeEnvironment.getApplication().getDatabasePath("binu.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            // Building the store must leave four indexes whose names end in Idx.
            assertEquals(4, DatabaseUtils.queryNumEntries(db, "sqlite_master",
                    "type='index' AND name LIKE '%Idx'"));
        }
    }

    @Test
    public void aMetadataFileThatCannotBeReadFailsTheBuildWithMinus9() {
        // A directory in place of the metaData file makes the build fail with code -9.
        RuntimeEnvironment.getApplication().getFileStreamPath("metaData").mkdirs();
        assertEquals(-9, assertThrows(ProtocolException.class, this::build).getCode());
    }

    @Test
    public void aStoreOverItsCapRaisesTheCodeForAClearThatFreesIt() throws Exception {
        NetConfig.maxLogBytes = 100;
        storage = build();
        login(1);
        storage.addPayload(payload(20, 80));
        // Polls for up to 200 × 25 ms for the first reported code.
        for (int i = 0; i < 200 && codes.isEmpty(); i++) {
            Thread.sleep(25);
        }
        // RecoveryHandler answers -144 with ClientSession.resetForRetry(4), i.e. setLimit(4)
        assertEquals(Integer.valueOf(-144), codes.get(0));
        // Offset entry 6 holds 120 after the 80-byte payload on channel 20.
        assertEquals(120L, storage.getOffsets()[6]);

        storage.setLimit(4);
        // setLimit(4) resets that offset to 0 and drops the held channel-20 payload.
        assertEquals(0L, storage.getOffsets()[6]);
        assertNull(storage.getPayload(20));
    }

    @Test
    public void aClearTakesTheHeldPayloadsOffTheTotalAndLeavesOneWorker() throws Exception {
        Set<Thread> before = storageThreads();
        storage = build();
        login(1);
        long total = RuntimeStats.idleStart;
        CacheManager.addPacket(payload(20, 100));
        synchronized (storage) { // the worker's next step waits on the monitor
            Thread.sleep(300);
            // setLimit runs while the worker is blocked, so the payload is still held. The
            // unchanged idleStart afterwards shows the clear took its 100 bytes back off the
            // total.
            storage.setLimit(4);
        }
        assertEquals(total, RuntimeStats.idleStart);
        CacheManager.addPacket(payload(20, 100));
        CacheManager.initialize(); // as a fresh login does
        // CacheManager.initialize resets idleStart to 0, even with a second payload just added.
        assertEquals(0L, RuntimeStats.idleStart);
        Thread.sleep(600);
        Set<Thread> workers = storageThreads();
        workers.removeAll(before);
        // After 600 ms exactly one new StorageThread is alive.
        assertEquals(1, workers.size());
    }
}
