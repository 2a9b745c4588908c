/*
 * Caches a downloaded stream as a file in a directory and finds it again later, in both cases
 * naming the file by the MD5 hash of its URL. Because both methods derive the same name, a URL
 * saved once is found by the lookup, and saving it again overwrites the earlier file.
 */
package callara.client.android.audio;

import android.net.Uri;

import callara.client.android.utils.ClientException;
import callara.client.android.utils.java.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AudioUtil {

    private AudioUtil() {

    }

    /**
     * Throws ClientException if the file cannot be opened or the copy fails.
     */
    public static Uri saveToDiskCache(File tmpDir, String url, InputStream is) throws ClientException {
        String key = MD5.md5(url);
        File file = new File(tmpDir, key);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            // The caller's stream is not closed here. After a failed copy, the partial file is
            // removed so getToDiskCache will not return it.
            IOUtils.copy(is, output);
            return Uri.fromFile(file);
        } catch (FileNotFoundException e) {
            throw new ClientException(e);
        } catch (IOException e) {
            // Closed before deleting the partial file; the second close in finally is absorbed by
            // closeQuietly.
            IOUtils.closeQuietly(output);
            file.delete();
            throw new ClientException(e);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Returns null when no file exists; existence is the only check, so the content is not
     * validated.
     */
    public static Uri getToDiskCache(File tmpDir, String url) {
        String key = MD5.md5(url);
        File file = new File(tmpDir, key);
        if(file.exists()) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }
}
