// Stand-in for AndroidVideoCache 1.x's FileCache (not served by any registry): a Cache kept in a
// file. An existing file is taken as complete; otherwise bytes go to "<file>.download", which is
// renamed to the file once complete.
package com.danikula.videocache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileCache implements Cache {
    private final File mCompleteFile;
    private File mFile;
    private RandomAccessFile mDataFile;

    public FileCache(File file) throws IOException {
        mCompleteFile = file;
        boolean completed = file.exists();
        mFile = completed ? file : new File(file.getPath() + ".download");
        if (mFile.getParentFile() != null) {
            mFile.getParentFile().mkdirs();
        }
        mDataFile = new RandomAccessFile(mFile, completed ? "r" : "rw");
    }

    @Override
    public synchronized long available() throws IOException {
        return mDataFile.length();
    }

    @Override
    public synchronized int read(byte[] buffer, long offset, int length) throws IOException {
        mDataFile.seek(offset);
        return mDataFile.read(buffer, 0, length);
    }

    @Override
    public synchronized void append(byte[] data, int length) throws IOException {
        mDataFile.seek(mDataFile.length());
        mDataFile.write(data, 0, length);
    }

    @Override
    public synchronized void complete() throws IOException {
        if (isCompleted()) {
            return;
        }
        mDataFile.close();
        if (!mFile.renameTo(mCompleteFile)) {
            throw new IOException("cannot rename " + mFile + " to " + mCompleteFile);
        }
        mFile = mCompleteFile;
        mDataFile = new RandomAccessFile(mFile, "r");
    }

    @Override
    public synchronized boolean isCompleted() {
        return mFile == mCompleteFile;
    }

    @Override
    public synchronized void close() throws IOException {
        mDataFile.close();
    }
}
