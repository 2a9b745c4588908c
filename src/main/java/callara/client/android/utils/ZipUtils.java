/*
 * Compresses and decompresses byte arrays with gzip entirely in memory, and extracts zip streams
 * into a directory.
 */
package callara.client.android.utils;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * gzip 压缩/解压和 zip 解包
 */
public class ZipUtils {

    private ZipUtils() {
    }

    public static byte[] gZip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        // close writes the gzip trailer, so it has to happen before bos is read.
        gzip.close();
        return bos.toByteArray();
    }

    public static byte[] unGZip(byte[] data) throws IOException {
        // Input without a gzip header makes this constructor throw IOException before any reading
        // starts.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return IOUtils.toByteArray(gzip);
        } finally {
            IOUtils.closeQuietly(gzip);
        }
    }

    /**
     * 把 zip 流解包到 outPath 目录下（保留 zip 内的目录结构）
     */
    public static void unZipFolder(InputStream input, String outPath) throws IOException {
        ZipInputStream zis = new ZipInputStream(input);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(outPath, entry.getName());
            // Canonical paths resolve "..". An entry such as "../x" therefore lands outside
            // basePath and is refused with IOException before anything is written.
            String basePath = new File(outPath).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator suffix stops a sibling such as "/out2" from passing as being inside
            // "/out".
            if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parent directories are created for each file, since entries can arrive without
                // separate directory entries.
                file.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(file);
                try {
                    // Copies only the current entry, because the zip stream reports end-of-stream
                    // at the end of each entry.
                    IOUtils.copy(zis, os);
                } finally {
                    IOUtils.closeQuietly(os);
                }
            }
        }
        // Closing the zip stream also closes the input stream passed in by the caller.
        zis.close();
    }
}
