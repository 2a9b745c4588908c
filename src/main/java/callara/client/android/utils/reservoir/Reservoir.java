/*
 * Stores JSON copies of objects on disk, one file per key, and after each write trims the folder
 * back under its limit. Reads refresh a file's timestamp, which the trim uses as its age. Every
 * public method locks the instance, so put, get and delete never interleave.
 */
package callara.client.android.utils.reservoir;

import callara.client.android.utils.GsonUtils;
import callara.client.android.utils.java.MD5;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 磁盘缓存：每个 key 的对象以 JSON 存成目录下的一个文件（文件名为 key 的 MD5）。
 * 目录总大小超过 maxSize 字节时，先删最久没有读写过的文件。
 */
public class Reservoir {
    private final File mDir;
    private final long mMaxSize;

    public Reservoir(File dir, int maxSize) {
        mDir = dir;
        mMaxSize = maxSize;
    }

    public synchronized <T> void put(String key, T object) throws IOException {
        // Creates the folder on first use, so the constructor never touches the disk.
        mDir.mkdirs();
        FileUtils.writeStringToFile(getFile(key), GsonUtils.getInstance().getGson().toJson(object), "UTF-8");
        // Trimming runs after the write, so the new file counts toward the size; as the newest
        // file it is deleted last.
        trimToSize();
    }

    /**
     * key 不存在时抛 FileNotFoundException
     */
    public synchronized <T> T get(String key, Class<T> clazz) throws IOException {
        return GsonUtils.getInstance().getGson().fromJson(read(key), clazz);
    }

    public synchronized <T> T get(String key, Type type) throws IOException {
        return GsonUtils.getInstance().getGson().fromJson(read(key), type);
    }

    public synchronized void delete(String key) {
        getFile(key).delete();
    }

    private String read(String key) throws IOException {
        File file = getFile(key);
        String json = FileUtils.readFileToString(file, "UTF-8");
        // Marks the entry as used, so trimToSize evicts it after entries that have not been read
        // since.
        file.setLastModified(System.currentTimeMillis());
        return json;
    }

    private File getFile(String key) {
        // Hashing gives every key a fixed 32-character file name with no path characters.
        return new File(mDir, MD5.md5(key));
    }

    private void trimToSize() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= mMaxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long diff = lhs.lastModified() - rhs.lastModified();
                // Comparing signs, not casting the long difference to int, avoids overflow; the
                // oldest file sorts first.
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        // Example: limit 100 with files of 60 (oldest), 50 and 30 bytes totals 140; deleting the
        // 60 leaves 80, so the loop stops.
        for (int i = 0; i < files.length && size > mMaxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
