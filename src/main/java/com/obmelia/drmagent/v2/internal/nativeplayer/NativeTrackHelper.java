/*
 * Builds the track list a player shows and maps a list index back to the content's audio or
 * subtitle track. The list layout drives the index arithmetic. A video entry comes first unless
 * isAudioOnly holds, so audioTrackAt and subtitleTrackAt subtract that one slot, and for subtitles
 * the audio count too.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The track list a player shows for a content: one video track unless the content is audio only,
 * then the content's audio tracks, then its subtitle tracks.
 */
public final class NativeTrackHelper {

    private static final int VIDEO = 1, AUDIO = 2, SUBTITLE = 3;

    /**
     * Matched with lookingAt, so only the start of each codec must match: 'mp4a.40.2' counts as
     * audio and 'avc1.64001f' does not.
     */
    private static final Pattern AUDIO_CODEC = Pattern.compile("mp4a|ac-3|ec-3|mp3");

    private NativeTrackHelper() {
    }

    public static List<MediaPlayer.TrackInfo> createTrackInfos(DRMContentImpl content) {
        List<MediaPlayer.TrackInfo> infos = new ArrayList<MediaPlayer.TrackInfo>();
        if (!isAudioOnly(content)) {
            infos.add(new MediaPlayer.TrackInfo(VIDEO));
        }
        for (int i = 0; i < content.getAudioTracks().size(); i++) {
            infos.add(new MediaPlayer.TrackInfo(AUDIO));
        }
        for (int i = 0; i < content.getSubtitleTracks().size(); i++) {
            infos.add(new MediaPlayer.TrackInfo(SUBTITLE));
        }
        return infos;
    }

    /**
     * @return whether the content has no video: each variant of its master playlist names its
     *         codecs, and only audio ones
     */
    public static boolean isAudioOnly(DRMContentImpl content) {
        MediaPlaylist root = content.getMediaPlaylist();
        // A root that is itself a variant, or a master playlist with no variants, is not treated
        // as audio only.
        if (root == null || root.variant || root.getVariants().isEmpty()) {
            return false;
        }
        for (MediaPlaylist variant : root.getVariants()) {
            MediaPlaylist.Attribute codecs = variant.getAttributes().get("CODECS");
            if (codecs == null) {
                return false;
            }
            for (String codec : codecs.value.split(",")) {
                if (!AUDIO_CODEC.matcher(codec.trim()).lookingAt()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param trackIndex an index in the track list
     */
    public static DRMContent.AudioTrack audioTrackAt(int trackIndex, DRMContentImpl content) {
        // With video and two audio tracks the list is [video, audio, audio, ...], so index 2 maps
        // to audio track 1. isAudioOnly is computed again on every call.
        return content.getAudioTracks().get(trackIndex - (isAudioOnly(content) ? 0 : 1));
    }

    /**
     * @param trackIndex an index in the track list
     */
    public static DRMContent.SubtitleTrack subtitleTrackAt(int trackIndex, DRMContentImpl content) {
        // With video and two audio tracks, subtitle index 3 gives 3 - 1 - 2 = 0, the first
        // subtitle track.
        return content.getSubtitleTracks().get(
                trackIndex - (isAudioOnly(content) ? 0 : 1) - content.getAudioTracks().size());
    }

    /**
     * @return the index of the very track in the list, or -1
     */
    public static <T> int findTrackIndex(List<T> tracks, T track) {
        for (int i = 0; i < tracks.size(); i++) {
            // Compares by identity, so an equal but separate object is not found.
            if (tracks.get(i) == track) {
                return i;
            }
        }
        return -1;
    }
}
