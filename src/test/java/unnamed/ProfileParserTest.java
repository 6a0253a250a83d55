/*
 * Checks that a codec profile and level written out as text by CodecUtils parses back to the same
 * pair, that an AAC profile name maps to its constant, and that the text Default or an unknown
 * profile name parses to null.
 */
package unnamed;

import android.media.MediaCodecInfo.CodecProfileLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ProfileParserTest {
    @Test
    public void profileTextRoundTripsAndDefaultOrUnknownGiveNull() {
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel31;
        // The text is the profile constant's name and the level constant's name joined by a
        // hyphen.
        String text = CodecUtils.describeProfileLevel(high);
        assertEquals("AVCProfileHigh-AVCLevel31", text);
        assertEquals(high, ProfileParser.toProfileLevel(text));
        // The second entry of the AAC profile list parses to the AAC LC object type.
        assertEquals(CodecProfileLevel.AACObjectLC, ProfileParser.toProfileLevel(CodecUtils.getAacProfiles()[1]).profile);
        assertNull(ProfileParser.toProfileLevel("Default"));
        // A known level does not rescue an unknown profile name; the whole text gives null.
        assertNull(ProfileParser.toProfileLevel("AVCProfileUnknown-AVCLevel31"));
    }
}
