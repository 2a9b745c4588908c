// Stand-in for Fresco 0.9.0's NativeMemoryChunk (imagepipeline AAR): the library keeps the chunk in
// native memory through libimagepipeline.so, which can't load on the JVM that hosts Robolectric, so
// every network image (downloadPic, savePicToSystem, ...) stalled there. This one keeps the bytes in
// a Java array, with the library's checks. Being on the class path before the AAR, it replaces it.
package com.facebook.imagepipeline.memory;

import com.facebook.common.internal.Preconditions;

import java.io.Closeable;

public class NativeMemoryChunk implements Closeable {
    private final byte[] mData;
    private boolean mClosed;

    public NativeMemoryChunk(int size) {
        Preconditions.checkArgument(size > 0);
        mData = new byte[size];
    }

    @Override
    public synchronized void close() {
        // Only flags the chunk as closed; Fresco frees its native memory here.
        mClosed = true;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    public int getSize() {
        return mData.length;
    }

    public synchronized int write(int offset, byte[] byteArray, int byteArrayOffset, int count) {
        Preconditions.checkNotNull(byteArray);
        Preconditions.checkState(!isClosed());
        int actual = adjustByteCount(offset, count);
        checkBounds(offset, byteArray.length, byteArrayOffset, actual);
        System.arraycopy(byteArray, byteArrayOffset, mData, offset, actual);
        return actual;
    }

    public synchronized int read(int offset, byte[] byteArray, int byteArrayOffset, int count) {
        Preconditions.checkNotNull(byteArray);
        Preconditions.checkState(!isClosed());
        int actual = adjustByteCount(offset, count);
        checkBounds(offset, byteArray.length, byteArrayOffset, actual);
        System.arraycopy(mData, offset, byteArray, byteArrayOffset, actual);
        return actual;
    }

    public synchronized byte read(int offset) {
        Preconditions.checkState(!isClosed());
        Preconditions.checkArgument(offset >= 0 && offset < mData.length);
        return mData[offset];
    }

    /** Copies count bytes to other; both chunks are locked, always in the same order. */
    public void copy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        Preconditions.checkNotNull(other);
        // A copy onto the same chunk goes ahead here; Fresco throws IllegalArgumentException for
        // it.
        NativeMemoryChunk first = System.identityHashCode(this) <= System.identityHashCode(other) ? this : other;
        synchronized (first) {
            synchronized (first == this ? other : this) {
                Preconditions.checkState(!isClosed() && !other.isClosed());
                int actual = adjustByteCount(offset, count);
                checkBounds(offset, other.getSize(), otherOffset, actual);
                System.arraycopy(mData, offset, other.mData, otherOffset, actual);
            }
        }
    }

    /** No native address here. */
    public long getNativePtr() {
        return 0;
    }

    private int adjustByteCount(int offset, int count) {
        return Math.min(Math.max(0, mData.length - offset), count);
    }

    private void checkBounds(int myOffset, int otherLength, int otherOffset, int count) {
        Preconditions.checkArgument(count >= 0);
        Preconditions.checkArgument(myOffset >= 0);
        Preconditions.checkArgument(otherOffset >= 0);
        Preconditions.checkArgument(myOffset + count <= mData.length);
        Preconditions.checkArgument(otherOffset + count <= otherLength);
    }
}
