/*
 * The power schedule of a manifest ("turnOff"): weekly windows in which the screen is off, read in
 * the manifest's timezone (the box's own zone when that is ""). A window runs from "from" to "to"
 * (HH:mm) on each of its days (1 = Monday … 7 = Sunday; none listed means every day); a "to" not
 * after "from" ends on the next day, and equal times mean 24 hours. sleepDisplay asks for the
 * display to sleep (with root) rather than only be blanked.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public final class TurnOffConfig {
    /** Windows that follow each other are joined, at most this many times. */
    private static final int MAX_JOINS = 16;

    public final boolean sleepDisplay;
    public final List<Window> windows;
    /** IANA id, or "" for the box's zone. */
    public final String timezone;

    public TurnOffConfig(boolean sleepDisplay, List<Window> windows, String timezone) {
        this.sleepDisplay = sleepDisplay;
        this.windows = Collections.unmodifiableList(new ArrayList<>(windows));
        this.timezone = timezone != null ? timezone : "";
    }

    /** Reads {"sleepDisplay": true, "windows": [{"days": [1,2,3,4,5], "from": "22:00", "to": "07:00"}]}. */
    public static TurnOffConfig fromJson(JSONObject json, String timezone) throws JSONException {
        ArrayList<Window> windows = new ArrayList<>();
        JSONArray array = json.optJSONArray("windows");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                windows.add(Window.fromJson(array.getJSONObject(i)));
            }
        }
        return new TurnOffConfig(json.optBoolean("sleepDisplay", false), windows, timezone);
    }

    /**
     * Null when the screen should be on at serverNowMs; otherwise the server time (epoch ms) at
     * which it comes back on. Windows that meet or overlap are followed to the last one's end.
     */
    public Long offUntil(long serverNowMs) {
        TimeZone zone = timezone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
        Long end = coveringEnd(serverNowMs, zone);
        if (end == null) {
            return null;
        }
        for (int i = 0; i < MAX_JOINS; i++) {
            Long next = coveringEnd(end, zone);
            if (next == null || next <= end) {
                break;
            }
            end = next;
        }
        return end;
    }

    /** The latest end among the windows that contain t, or null. */
    private Long coveringEnd(long t, TimeZone zone) {
        Long best = null;
        Calendar day = Calendar.getInstance(zone);
        // A window lasts at most 24 hours, so only windows starting on t's day or the day
        // before can contain t.
        for (int back = 1; back >= 0; back--) {
            day.setTimeInMillis(t);
            day.add(Calendar.DAY_OF_MONTH, -back);
            int isoDay = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            for (Window w : windows) {
                if (!w.appliesTo(isoDay)) {
                    continue;
                }
                long start = at(day, w.fromMinutes, 0);
                long end = at(day, w.toMinutes, w.toMinutes > w.fromMinutes ? 0 : 1);
                if (start <= t && t < end && (best == null || end > best)) {
                    best = end;
                }
            }
        }
        return best;
    }

    /**
     * Epoch ms of the given day (plus addDays) at the wall-clock time minutes after local midnight
     * (24:00 is the next midnight). Set as a local time, not added to midnight, so that a day on
     * which the clocks change still ends the window at its written hour.
     */
    private static long at(Calendar day, int minutes, int addDays) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DAY_OF_MONTH, addDays + minutes / (24 * 60));
        c.set(Calendar.HOUR_OF_DAY, minutes % (24 * 60) / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TurnOffConfig)) return false;
        TurnOffConfig that = (TurnOffConfig) o;
        return sleepDisplay == that.sleepDisplay && windows.equals(that.windows) && timezone.equals(that.timezone);
    }

    @Override
    public int hashCode() {
        return ((sleepDisplay ? 1 : 0) * 31 + windows.hashCode()) * 31 + timezone.hashCode();
    }

    @Override
    public String toString() {
        return "TurnOff(sleepDisplay=" + sleepDisplay + ", windows=" + windows + ", timezone=" + timezone + ")";
    }

    /** One weekly off window. */
    public static final class Window {
        /** Bit d set (1..7) for each day the window starts on; 0 means every day. */
        public final int dayMask;
        public final int fromMinutes;
        public final int toMinutes;

        public Window(int dayMask, int fromMinutes, int toMinutes) {
            this.dayMask = dayMask;
            this.fromMinutes = fromMinutes;
            this.toMinutes = toMinutes;
        }

        static Window fromJson(JSONObject json) throws JSONException {
            int mask = 0;
            JSONArray days = json.optJSONArray("days");
            if (days != null) {
                for (int i = 0; i < days.length(); i++) {
                    int d = days.getInt(i);
                    if (d < 1 || d > 7) {
                        throw new JSONException("turnOff: bad day " + d);
                    }
                    mask |= 1 << d;
                }
            }
            return new Window(mask, minutes(json.getString("from")), minutes(json.getString("to")));
        }

        /** "HH:mm" (00:00 … 24:00) as minutes after midnight. */
        static int minutes(String text) throws JSONException {
            int colon = text.indexOf(':');
            try {
                int h = Integer.parseInt(text.substring(0, colon < 0 ? text.length() : colon).trim());
                int m = colon < 0 ? 0 : Integer.parseInt(text.substring(colon + 1).trim());
                if (h >= 0 && m >= 0 && m < 60 && h * 60 + m <= 24 * 60) {
                    return h * 60 + m;
                }
            } catch (NumberFormatException ignored) {
                // reported below
            }
            throw new JSONException("turnOff: bad time " + text);
        }

        boolean appliesTo(int isoDay) {
            return dayMask == 0 || (dayMask & (1 << isoDay)) != 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Window)) return false;
            Window that = (Window) o;
            return dayMask == that.dayMask && fromMinutes == that.fromMinutes && toMinutes == that.toMinutes;
        }

        @Override
        public int hashCode() {
            return (dayMask * 31 + fromMinutes) * 31 + toMinutes;
        }

        @Override
        public String toString() {
            return "Window(days=" + Integer.toBinaryString(dayMask) + ", from=" + fromMinutes + ", to=" + toMinutes + ")";
        }
    }
}
