/*
 * findEncodersByType scans the regular codec list for encoders that declare the MIME type,
 * ignoring case. requestEncodersByType runs that scan on an AsyncTask and hands the array to
 * Callback from onPostExecute, on the main thread. The describe methods turn profile, level and
 * colour format numbers into constant names by reflection, falling back to the number itself.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Looks up the device's encoders and names their profiles, levels and colour formats after the
 * platform's constants.
 */
public final class CodecUtils {

    public interface Callback {
        void onResult(MediaCodecInfo[] infos);
    }

    private CodecUtils() {
    }

    public static MediaCodecInfo[] findEncodersByType(String mimeType) {
        ArrayList<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        encoders.add(info);
                        // The break adds an encoder only once, even if it lists the type more than
                        // once.
                        break;
                    }
                }
            }
        }
        // With no match the result is an empty array, not null.
        return encoders.toArray(new MediaCodecInfo[0]);
    }

    /**
     * Runs the lookup off the main thread and answers on it.
     */
    public static void requestEncodersByType(final String mimeType, final Callback callback) {
        new AsyncTask<Void, Void, MediaCodecInfo[]>() {
            @Override
            protected MediaCodecInfo[] doInBackground(Void... params) {
                return findEncodersByType(mimeType);
            }

            @Override
            protected void onPostExecute(MediaCodecInfo[] infos) {
                callback.onResult(infos);
            }
        }.execute();
    }

    /**
     * E.g. "AVCProfileHigh-AVCLevel31"; ProfileParser.toProfileLevel reads it back.
     */
    public static String describeProfileLevel(MediaCodecInfo.CodecProfileLevel profileLevel) {
        // Matching is only by value against the AVC constants, so a profile of another codec whose
        // number equals an AVC constant gets the AVC name, and one with no such match comes back
        // as digits, such as "8-256".
        return constantName(MediaCodecInfo.CodecProfileLevel.class, "AVCProfile", profileLevel.profile)
                + "-" + constantName(MediaCodecInfo.CodecProfileLevel.class, "AVCLevel", profileLevel.level);
    }

    public static String describeColorFormat(int colorFormat) {
        return constantName(MediaCodecInfo.CodecCapabilities.class, "COLOR_", colorFormat);
    }

    public static String[] getAacProfiles() {
        // The entries are spelled like the AACObject constants, in a fixed order; a new array is
        // made on each call.
        return new String[]{"AACObjectMain", "AACObjectLC", "AACObjectSSR", "AACObjectLTP", "AACObjectHE",
                "AACObjectScalable", "AACObjectERLC", "AACObjectLD", "AACObjectHE_PS", "AACObjectELD"};
    }

    /**
     * The name of the static int constant of type with the given prefix and value, else the value.
     */
    private static String constantName(Class<?> type, String prefix, int value) {
        // getFields also returns inherited public fields, in no set order, so when two constants
        // share a value either name may be returned.
        for (Field field : type.getFields()) {
            try {
                if (field.getName().startsWith(prefix) && field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return String.valueOf(value);
    }
}
