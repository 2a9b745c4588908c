// Stand-in for the AOSP Mms/Gallery2 ExifInterface (an AOSP-internal class no registry serves):
// reads the orientation tag of a JPEG through android.media.ExifInterface.
package com.android.mms.exif;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ExifInterface {
    public static final int TAG_ORIENTATION = 0x0112;

    private android.media.ExifInterface mExif;

    public void readExif(byte[] jpeg) throws IOException {
        mExif = new android.media.ExifInterface(new ByteArrayInputStream(jpeg));
    }

    /**
     * Null when no JPEG was read or the tag is absent (android.media gives 0, "undefined", then).
     * Only TAG_ORIENTATION is known here.
     */
    public Integer getTagIntValue(int tagId) {
        if (mExif == null || tagId != TAG_ORIENTATION) {
            return null;
        }
        int value = mExif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 0);
        return value == 0 ? null : value;
    }
}
