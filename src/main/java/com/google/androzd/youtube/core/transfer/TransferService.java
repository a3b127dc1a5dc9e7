/*
 * Queues file transfers, runs each as a TransferTask on its own thread, and persists their state
 * through TransfersDbHelper so they can be reloaded when the service is created again. Task
 * callbacks arrive on worker threads and are turned into messages for MainHandler, so state
 * changes caused by tasks happen on the main looper. ping() is the central scheduler: once the
 * stored transfers are restored, it starts active transfers that should run and pauses running
 * ones that should not, based on connectivity, mounted storage and the subclass's shouldRun.
 * Failures are retried with exponential backoff up to MAX_ATTEMPTS, and when no transfer is active
 * the wifi lock is released and the service stops itself.
 */
package com.google.androzd.youtube.core.transfer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.transfer.Transfer.MutableTransfer;
import com.google.androzd.youtube.core.transfer.Transfer.Status;
import com.google.androzd.youtube.core.utils.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A service for transfering files
 */
public abstract class TransferService extends Service implements TransferTask.Listener {

  /**
   * Observer callbacks; those triggered by task events run on the main looper, and onRestored
   * fires once the stored transfers have been loaded.
   */
  public interface Listener {
    void onRestored();

    void onSize(Transfer transfer);

    void onProgress(Transfer transfer);

    void onRemoved(Transfer transfer);

    void onStatusChanged(Transfer transfer);
  }

  /**
   * Returned by onBind so local clients can reach the service object and call its methods
   * directly.
   */
  public class TransferBinder extends Binder {
    public TransferService getService() {
      return TransferService.this;
    }
  }

  /**
   * Applies task events on the main looper; each message carries the transfer's file path in obj,
   * which is looked up in the transfers map.
   */
  private class MainHandler extends Handler {

