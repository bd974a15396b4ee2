// Stand-in for libVLC's Media: reads the text at its Uri once and takes its tracks from HLS lines
// (EXT-X-STREAM-INF: video, EXT-X-MEDIA: audio and subtitles) and its length from #EXTINF; it decodes nothing.
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.videolan.libvlc.interfaces.IMedia;
import unnamed.HlsPlaylist;

public class Media implements IMedia {
    public interface EventListener {
        void onEvent(Object event);
    }

    final List<Track> tracks = new ArrayList<>();
    long length;
    boolean readable;

    /**
     * libVLC's Media opens nothing when built and lists tracks only after parsing; here the text
     * is read at once, and a failed read leaves readable false and no tracks.
     */
    public Media(LibVLC vlc, Uri uri) {
        String text;
        try {
            text = HlsPlaylist.read(uri.toString());
            readable = true;
        } catch (Exception e) {
            return;
        }
        for (String line : text.split("\\r?\\n")) {
            Map<String, String> a = HlsPlaylist.attributes(line);
            if (line.startsWith("#EXTINF:")) {
                length += (long) (Double.parseDouble(line.substring(8).split(",")[0].trim()) * 1000);
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                VideoTrack t = new VideoTrack();
                String[] size = a.getOrDefault("RESOLUTION", "0x0").split("x");
                t.width = Integer.parseInt(size[0]);
                t.height = Integer.parseInt(size[1]);
                t.bitrate = Integer.parseInt(a.getOrDefault("BANDWIDTH", "0"));
                t.frameRateNum = (int) (Double.parseDouble(a.getOrDefault("FRAME-RATE", "0")) * 1000);
                t.frameRateDen = 1000;
                t.codec = a.get("CODECS");
                add(t);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                String type = a.get("TYPE");
                Track t = "AUDIO".equals(type) ? new AudioTrack() : "SUBTITLES".equals(type) ? new SubtitleTrack() : null;
                if (t == null) continue;
                t.language = a.get("LANGUAGE");
                t.description = a.get("NAME");
                add(t);
            }
        }
    }

    void add(Track track) {
        track.id = tracks.size();
        tracks.add(track);
    }

    @Override
    public int getTrackCount() {
        return tracks.size();
    }

    @Override
    public Track getTrack(int index) {
        return tracks.get(index);
    }

    /** Tracks stay readable: the player keeps its own reference. */
    @Override
    public void release() {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /**
     * Options are dropped; libVLC's Media hands them to its input.
     */
    public void addOption(String option) {
    }

    public void setEventListener(EventListener listener) {
    }
}
