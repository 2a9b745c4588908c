/*
 * Stand-in for com.skyhi.audio.LameUtil, an app-specific JNI wrapper around the LAME mp3 encoder
 * (not served by any registry; see LIBS.md §12). There is no native encoder here: raw2mp3 copies
 * the raw PCM input unchanged to the output file, so AudioRecorder.converToMp3 runs and the
 * ".mp3" file holds the recorded PCM samples.
 */
package com.skyhi.audio;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class LameUtil {
    public LameUtil(int channels, int sampleRate, int bitrate) {
    }

    public void raw2mp3(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest);
    }
}
