// Stand-in for libVLC's MediaPlayer: plays, pauses, stops, seeks and selects the tracks of a Media
// stand-in by state alone and reports each change to its EventListener on the caller's thread; it decodes nothing.
package org.videolan.libvlc;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 0x104, Paused = 0x105, Stopped = 0x106, EndReached = 0x109,
                EncounteredError = 0x10a, TimeChanged = 0x10b, Vout = 0x112, ESAdded = 0x114, ESSelected = 0x116;
        public final int type;
        public boolean seekable = true, pausable = true;
        public float buffering = 100f, positionChanged;
        public long lengthChanged, timeChanged;
        public int voutCount, esChangedID = -1, esChangedType = -1;

        Event(int type) {
            this.type = type;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private Media media;
    private EventListener listener;
    private boolean playing, attached;
    /**
     * Moves only through setTime and stop; libVLC's time advances as playback runs.
     */
    private long time;
    private final int[] selected = {-1, -1, -1};
    /**
     * Only the attached flag is kept; libVLC's vout hands the surface to its native video output.
     */
    private final IVLCVout vout = new IVLCVout() {
        public void setVideoSurface(Surface surface, SurfaceHolder holder) {}
        public void setVideoView(SurfaceView view) {}
        public void addCallback(Callback callback) {}
        public void attachViews() { attached = true; }
        public void detachViews() { attached = false; }
        public boolean areViewsAttached() { return attached; }
    };

    /**
     * Creates no native player; vlc is ignored.
     */
    public MediaPlayer(LibVLC vlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void fire(Event event) {
        if (listener != null) listener.onEvent(event);
    }

    /** The first track of each type starts selected. */
    public void setMedia(Media media) {
        this.media = media;
        time = 0;
        for (int type = 0; type < 3; type++) {
            selected[type] = -1;
            for (IMedia.Track t : media.tracks) if (t.type == type && selected[type] < 0) selected[type] = t.id;
        }
    }

    public IMedia getMedia() {
        return media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /**
     * Does nothing; libVLC updates the video output's size and layout here.
     */
    public void updateVideoSurfaces() {
    }

    /** An unreadable input reports EncounteredError; a video track adds a Vout event. */
    public void play() {
        if (media == null || playing) return;
        if (!media.readable) {
            fire(new Event(Event.EncounteredError));
            return;
        }
        playing = true;
        fire(new Event(Event.Playing));
        if (selected[IMedia.Track.Type.Video] >= 0) {
            Event e = new Event(Event.Vout);
            e.voutCount = 1;
            fire(e);
        }
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        fire(new Event(Event.Paused));
    }

    public void stop() {
        playing = false;
        time = 0;
        fire(new Event(Event.Stopped));
    }

    public void release() {
        stop();
        listener = null;
        media = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getLength() {
        return media == null ? 0 : media.length;
    }

    public long getTime() {
        return time;
    }

    /** Seeking to or past a known length ends playback (EndReached). */
    public void setTime(long time) {
        this.time = time;
        Event e = new Event(Event.TimeChanged);
        e.timeChanged = time;
        fire(e);
        if (getLength() > 0 && time >= getLength()) {
            playing = false;
            fire(new Event(Event.EndReached));
        }
    }

    /** As libVLC lists them: a "Disable" entry (-1) first, then one per track of the type. */
    private TrackDescription[] descriptions(int type) {
        List<TrackDescription> list = new ArrayList<>();
        list.add(new TrackDescription(-1, "Disable"));
        if (media != null) for (IMedia.Track t : media.tracks) {
            if (t.type != type) continue;
            String name = t.description != null ? t.description : t.language != null ? t.language : "Track " + (list.size());
            list.add(new TrackDescription(t.id, name));
        }
        return list.toArray(new TrackDescription[0]);
    }

    private boolean select(int type, int id) {
        for (TrackDescription d : descriptions(type)) {
            if (d.id == id) {
                selected[type] = id;
                Event e = new Event(Event.ESSelected);
                e.esChangedID = id;
                e.esChangedType = type;
                fire(e);
                return true;
            }
        }
        return false;
    }

    public TrackDescription[] getVideoTracks() { return descriptions(IMedia.Track.Type.Video); }
    public TrackDescription[] getAudioTracks() { return descriptions(IMedia.Track.Type.Audio); }
    public TrackDescription[] getSpuTracks() { return descriptions(IMedia.Track.Type.Text); }
    public int getVideoTrack() { return selected[IMedia.Track.Type.Video]; }
    public int getAudioTrack() { return selected[IMedia.Track.Type.Audio]; }
    public int getSpuTrack() { return selected[IMedia.Track.Type.Text]; }
    public boolean setVideoTrack(int id) { return select(IMedia.Track.Type.Video, id); }
    public boolean setAudioTrack(int id) { return select(IMedia.Track.Type.Audio, id); }
    public boolean setSpuTrack(int id) { return select(IMedia.Track.Type.Text, id); }

    /** A slave (the app adds subtitles only, selected) becomes a selected subtitle track named after the Uri's last path segment. */
    public void addSlave(int type, Uri uri, boolean select) {
        // Ignores type and select, where libVLC adds audio slaves too and selects one only when
        // asked.
        if (media == null) return;
        IMedia.SubtitleTrack t = new IMedia.SubtitleTrack();
        t.description = uri.getLastPathSegment();
        media.add(t);
        selected[IMedia.Track.Type.Text] = t.id;
        Event e = new Event(Event.ESAdded);
        e.esChangedID = t.id;
        e.esChangedType = t.type;
        fire(e);
    }
}
