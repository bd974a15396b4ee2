// Stand-in for libVLC's IMedia: a media's track list (filled by the Media stand-in from its input).
package org.videolan.libvlc.interfaces;

public interface IMedia {
    int getTrackCount();

    Track getTrack(int index);

    void release();

    class Track {
        public static class Type {
            public static final int Unknown = -1, Audio = 0, Video = 1, Text = 2;
        }

        public final int type;
        public int id, profile, level, bitrate;
        public String codec, originalCodec, language, description;

        public Track(int type) {
            this.type = type;
        }
    }

    class VideoTrack extends Track {
        public int width, height, sarNum, sarDen, frameRateNum, frameRateDen, projection, orientation;

        public VideoTrack() {
            super(Type.Video);
        }
    }

    class AudioTrack extends Track {
        public int channels, rate;

        public AudioTrack() {
            super(Type.Audio);
        }
    }

    class SubtitleTrack extends Track {
        public String encoding;

        public SubtitleTrack() {
            super(Type.Text);
        }
    }

    class Slave {
        public static class Type {
            /**
             * Audio is missing here; libVLC's Slave.Type also defines it.
             */
            public static final int Subtitle = 0;
        }
    }
}