    public MainHandler() {
      super(getMainLooper());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MSG_RESTORED: {
        List<Transfer> snapshots = (List<Transfer>) msg.obj;
        restore(snapshots);
        break;
      }

      case MSG_SIZE: {
        MutableTransfer mutable = transfers.get((String) msg.obj);
        // Rebuilds the 64-bit value split by onSize: arg1 holds the bits from 31 up and arg2 the
        // low 31 bits, e.g. 3,000,000,000 arrives as arg1 = 1, arg2 = 852,516,352 and sums back to
        // (1 << 31) + 852,516,352.
        mutable.bytesTotal = ((long) msg.arg1 << 31) + msg.arg2;
        Transfer transfer = mutable.getImmutable();
        for (Listener listener : listeners) {
          listener.onSize(transfer);
        }
        store.update(transfer);
        break;
      }

      case MSG_PROGRESS: {
        MutableTransfer mutable = transfers.get((String) msg.obj);
        mutable.bytesTransfered = ((long) msg.arg1 << 31) + msg.arg2;
        Transfer transfer = mutable.getImmutable();
        for (Listener listener : listeners) {
          listener.onProgress(transfer);
        }
        store.update(transfer);
        break;
      }

      // Reached after a task stops on request, from removeTransfer or pauseTransfer;
      // cancelTransfer drops the entry only when removal was requested.
      case MSG_CANCELED: {
        MutableTransfer mutable = transfers.get((String) msg.obj);
        cancelTransfer(mutable);
        break;
      }

      case MSG_COMPLETED: {
        MutableTransfer mutable = transfers.get((String) msg.obj);
        // A finished transfer wins over a pending removal request, so it is kept and marked
        // completed rather than deleted.
        toBeRemoved.remove(mutable.filePath);
        completeTransfer(mutable);
        break;
      }

      case MSG_ERROR: {
        MutableTransfer mutable = transfers.get((String) msg.obj);
        // When removal was requested, the error is treated as the end of the cancelled task, so
        // the transfer is dropped instead of retried; arg1 of 1 marks a fatal error.
        if (toBeRemoved.contains(mutable.filePath)) {
          cancelTransfer(mutable);
        } else {
          failTransfer(mutable, msg.arg1 == 1);
        }
        break;
      }

      case MSG_RELEASE_NETWORK:
        // Posted by ping when nothing is active; stopSelf ends the run begun by the startService
        // calls.
        networkStateReceiver.releaseWifi();
        stopSelf();
        break;

      case MSG_BACKOFF_EXPIRED:
        String filePath = (String) msg.obj;
        // Acts only if the path is still backed off; a pause, cancel or success in the meantime
        // removed it, so a stale timer is ignored. Removing it lets ping see the transfer as not
        // running and start it again.
        if (backedOff.remove(filePath)) {
          ping();
        }
        break;

      default:
        break;
      }
    }
  }

  private static final int MSG_RESTORED = 1;
  private static final int MSG_SIZE = 2;
  private static final int MSG_PROGRESS = 3;
  private static final int MSG_CANCELED = 4;
  private static final int MSG_COMPLETED = 5;
  private static final int MSG_ERROR = 6;
  private static final int MSG_RELEASE_NETWORK = 7;
  private static final int MSG_BACKOFF_EXPIRED = 8;

  /**
   * A transfer that fails more than this many times in a row is marked failed instead of retried.
   */
  private static final int MAX_ATTEMPTS = 20;
  private Random random;
  /**
   * Keyed by file path, as are tasks, failures, backedOff and toBeRemoved.
   */
  private Map<String, MutableTransfer> transfers;
  /**
   * Holds a task from start until its completion, error or cancel message is handled; pausing
   * cancels the task but leaves it here until then.
   */
  private Map<String, TransferTask> tasks;
  private Map<String, Integer> failures;
  /**
   * Paths waiting out a retry delay; ping counts them as running so they are not restarted early.
   */
  private HashSet<String> backedOff;
  /**
   * Paths whose removal was requested while their task may still be running.
   */
  private HashSet<String> toBeRemoved;
  /**
   * Copy-on-write so listeners can add or remove themselves while being notified.
   */
  private Set<Listener> listeners;
  /**
   * False until the stored transfers arrive; ping does nothing before then.
   */
  private boolean restored;
  private MainHandler mainHandler;
  private TransferBinder binder;
  private TransfersDbHelper store;
  private MediaMountedReceiver mediaMountedReceiver;
  private NetworkStateReceiver networkStateReceiver;

  /**
   * Creates an {@link Intent} to start a {@link TransferService}.
   */
  protected static Intent createIntent(Context context, Class<? extends TransferService> clazz) {
    return new Intent(context, clazz);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    L.d("creating transfer service");
    random = new Random();
    transfers = new HashMap<String, MutableTransfer>();
    tasks = new HashMap<String, TransferTask>();
    failures = new HashMap<String, Integer>();
    backedOff = new HashSet<String>();
    toBeRemoved = new HashSet<String>();
    listeners = new CopyOnWriteArraySet<Listener>();
    mainHandler = new MainHandler();
    binder = new TransferBinder();
    mediaMountedReceiver = new MediaMountedReceiver();
    mediaMountedReceiver.register();
    networkStateReceiver = new NetworkStateReceiver();
    networkStateReceiver.register();
    // Starts itself so it keeps running when clients unbind, until stopSelf.
    startService(createIntent(this, getClass()));
    store = new TransfersDbHelper(this, getDatabaseName());
    // Loading is asynchronous: the stored list comes back as an MSG_RESTORED message and is
    // applied by restore.
    store.restore(mainHandler, MSG_RESTORED);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sticky, so the system recreates the service after killing it, which reloads the stored
    // transfers and resumes pending ones.
    return START_STICKY;
  }

  private void restore(List<Transfer> transfers) {
    int active = 0;
    for (Transfer transfer : transfers) {
      MutableTransfer mutable = new MutableTransfer(transfer);
      this.transfers.put(mutable.filePath, mutable);
      if (mutable.isActive()) {
        active++;
        if (mutable.status != Status.PENDING) {
          // a non pending transfer at startup means that the service must have
          // been stopped while this transfer was running. we set the status to
          // pending to not give up on this transfer.
          mutable.status = Status.PENDING;
          store.update(mutable.getImmutable());
        }
      }
    }
    L.d("restored " + active + " transfers");
    restored = true;
    for (Listener listener : listeners) {
      listener.onRestored();
    }
    // Starts whatever the restored state allows.
    ping();
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Queues the file for the network URI, stored as pending with its size.
   */
  public void addTransfer(String filePath, String networkUri) {
    // File.length() gives 0 for a missing file; put replaces any entry already under this path.
    MutableTransfer mutable = new MutableTransfer(new Transfer(filePath, networkUri,
        new File(filePath).length(), 0, Status.PENDING));
    transfers.put(filePath, mutable);
    // A new add outlives an earlier removal request, so a pending cancel only drops the old task.
    toBeRemoved.remove(filePath);
    Transfer transfer = mutable.getImmutable();
    store.update(transfer);
    // Started again, so the service keeps running after clients unbind.
    startService(createIntent(this, getClass()));
    for (Listener listener : listeners) {
      listener.onStatusChanged(transfer);
    }
    ping();
  }

  /**
   * A running transfer is cancelled, then dropped by cancelTransfer; any other is dropped at once.
   */
  public void removeTransfer(String filePath) {
    // Unknown paths are ignored.
    MutableTransfer mutable = transfers.get(filePath);
    if (mutable != null) {
      toBeRemoved.add(filePath);
      TransferTask task = tasks.get(filePath);
      if (task != null) {
        // The task's onCanceled later leads to cancelTransfer, which finds the path in toBeRemoved
        // and drops it.
        task.cancel();
      } else {
        cancelTransfer(mutable);
      }
    }
  }

  /**
   * Runs after every change in transfers, connectivity or storage. For each active transfer it
   * compares whether it should run with whether it counts as running (a task exists or it is
   * backed off); e.g. a running transfer is paused when the network drops, and a pending one is
   * started once network and storage are back.
   */
  protected final void ping() {
    if (restored) {
      int active = 0;
      boolean networkOk = networkStateReceiver.isConnected() && mediaMountedReceiver.isMediaMounted();
      for (MutableTransfer mutable : transfers.values()) {
        if (mutable.isActive()) {
          active++;
          boolean shouldRun = networkOk && shouldRun(mutable);
          boolean isRunning = tasks.containsKey(mutable.filePath) || backedOff.contains(mutable.filePath);
          if (shouldRun && !isRunning) {
            startTransfer(mutable);
          } else if (!shouldRun && isRunning) {
            pauseTransfer(mutable);
          }
        }
      }
      if (active == 0) {
        // no active transfers left: release the wifi lock and stop the service
        mainHandler.sendMessage(Message.obtain(mainHandler, MSG_RELEASE_NETWORK));
      }
    }
  }

  private void startTransfer(MutableTransfer mutable) {
    String filePath = mutable.filePath;
    // One task per path; ping checks tasks and backedOff before calling this.
    Preconditions.checkState(!tasks.containsKey(filePath));
    TransferTask task = createTask(mutable, this);
    tasks.put(filePath, task);
    mutable.status = Status.RUNNING;
    Transfer transfer = mutable.getImmutable();
    store.update(transfer);
    new Thread(task).start();
    // Asks for the wifi lock, which is taken only while on wifi.
    networkStateReceiver.lockWifi();
    for (Listener listener : listeners) {
      listener.onStatusChanged(transfer);
    }
  }

  private void failTransfer(MutableTransfer mutable, boolean fatal) {
    String filePath = mutable.filePath;
    Integer value = failures.get(filePath);
    // The local count shadows the field; a third failure in a row gives 3.
    int failures = (value == null ? 0 : value) + 1;
    if (fatal || failures > MAX_ATTEMPTS) {
      L.e("transfer fatal fail " + filePath);
      mutable.status = Status.FAILED;
      Transfer transfer = mutable.getImmutable();
      store.update(transfer);
      tasks.remove(filePath);
      this.failures.remove(filePath);
      backedOff.remove(filePath);
      for (Listener listener : listeners) {
        listener.onStatusChanged(transfer);
      }
    } else {
      L.w("transfer fail " + filePath);
      this.failures.put(filePath, failures);
      tasks.remove(filePath);
      backedOff.add(filePath);
      // Doubles per failure, capped at ten minutes, plus up to 5 s of jitter: failure 1 waits
      // 2,000 to 6,999 ms, failure 3 waits 8,000 to 12,999 ms, and from failure 10 (1,024,000
      // capped to 600,000) each wait is 600,000 to 604,999 ms.
      int backoffMs = Math.min((1 << failures) * 1000, 10 * 60 * 1000) + random.nextInt(5000);
      mainHandler.sendMessageDelayed(Message.obtain(mainHandler, MSG_BACKOFF_EXPIRED, filePath), backoffMs);
    }
    ping();
  }

  private void completeTransfer(MutableTransfer mutable) {
    String filePath = mutable.filePath;
    mutable.status = Status.COMPLETED;
    Transfer transfer = mutable.getImmutable();
    store.update(transfer);
    tasks.remove(filePath);
    failures.remove(filePath);
    backedOff.remove(filePath);
    for (Listener listener : listeners) {
      listener.onStatusChanged(transfer);
    }
    ping();
  }

  private void cancelTransfer(MutableTransfer mutable) {
    String filePath = mutable.filePath;
    Transfer transfer = mutable.getImmutable();
    // Run bookkeeping is cleared in every case; the entry and its stored row go only when removal
    // was requested, otherwise the transfer stays for ping to reconsider.
    tasks.remove(filePath);
    failures.remove(filePath);
    backedOff.remove(filePath);
    if (toBeRemoved.remove(filePath)) {
      transfers.remove(filePath);
      store.remove(transfer);
      for (Listener listener : listeners) {
        listener.onRemoved(transfer);
      }
    }
    ping();
  }

  private void pauseTransfer(MutableTransfer mutable) {
    String filePath = mutable.filePath;
    // Back to pending so it restarts when conditions allow; the failure count is reset, so a
    // paused transfer gets a fresh set of attempts.
    mutable.status = Status.PENDING;
    Transfer transfer = mutable.getImmutable();
    store.update(transfer);
    TransferTask task = tasks.get(filePath);
    if (task != null) {
      task.cancel();
    }
    failures.remove(filePath);
    backedOff.remove(filePath);
    for (Listener listener : listeners) {
      listener.onStatusChanged(transfer);
    }
  }

  @Override
  public void onDestroy() {
    L.d("destroying transfer service");
    store.close();
    mediaMountedReceiver.unregister();
    networkStateReceiver.unregister();
    super.onDestroy();
  }

  protected final boolean isWifi() {
    return networkStateReceiver.wifi;
  }

  @Override
  public void onSize(String filePath, long size) {
    // Called on the task's thread; a long does not fit in one message, so it is split into the
    // bits from 31 up and the low 31 bits, both non-negative ints for sizes under 2^62, and
    // rejoined in MSG_SIZE.
    mainHandler.sendMessage(Message.obtain(mainHandler, MSG_SIZE, (int) (size >> 31), (int) (0x7FFFFFFF & size), filePath));
  }

  @Override
  public void onProgress(String filePath, long transfered) {
    mainHandler.sendMessage(Message.obtain(mainHandler, MSG_PROGRESS, (int) (transfered >> 31), (int) (0x7FFFFFFF & transfered),
        filePath));
  }

  @Override
  public void onCanceled(String filePath) {
    // Like the other task callbacks, this only posts to the main looper so state changes stay on
    // one thread.
    mainHandler.sendMessage(Message.obtain(mainHandler, MSG_CANCELED, filePath));
  }

  @Override
  public void onCompleted(String filePath) {
    mainHandler.sendMessage(Message.obtain(mainHandler, MSG_COMPLETED, filePath));
  }

  @Override
  public void onError(String filePath, TransferException error) {
    mainHandler.sendMessage(Message.obtain(mainHandler, MSG_ERROR, error.fatal ? 1 : 0, 0, filePath));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Builds the runnable for one transfer; the service passes itself as the listener, so task
   * events come back through the callbacks above.
   */
  protected abstract TransferTask createTask(MutableTransfer transfer, TransferTask.Listener listener);

  protected abstract String getDatabaseName();

  /**
   * Consulted by ping only while connected and while storage is mounted.
   */
  protected abstract boolean shouldRun(MutableTransfer mutable);

  /**
   * Tracks connectivity from broadcasts and holds a wifi lock while transfers have asked for it.
   */
  private class NetworkStateReceiver extends BroadcastReceiver {
    private boolean connected;
    private boolean wifi;
    private boolean shouldLockWifi;
    private WifiLock wifiLock;

    public NetworkStateReceiver() {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      // Seeds the state so ping has values before the first broadcast.
      update(cm.getActiveNetworkInfo());
    }

    public boolean isConnected() {
      return connected;
    }

    public void register() {
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(this, filter);
    }

    public void unregister() {
      releaseWifi();
      unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The active network decides; the network that changed counts only when none is active.
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      update(info != null ? info : intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
      L.d("connection " + connected);
      ping();
    }

    private void update(NetworkInfo info) {
      // A null info leaves the previous values in place.
      if (info != null) {
        connected = info.isConnected();
        wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
        // A lock requested while on another network is taken once wifi comes up.
        if (wifi && shouldLockWifi) {
          acquireWifiLock();
        }
      }
    }

    public void lockWifi() {
      // The request is remembered even when not on wifi.
      shouldLockWifi = true;
      if (wifi) {
        acquireWifiLock();
      }
    }

    public void releaseWifi() {
      shouldLockWifi = false;
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    private void acquireWifiLock() {
      if (wifiLock == null) {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(getClass().getName());
      }
      // WifiLock is reference-counted by default, so the isHeld check keeps a single acquire
      // matched with the single release.
      if (!wifiLock.isHeld()) {
        wifiLock.acquire();
      }
    }

  }

  /**
   * Tracks whether external storage is mounted; transfers run only while it is.
   */
  private class MediaMountedReceiver extends BroadcastReceiver {

    private boolean mediaMounted;

    public MediaMountedReceiver() {
      this.mediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public boolean isMediaMounted() {
      return mediaMounted;
    }

    public void register() {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      // Media broadcasts carry a file URI, so the filter needs this scheme to match them.
      filter.addDataScheme("file");
      registerReceiver(this, filter);
    }

    public void unregister() {
      unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Any other action, here only unmounted, means not mounted.
      mediaMounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
      L.d("media mounted " + mediaMounted);
      ping();
    }
  }
}
