// Stand-in for mpv's MPVLib: one core of named properties; "loadfile" reads the text at the url and takes
// its track-list from HLS lines (EXT-X-STREAM-INF: video, EXT-X-MEDIA: audio and sub) and its duration
// from #EXTINF; pause, stop, seek and sub-add change the properties and tell the observers; it decodes nothing.
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.HlsPlaylist;

public class MPVLib {
    public interface EventObserver {
        /**
         * Only the property name is passed; mpv-android's observer also has eventProperty
         * overloads that carry the new value.
         */
        void eventProperty(String property);

        void event(int eventId);
    }

    public static final int MPV_EVENT_START_FILE = 6, MPV_EVENT_END_FILE = 7, MPV_EVENT_FILE_LOADED = 8,
            MPV_EVENT_PLAYBACK_RESTART = 21, MPV_EVENT_PROPERTY_CHANGE = 22;
    private static Map<String, Object> props;
    private static final List<EventObserver> observers = new ArrayList<>();

    public static synchronized void create(Context context) {
        props = new HashMap<>();
        observers.clear();
        props.put("core-idle", true);
        props.put("pause", false);
        props.put("volume", 100);
        props.put("volume-max", 130);
        props.put("track-list/count", 0);
    }

    public static synchronized void init() {
    }

    public static synchronized void destroy() {
        props = null;
        observers.clear();
    }

    /**
     * Ignores the surface; mpv-android hands it to mpv as the video output.
     */
    public static void attachSurface(Surface surface) {
    }

    public static void detachSurface() {
    }

    public static synchronized void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    /**
     * Registers nothing, so every property set here reaches every observer; mpv reports only the
     * properties observed this way.
     */
    public static void observeProperty(String property, int format) {
    }

    /**
     * Calls the observers on the caller's thread before the setter or command returns; mpv-android
     * delivers events from its own event thread.
     */
    private static void fire(String property, int eventId) {
        List<EventObserver> list;
        synchronized (MPVLib.class) {
            list = new ArrayList<>(observers);
        }
        for (EventObserver o : list) {
            if (property != null) o.eventProperty(property);
            else o.event(eventId);
        }
    }

    private static Object get(String name) {
        synchronized (MPVLib.class) {
            return props == null ? null : props.get(name);
        }
    }

    /** Sets a property and tells the observers; aid, sid and vid also move the track-list's selected flags. */
    private static void set(String name, Object value) {
        String type = name.equals("aid") ? "audio" : name.equals("sid") ? "sub" : name.equals("vid") ? "video" : null;
        synchronized (MPVLib.class) {
            if (props == null) return;
            props.put(name, value);
            if (name.equals("pause")) props.put("core-idle", (Boolean) value || props.get("path") == null);
            for (int i = 0; type != null && i < (Integer) props.get("track-list/count"); i++) {
                if (type.equals(props.get("track-list/" + i + "/type"))) props.put("track-list/" + i + "/selected", value.equals(props.get("track-list/" + i + "/id")));
            }
        }
        fire(name, MPV_EVENT_PROPERTY_CHANGE);
        if (type != null) fire("track-list", MPV_EVENT_PROPERTY_CHANGE);
    }

    public static void setOptionString(String name, String value) {
        set(name, value);
    }

    public static void setPropertyString(String name, String value) {
        set(name, "yes".equals(value) || "no".equals(value) ? (Object) "yes".equals(value) : value);
    }

    public static void setPropertyInt(String name, Integer value) {
        set(name, value);
    }

    public static void setPropertyBoolean(String name, Boolean value) {
        set(name, value);
    }

    public static String getPropertyString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? ((Boolean) v ? "yes" : "no") : v.toString();
    }

    public static Integer getPropertyInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    public static Double getPropertyDouble(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public static Boolean getPropertyBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public static void command(String[] cmd) {
        switch (cmd[0]) {
            case "loadfile":
                loadfile(cmd[1]);
                break;
            case "stop":
                synchronized (MPVLib.class) {
                    if (props == null) return;
                    props.remove("path");
                    props.put("core-idle", true);
                    props.put("track-list/count", 0);
                }
                fire(null, MPV_EVENT_END_FILE);
                break;
            case "seek":
                set("time-pos", Double.parseDouble(cmd[1]));
                fire(null, MPV_EVENT_PLAYBACK_RESTART);
                break;
            case "sub-add":
                synchronized (MPVLib.class) {
                    if (props == null) return;
                    int n = (Integer) props.get("track-list/count");
                    int subs = 1;
                    for (int i = 0; i < n; i++) if ("sub".equals(props.get("track-list/" + i + "/type"))) subs++;
                    track(n, "sub", subs);
                    props.put("track-list/" + n + "/external", true);
                    props.put("track-list/" + n + "/external-filename", cmd[1]);
                    // Other sub tracks keep their selected flag and sid is left unchanged. mpv's
                    // sub-add, with its default select flag, makes the new track the selected
                    // subtitle.
                    props.put("track-list/" + n + "/selected", true);
                    props.put("track-list/count", n + 1);
                }
                fire("track-list", MPV_EVENT_PROPERTY_CHANGE);
                break;
        }
    }

    private static void track(int n, String type, int id) {
        props.put("track-list/" + n + "/type", type);
        props.put("track-list/" + n + "/id", id);
    }

    /** An unreadable url ends the file at once. */
    private static void loadfile(String url) {
        String text;
        try {
            text = HlsPlaylist.read(url);
        } catch (Exception e) {
            fire(null, MPV_EVENT_END_FILE);
            return;
        }
        synchronized (MPVLib.class) {
            if (props == null) return;
            int n = 0;
            double duration = 0;
            Map<String, Integer> ids = new HashMap<>();
            for (String line : text.split("\\r?\\n")) {
                Map<String, String> a = HlsPlaylist.attributes(line);
                String type = line.startsWith("#EXT-X-STREAM-INF:") ? "video"
                        : line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(a.get("TYPE")) ? "audio"
                        : line.startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(a.get("TYPE")) ? "sub" : null;
                if (line.startsWith("#EXTINF:")) duration += Double.parseDouble(line.substring(8).split(",")[0].trim());
                if (type == null) continue;
                int id = ids.merge(type, 1, Integer::sum);
                String p = "track-list/" + n + "/";
                track(n, type, id);
                props.put(p + "selected", id == 1 && !type.equals("sub"));
                if (a.get("NAME") != null) props.put(p + "title", a.get("NAME"));
                if (a.get("LANGUAGE") != null) props.put(p + "lang", a.get("LANGUAGE"));
                if (a.get("CODECS") != null) props.put(p + "codec", a.get("CODECS"));
                if (a.get("BANDWIDTH") != null) props.put(p + "demux-bitrate", Integer.parseInt(a.get("BANDWIDTH")));
                if (a.get("FRAME-RATE") != null) props.put(p + "demux-fps", Double.parseDouble(a.get("FRAME-RATE")));
                if (a.get("RESOLUTION") != null && id == 1) {
                    String[] size = a.get("RESOLUTION").split("x");
                    props.put("width", Integer.parseInt(size[0]));
                    props.put("height", Integer.parseInt(size[1]));
                }
                n++;
            }
            props.put("track-list/count", n);
            props.put("path", url);
            props.put("duration", duration);
            props.put("time-pos", 0.0);
            props.put("core-idle", (Boolean) props.get("pause"));
        }
        fire(null, MPV_EVENT_START_FILE);
        fire(null, MPV_EVENT_FILE_LOADED);
        fire("track-list", MPV_EVENT_PROPERTY_CHANGE);
    }
}
