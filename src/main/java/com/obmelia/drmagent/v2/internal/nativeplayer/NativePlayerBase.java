package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;

import java.util.List;

/**
 * Base of the helpers that let a separate player play a content through the agent's proxy.
 */
public abstract class NativePlayerBase {

    /**
     * @param levels the quality levels to offer; empty offers all
     * @return whether the variant has the bitrate of none of the levels
     */
    public static boolean isQualityLevelExcluded(List<DRMContent.VideoQualityLevel> levels, MediaPlaylist variant) {
        if (levels == null || levels.isEmpty()) {
            return false;
        }
        for (DRMContent.VideoQualityLevel level : levels) {
            if (level.getBitrate() == variant.getBitrate()) {
                return false;
            }
        }
        return true;
    }
}
