package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.Regex;

/** Media-file names, ISO-8601 times and item flattening for the heartbeat and the downloads. */
public final class ListUtils {
    private ListUtils() {
    }

    /**
     * Names of downloaded media files: DownloadManager stores each file under its sha256, so other
     * files in the media directory (current.json, .part leftovers) are not reported.
     */
    public static final Regex mediaFilePattern = new Regex("[0-9a-fA-F]{64}");

    private static final Pattern ISO_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?"
                    + "(?:([Zz])|([+-])(\\d{2}):?(\\d{2})?)?");

    /**
     * Epoch milliseconds of an ISO-8601 date-time such as "2025-01-01T08:00:00Z" or
     * "2025-01-01T10:00:00.5+02:00"; a time without an offset is read as UTC. Null when text
     * is null or not such a time.
     */
    public static Long parseTime(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = ISO_TIME.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        int hour = Integer.parseInt(m.group(4));
        int minute = Integer.parseInt(m.group(5));
        int second = m.group(6) != null ? Integer.parseInt(m.group(6)) : 0;
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        int millis = 0;
        if (m.group(7) != null) {
            String fraction = (m.group(7) + "00").substring(0, 3);
            millis = Integer.parseInt(fraction);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(m.group(1)), month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        long time;
        try {
            time = calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            // A day the month does not have, such as 2025-02-30.
            return null;
        }
        if (m.group(9) != null) {
            int offsetMinutes = Integer.parseInt(m.group(10)) * 60 + (m.group(11) != null ? Integer.parseInt(m.group(11)) : 0);
            time -= (m.group(9).equals("-") ? -1L : 1L) * offsetMinutes * 60_000L;
        }
        return time;
    }

    /** The instant as ISO-8601 UTC text with milliseconds, e.g. "2025-01-01T08:00:00.000Z". */
    public static String toIso(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /** Every item's flatten() in turn: zones are replaced by the items they hold, at any depth. */
    public static ArrayList<MediaItem2> flattenItems(List<MediaItem2> items) {
        ArrayList<MediaItem2> flat = new ArrayList<>();
        for (MediaItem2 item : items) {
            for (Object entry : item.flatten()) {
                flat.add((MediaItem2) entry);
            }
        }
        return flat;
    }
}
