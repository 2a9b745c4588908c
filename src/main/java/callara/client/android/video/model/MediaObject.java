/*
 * Keeps one recording as an ordered list of segment files in a single output directory, plus the
 * paths of the merged mp4 and its jpg cover, both named after the key. buildMediaPart appends
 * numbered segments, while removePart and delete drop them. Durations in milliseconds are summed
 * over the parts, and a part still recording is counted up to the current time.
 */
package callara.client.android.video.model;

import java.io.File;
import java.util.LinkedList;

/**
 * 一段录制的视频：由若干分段（MediaPart）组成，时长以毫秒计，合成后的视频与封面放在输出目录下。
 */
public class MediaObject {

    private final String mKey;
    private final String mOutputDirectory;
    private final LinkedList<MediaPart> mMediaList = new LinkedList<MediaPart>();

    public MediaObject(String key, String outputDirectory) {
        mKey = key;
        mOutputDirectory = outputDirectory;
        // The directory is created up front so that segment files and the merged output can be
        // written into it; if it already exists, it is left as it is.
        new File(outputDirectory).mkdirs();
    }

    public String getOutputVideoPath() {
        return mOutputDirectory + File.separator + mKey + ".mp4";
    }

    public String getOutputVideoThumbPath() {
        return mOutputDirectory + File.separator + mKey + ".jpg";
    }

    public LinkedList<MediaPart> getMediaParts() {
        return mMediaList;
    }

    /**
     * 最后一个分段，没有分段时为 null
     */
    public MediaPart getCurrentPart() {
        return mMediaList.isEmpty() ? null : mMediaList.getLast();
    }

    /**
     * 所有分段的总时长（毫秒），正在录制的分段算到当前时刻
     */
    public int getDuration() {
        int duration = 0;
        for (MediaPart part : mMediaList) {
            duration += part.getDuration();
        }
        return duration;
    }

    /**
     * 新建一个分段接在末尾，文件名为序号
     */
    public MediaPart buildMediaPart() {
        MediaPart part = new MediaPart();
        // The new number is one past the last part's index, not the list size. So after parts 0,
        // 1, 2 with part 1 removed, the next part is 3 and never writes over 2.mp4.
        part.index = mMediaList.isEmpty() ? 0 : mMediaList.getLast().index + 1;
        part.mediaPath = mOutputDirectory + File.separator + part.index + ".mp4";
        part.startTime = System.currentTimeMillis();
        part.endTime = part.startTime;
        part.recording = true;
        mMediaList.add(part);
        return part;
    }

    public void removePart(MediaPart part, boolean deleteFile) {
        // MediaPart does not override equals, so removal goes by object identity.
        mMediaList.remove(part);
        if (deleteFile) {
            new File(part.mediaPath).delete();
        }
    }

    /**
     * 删除所有分段及输出目录
     */
    public void delete() {
        mMediaList.clear();
        File dir = new File(mOutputDirectory);
        // listFiles gives null when the directory is missing. The direct children are deleted
        // first because deleting a non-empty directory does not succeed.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    public static class MediaPart {
        public int index;
        public String mediaPath;
        public long startTime;
        public long endTime;
        public boolean recording;
        /** 标记为待删除（再点一次删除才真正删除） */
        public boolean remove;

        public int getDuration() {
            // While recording, the end is the current time, so the value grows on every call.
            return (int) ((recording ? System.currentTimeMillis() : endTime) - startTime);
        }
    }
}
