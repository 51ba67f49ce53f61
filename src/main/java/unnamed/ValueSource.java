/*
 * Runs one of several small jobs chosen by kind, either with an argument through invoke(Object) or
 * without one through invoke(), always taking its target object from the inherited receiver field.
 * invoke(Object) logs plays, queues and fetches widget pages, and derives a volume factor from battery
 * state. invoke() builds the screen's pairing or connection state and network label, returns the
 * box status, restarts the app for stuck video decoders, and checks memory pressure. Most kinds
 * expect a BoxController receiver; kinds 0 and 1 expect a MainActivity.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.SharedPreferences;

import com.ixtanix.box.App;
import com.ixtanix.box.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.Unit;

public final class ValueSource extends BaseTask implements Holder, Action {

  /**
   * Selects the branch in invoke(Object) and invoke(); one value means different work in each method, and
   * unmatched values fall to that method's default branch.
   */
  public final int kind;

  public ValueSource(int arity, Object instance, Class clazz, String constantField, String type, int idx) {
    super(arity, instance, clazz, constantField, type);
    this.kind = idx;
  }

  @Override public Object invoke(Object context) {
    switch (kind) {
    case 3: {
      LogEntry entry = (LogEntry)context;
      // These getClass() calls, here and below, only make a null value fail at once with a
      // NullPointerException.
      entry.getClass();
      BoxController uc = (BoxController)this.receiver;
      uc.getClass();
      ConcurrentLinkedDeque deque = uc.plays;
      deque.add(entry);
      // keep only the newest 5000 entries
      while (deque.size() > 5000) {
          // add appends at the tail, so pollFirst removes the oldest entry; at 5001 entries one
          // poll leaves 5000.
          deque.pollFirst();
      }
      uc.savePlays(false);
      return Unit.INSTANCE;
    }
    case 4: {
      MediaItem2 item = (MediaItem2)context;
      item.getClass();
      BoxController uc = (BoxController)this.receiver;
      uc.getClass();
      // The fetch is not done here; it is queued on the worker executor so the caller gets DONE
      // straight away.
      uc.worker.execute(new MultiTaskRunnable(uc, item, 6));
      return Unit.INSTANCE;
    }
    case 6: {
      MediaItem2 item = (MediaItem2)context;
      item.getClass();
      BoxController uc = (BoxController)this.receiver;
      File dir = uc.widgetDir;
      String id = item.mediaId;
      PageSpec widget = item.widget;
      // body stays null when there is no widget, no url or no device token, or when a non-weather
      // fetch fails.
      String body = null;
      if (widget != null) {
          String url = widget.url;
          if (url != null) {
              String token = uc.getDeviceToken();
              if (token != null) {
                  Pattern pattern = Pattern.compile("[^A-Za-z0-9-]");
                  pattern.getClass();
                  // Keeps only ASCII letters, digits and hyphens so the id can serve as a file
                  // name; "a/b_1" becomes "ab1".
                  String safeId = pattern.matcher(id).replaceAll("");
                  safeId.getClass();
                  String name = safeId.concat(".html");
                  File file = new File(dir, name);
                  boolean weather = widget.type.equals("weather");
                  // a cached weather page is reused for ten minutes
                  if (weather && file.isFile()
                          && System.currentTimeMillis() - file.lastModified() < 10 * 60 * 1000) {
                      // Only weather pages use the cache; every other widget type is fetched again
                      // on each call.
                      body = ServiceLocator.readText(file);
                  } else {
                      String fetched;
                      try {
                          ApiClient api = uc.api;
                          api.getClass();
                          fetched = ApiClient.sendRequest(api, url, token, null, api.shortTimeoutClient, null, 16);
                          // Writing a .tmp file and then renaming it keeps a partly written page
                          // from replacing the cached copy; the fetched text is returned whatever
                          // the rename result.
                          File tmp = new File(dir, file.getName() + ".tmp");
                          ServiceLocator.writeText(tmp, fetched);
                          File target = file;
                          tmp.renameTo(target);
                          body = fetched;
                      } catch (Exception e) {
                          uc.logProblem(id, "widget page: " + e.getMessage());
                          // On failure only weather pages fall back to the cached copy, whatever
                          // its age.
                          if (weather && file.isFile()) {
                              body = ServiceLocator.readText(file);
                          }
                      }
                  }
              }
          }
      }
      return body;
    }
    default: {
      PlayerSettings battery = (PlayerSettings)context;
      battery.getClass();
      BoxController uc = (BoxController)this.receiver;
      uc.getClass();
      // Volume factor: 0 when battery.muted, 1 when volumeApplied, otherwise level scaled to 0..1,
      // so level 40 gives 0.4.
      return battery.muted ? 0.0f : (uc.volumeApplied ? 1.0f : battery.volume / 100.0f);
    }
    }
  }

  @Override public Object invoke() {
    switch (kind) {
    case 0: {
      MainActivity act = (MainActivity)this.receiver;
      int none = MainActivity.NONE;
      act.getClass();
      Object state;
      onlineState: {
        int pairingPollMs = PairingStatusView.DEFAULT_VALUE;
        // A non-null pending state overrides everything computed below.
        Object net = DebugMode.current();
        if (net != null) {
          state = net;
          break onlineState;
        }
        BoxController controller = App.boxState;
        Manifest manifest = ServiceLocator.get().scheduleStore.current;
        boolean paired = ServiceLocator.get().getDeviceToken() != null;
        String pairCode = ServiceLocator.get().prefs.getString("pairCode", null);
        boolean dirty = ServiceLocator.get().dirty;
        int listTolerance = (manifest != null) ? 1 : 0;
        // listTolerance is 1 only when a manifest exists, and hungDownload is true for no manifest
        // or an empty item list, so the EMPTY check fires only for an existing but empty manifest.
        boolean hungDownload = (manifest != null) ? manifest.items.isEmpty() : true;
        Progress progress = ServiceLocator.get().scheduleStore.activeTask;
        BoxStatus status = ServiceLocator.get().buildStatus();
        long j = status.stateSince;
        // Active means contact within 75 seconds before the status was built and no error after
        // it: stateSince 1000, elapsedRealtime 50000, lastUpdate 0 is active; stateSince 0 never is.
        boolean active = j > 0 && status.elapsedRealtime - j < 75_000 && status.lastUpdate <= j;
        boolean newerContact = ServiceLocator.get().lastUpdate > ServiceLocator.get().stateSince;
        // Checks run in priority order: unpaired (pair code, then dirty, then IDLE), download
        // progress, empty manifest, stale contact, else connected with zero counts.
        if (!paired) {
          if (pairCode != null) {
            state = new PairedStatus(pairCode);
          } else if (dirty) {
            state = new OfflineStatus(false);
          } else {
            state = StatusKind.IDLE;
          }
          break onlineState;
        }
        if (progress != null) {
          state = new ContentStatus(progress.filesDone, progress.files, progress.bytesDone, progress.bytes);
          break onlineState;
        }
        if (listTolerance != 0 && hungDownload) {
          state = StatusKind.EMPTY;
          break onlineState;
        }
        // Stale only when an update came after the current state began but contact is not recent.
        if (newerContact && !active) {
          state = new OfflineStatus(true);
          break onlineState;
        }
        state = new ContentStatus(0, 0, 0, 0);
      }
      return state;
    }
    case 1: {
      MainActivity act = (MainActivity)this.receiver;
      int none = MainActivity.NONE;
      act.getClass();
      JSONObject net = ServiceLocator.networkState(act);
      int pollMs = PairingStatusView.DEFAULT_VALUE;
      String type = net.optString("type", "none");
      type.getClass();
      String ssid = net.optString("ssid");
      // An empty SSID becomes null so the Wi-Fi label carries no name.
      ssid = ssid.length() == 0 ? null : ssid;
      ArrayList entries = Registry.entries;
      boolean online = Connectivity.isOnline(act);
      String noInternet = " \u00b7 no internet";
      String text;
      switch (type) {
      case "none":
        return new InfoText("No network", false);
      case "wifi":
        text = "Wi-Fi" + ((ssid == null || ssid.length() == 0) ? "" : " \u00b7 " + ssid);
        break;
      case "ethernet":
        text = "Ethernet";
        break;
      case "cellular":
        text = "Mobile data";
        break;
      default:
        // Unknown types and "none" return at once with their own wording, so the suffix step below
        // never sees them.
        return new InfoText(online ? "Connected" : "Connected \u00b7 no internet", online);
      }
      if (!online) {
        // An offline "Wi-Fi · Office" becomes "Wi-Fi · Office · no internet".
        text = text + noInternet;
      }
      return new InfoText(text, online);
    }
    case 2:
      return ((BoxController)this.receiver).buildStatus();
    case 5: {
      BoxController uc = (BoxController)this.receiver;
      uc.getClass();
      long now = System.currentTimeMillis();
      SharedPreferences prefs = uc.prefs;
      long last = prefs.getLong("wedgedAt", 0L);
      // Allows one restart per hour: a stored time under 3,600,000 ms ago only logs; a stored time
      // in the future makes now - last negative, which counts as not recent.
      boolean recently = now - last >= 0L && now - last < 3_600_000L;
      if (recently) {
        uc.logProblem(null, "videos: different files showed no picture on any engine; restarted for this within the hour, so the files stay set aside");
      } else {
        // commit() writes synchronously, so the timestamp is stored before restartApp runs.
        prefs.edit().putLong("wedgedAt", now).commit();
        uc.restartApp("videos: different files showed no picture on any engine; restarting the app to free the video decoders");
      }
      return Unit.INSTANCE;
    }
    default: {
      BoxController uc = (BoxController)this.receiver;
      // Memory is queried only when lowMemory is already set; true means less than 250 MB
      // (262,144,000 bytes) available.
      if (uc.lowMemory) {
        Object service = uc.app.getSystemService("activity");
        service.getClass();
        ActivityManager am = (ActivityManager)service;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (info.availMem < 250 * 1024 * 1024) {
          return true;
        }
      }
      return false;
    }
    }
  }
}
