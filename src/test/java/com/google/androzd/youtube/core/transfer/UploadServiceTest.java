/*
 * Drives UploadService and UploadTask on Robolectric's main looper against the local service from
 * TestSupport, with a TransfersDbHelper on uploads.db for seeding and reading rows. add() creates
 * a sparse file and stores its row. boot() sends the boot broadcast and builds the service from
 * the start intent it leads to. stored() reads a row back through the store's asynchronous
 * restore. Network changes set the active NetworkInfo and broadcast CONNECTIVITY_ACTION. Some
 * tests point http.proxyPort at a closed or silent local socket so that uploads fail or stall, and
 * back-off delays are skipped by idling the looper for exactly the scheduled time.
 */
package com.google.androzd.youtube.core.transfer;

import static com.google.androzd.youtube.TestSupport.await;
import static com.google.androzd.youtube.core.transfer.Transfer.Status.COMPLETED;
import static com.google.androzd.youtube.core.transfer.Transfer.Status.FAILED;
import static com.google.androzd.youtube.core.transfer.Transfer.Status.PENDING;
import static com.google.androzd.youtube.core.transfer.Transfer.Status.RUNNING;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.google.androzd.youtube.TestSupport;
import com.google.androzd.youtube.core.BaseApplication;
import com.google.androzd.youtube.standin.StandInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Uploads: queued by a bound client or pending after boot, retried, held back off Wi-Fi, paused. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    /**
     * Each file's name is appended to this to form its upload URI.
     */
    private static final String URI = "http://uploads.gdata.youtube.com/feeds/api/users/default/uploads/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared handle for idling the main looper and reading when its next task is due.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private StandInService standIn;
    private TransfersDbHelper store;

    @Before
    public void setUp() throws Exception {
        // Every test starts with mounted external storage and a connected mobile network; tests
        // that need Wi-Fi switch to it later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(TYPE_MOBILE, true);
        standIn = TestSupport.startService();
        store = new TransfersDbHelper(app, "uploads.db");
    }

    @After
    public void tearDown() {
        store.close();
        standIn.stop();
    }

    @Test
    public void bootUploadsThePendingTransfers() throws Exception {
        // "some video bytes" is 16 bytes, written over the sparse file; b stays as five zero
        // bytes.
        byte[] bytes = "some video bytes".getBytes("UTF-8");
        File a = add("a", bytes.length, PENDING);
        Files.write(a.toPath(), bytes);
        add("b", 5, PENDING);
        UploadService service = boot();
        // The service stops itself once no pending transfers are left.
        await("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertArrayEquals(bytes, standIn.upload("a"));
        assertEquals(5, standIn.upload("b").length);
        Transfer done = stored("a");
        assertEquals(COMPLETED, done.status);
        assertEquals(bytes.length, done.bytesTotal);
        // Both counters should end at the file's length, 16 here.
        assertEquals(bytes.length, done.bytesTransfered);
        assertEquals(COMPLETED, stored("b").status);
    }

    @Test
    public void refusedConnectionsBackOffUntilTheTwentyFirstFailure() throws Exception {
        add("a", 10, PENDING);
        // Port 0 picks a free port; the socket is closed at once, so connections to that port are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        UploadService service = boot();
        // Twenty back-offs are waited out one at a time, and the 21st failure is expected to mark
        // the row FAILED.
        for (int failure = 1; failure <= 20; failure++) {
            looper.idleFor(backOff(failure), TimeUnit.MILLISECONDS);
        }
        await("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(FAILED, stored("a").status);
    }

    /** Checks the wait after the failure, which grows after each try that sent the file. */
    private long backOff(int failure) {
        await("failure " + failure, this::backingOff);
        // How long until the next scheduled task, which is the pending retry.
        long wait = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // The bound doubles with each failure, from 1000 ms, and stops at ten minutes: failure 1
        // gives 2000, failure 5 gives 32000, failure 10 would give 1024000 and is held at 600000.
        long bound = Math.min(1000L << failure, 600000);
        // Up to five seconds above the bound are allowed.
        assertTrue(failure + ": " + wait, wait >= bound && wait < bound + 5000);
        // While it backs off, the row stays RUNNING instead of going back to PENDING.
        assertEquals(RUNNING, stored("a").status);
        return wait;
    }

    @Test
    public void serverErrorRetriesAfterBackoffAndRefusalFailsAtOnce() throws Exception {
        add("a", 10, PENDING);
        standIn.setUploadStatus(503);
        UploadService service = boot();
        looper.idleFor(backOff(1), TimeUnit.MILLISECONDS);
        looper.idleFor(backOff(2), TimeUnit.MILLISECONDS);
        long wait = backOff(3);
        standIn.setUploadStatus(403);
        // Three 503 answers were retried; after the 403 the row fails with no further back-off.
        looper.idleFor(wait, TimeUnit.MILLISECONDS);
        await("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(FAILED, stored("a").status);
        // Four requests reached the server: three 503s and one 403.
        assertEquals(4, standIn.requests().size());
    }

    @Test
    public void aBoundClientQueuesFollowsAndRemovesTransfers() throws Exception {
        // A concurrent list, so await can read it on the test thread while listener calls add to
        // it.
        List<String> events = new CopyOnWriteArrayList<>();
        TransferService.Listener listener = new TransferService.Listener() {
            public void onRestored() {}
            public void onSize(Transfer t) { events.add(name(t) + " size " + t.bytesTotal); }
            public void onProgress(Transfer t) { events.add(name(t) + " sent " + t.bytesTransfered); }
            public void onRemoved(Transfer t) { events.add(name(t) + " removed"); }
            public void onStatusChanged(Transfer t) { events.add(name(t) + " " + t.status); }
        };
        byte[] a = "first".getBytes("UTF-8");
        Files.write(tmp.newFile("a").toPath(), a);
        Files.write(tmp.newFile("b").toPath(), "second file".getBytes("UTF-8"));
        // 20 MiB, the size that fileAtTheNonWifiLimitWaitsForWifi holds back off Wi-Fi; here it is
        // removed before it runs.
        file("big", 20 * 1024 * 1024);
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        Intent intent = UploadService.createIntent(app);
        // The binder is registered first, so bindService connects to this instance instead of
        // creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        // With an empty store, the service stops itself once it has restored; binding then reaches
        // the same instance.
        await("restored", () -> shadowOf(service).isStoppedBySelf());
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                TransferService bound = ((TransferService.TransferBinder) binder).getService();
                bound.addListener(listener);
                // "missing" has no file, which is expected to end as FAILED.
                for (String file : new String[] {"a", "b", "missing", "big"}) {
                    bound.addTransfer(tmp.getRoot() + "/" + file, URI + file);
                }
                bound.removeTransfer(tmp.getRoot() + "/big");
                // Removed while running and added again at once: the new add is uploaded.
                bound.removeTransfer(tmp.getRoot() + "/b");
                bound.addTransfer(tmp.getRoot() + "/b", URI + "b");
            }

            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        await("done", () -> events.containsAll(List.of("a COMPLETED", "b COMPLETED", "missing FAILED")));
        // Grouped by file, each in the order it came; b's cancelled try may have sent its bytes.
        events.sort(Comparator.comparing(e -> e.split(" ")[0]));
        List<String> b = new ArrayList<>(events);
        b.removeIf(e -> !e.startsWith("b "));
        events.removeAll(b);
        // b's 11 bytes ("second file") show in its size and sent events; its second PENDING comes
        // from the add made again after the remove.
        assertTrue(b.toString(), b.toString().startsWith("[b PENDING, b RUNNING, b PENDING, b size 11, ")
                && b.toString().endsWith(", b size 11, b sent 11, b COMPLETED]") && !b.contains("b removed"));
        // big never runs: PENDING, then removed.
        assertEquals("[a PENDING, a RUNNING, a size 5, a sent 5, a COMPLETED, big PENDING,"
                + " big removed, missing PENDING, missing RUNNING, missing FAILED]", events.toString());
        assertArrayEquals(a, standIn.upload("a"));
        assertEquals("second file", new String(standIn.upload("b"), "UTF-8"));
    }

    private static String name(Transfer transfer) {
        return new File(transfer.filePath).getName();
    }

    @Test
    public void fileAtTheNonWifiLimitWaitsForWifi() throws Exception {
        File big = add("big", 20 * 1024 * 1024, RUNNING);
        UploadService service = boot();
        // A row stored as RUNNING comes back as PENDING after boot.
        await("restored", () -> stored("big").status == PENDING);
        // The size comes back whole after its split across message arguments.
        service.onSize(big.getPath(), 3000000000L);
        service.onProgress(big.getPath(), 2500000000L);
        looper.idle();
        Transfer split = stored("big");
        // Both values are above Integer.MAX_VALUE (2,147,483,647).
        assertEquals(3000000000L, split.bytesTotal);
        assertEquals(2500000000L, split.bytesTransfered);
        // Over mobile, the file at the limit is not uploaded.
        assertNull(standIn.upload("big"));
        // Wifi is already up when the broadcast of mobile's loss arrives.
        network(TYPE_WIFI, true, TYPE_MOBILE);
        await("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(big.length(), standIn.upload("big").length);
        // The real upload replaces the injected size with the file's actual length.
        assertEquals(big.length(), stored("big").bytesTotal);
    }

    @Test
    public void losingTheNetworkPausesTheUploadAndResumesIt() throws Exception {
        network(TYPE_WIFI, true);
        add("a", 10, PENDING);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The socket never accepts, and its backlog holds the connection, so the 10 bytes go out
        // but no answer comes and the upload stays in progress.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            UploadService service = boot();
            await("sending", () -> stored("a").bytesTransfered == 10);
            // One Wi-Fi lock is held while the upload runs.
            assertEquals(1, shadowOf(wifi).getActiveLockCount());
            network(TYPE_WIFI, false);
            // Losing Wi-Fi puts the transfer back to PENDING.
            await("paused", () -> stored("a").status == PENDING);
            standIn.useAsProxy();
            network(TYPE_WIFI, true);
            await("stopped", () -> shadowOf(service).isStoppedBySelf());
        }
        assertEquals(10, standIn.upload("a").length);
        assertEquals(COMPLETED, stored("a").status);
        // The lock is released once the uploads are done.
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void cancelDuringAnUploadEndsWithOnCanceled() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        TransferTask.Listener listener = new TransferTask.Listener() {
            public void onSize(String path, long size) { events.add("size " + size); }
            public void onProgress(String path, long position) { events.add("progress " + position); }
            public void onCanceled(String path) { events.add("canceled"); }
            public void onCompleted(String path) { events.add("completed"); }
            public void onError(String path, TransferException error) { events.add("error"); }
        };
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // Run on its own thread with the application's HTTP client, so cancel() can be called
            // from the test thread while the upload is blocked.
            UploadTask task = new UploadTask(((BaseApplication) app).getHttpClient(), URI + "a",
                    file("a", 10).getPath(), listener);
            Thread thread = new Thread(task);
            thread.start();
            await("sending", () -> events.contains("progress 10"));
            task.cancel();
            // The join is bounded, so a task that ignores the cancel cannot hang the test.
            thread.join(10000);
        }
        // After a cancel, neither an error nor a completion follows the canceled event.
        assertEquals(List.of("size 10", "progress 10", "canceled"), events);
    }

    /** A new (sparse) file of that size. */
    private File file(String name, long size) throws Exception {
        File file = tmp.newFile(name);
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of that many zero bytes without writing them.
            f.setLength(size);
        }
        return file;
    }

    /** Adds a transfer of a new file of that size to the store. */
    private File add(String name, long size, Transfer.Status status) throws Exception {
        File file = file(name, size);
        // Each row starts with nothing transferred.
        store.update(new Transfer(file.getPath(), URI + name, size, 0, status));
        return file;
    }

    private UploadService boot() {
        new UploadService.BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent intent = shadowOf(app).getNextStartedService();
        // The boot broadcast has to start UploadService, and the service is built from that very
        // intent.
        assertEquals(UploadService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(UploadService.class, intent).create().get();
    }

    private void network(int type, boolean connected) {
        network(type, connected, type);
    }

    /** Makes type the active network and broadcasts the change of changedType, lost if another. */
    private void network(int type, boolean connected, int changedType) {
        // network(TYPE_WIFI, true, TYPE_MOBILE) makes a connected Wi-Fi network active but
        // broadcasts a disconnected mobile network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
                : DetailedState.DISCONNECTED, type, 0, true, connected);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, changedType == type ? info
                        : ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, changedType, 0, true, false)));
    }

    private boolean backingOff() {
        // True while the next main-looper task lies in the future, which here means a retry is
        // waiting.
        return looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
    }

    @SuppressWarnings("unchecked")
    private Transfer stored(String name) {
        List<Transfer> box = new ArrayList<>();
        // restore delivers all rows as the message's List, which the handler copies into box.
        store.restore(new Handler(Looper.getMainLooper(), m -> box.addAll((List<Transfer>) m.obj)), 0);
        await("store", () -> !box.isEmpty());
        // Picks the first row whose path ends in "/" + name; get() throws if there is none.
        return box.stream().filter(t -> t.filePath.endsWith("/" + name)).findFirst().get();
    }
}
