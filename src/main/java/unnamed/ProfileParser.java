package unnamed;

import android.media.MediaCodecInfo;

public final class ProfileParser {

    private ProfileParser() {
    }

    /**
     * Reads the text CodecUtils writes ("AVCProfileHigh-AVCLevel31", "AACObjectLC") back into a
     * profile and level. "Default", null and unknown names give null.
     */
    public static MediaCodecInfo.CodecProfileLevel toProfileLevel(String text) {
        if (text == null) {
            return null;
        }
        String[] names = text.split("-");
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        try {
            profileLevel.profile = MediaCodecInfo.CodecProfileLevel.class.getField(names[0]).getInt(null);
            if (names.length > 1) {
                profileLevel.level = MediaCodecInfo.CodecProfileLevel.class.getField(names[1]).getInt(null);
            }
        } catch (Exception e) {
            return null;
        }
        return profileLevel;
    }
}
