// Stand-in for Fresco 0.9.0's NativeMemoryChunk (its JNI library memchunk ships with no registry's
// build of the AAR): the chunk's bytes live in a Java array instead of native memory, so encoded
// images (network fetches, downloads) can pass through the image pipeline. Same checks and results
// as the native class; the "pointer" is only an identity that orders locks in copy().
package com.facebook.imagepipeline.memory;

import com.facebook.common.internal.Preconditions;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicLong;

public class NativeMemoryChunk implements Closeable {
    private static final AtomicLong sNextPtr = new AtomicLong(1);

    private final long mNativePtr;
    private final int mSize;
    private final byte[] mData;
    private boolean mClosed;

    public NativeMemoryChunk(int size) {
        Preconditions.checkArgument(size > 0);
        mSize = size;
        mData = new byte[size];
        mNativePtr = sNextPtr.getAndIncrement();
        mClosed = false;
    }

    public NativeMemoryChunk() {
        mSize = 0;
        mData = new byte[0];
        mNativePtr = 0;
        mClosed = true;
    }

    @Override
    public synchronized void close() {
        mClosed = true;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    public int getSize() {
        return mSize;
    }

    public synchronized int write(int nativeMemoryOffset, byte[] byteArray, int byteArrayOffset, int count) {
        Preconditions.checkNotNull(byteArray);
        Preconditions.checkState(!isClosed());
        int actualCount = adjustByteCount(nativeMemoryOffset, count);
        checkBounds(nativeMemoryOffset, byteArray.length, byteArrayOffset, actualCount);
        System.arraycopy(byteArray, byteArrayOffset, mData, nativeMemoryOffset, actualCount);
        return actualCount;
    }

    public synchronized int read(int nativeMemoryOffset, byte[] byteArray, int byteArrayOffset, int count) {
        Preconditions.checkNotNull(byteArray);
        Preconditions.checkState(!isClosed());
        int actualCount = adjustByteCount(nativeMemoryOffset, count);
        checkBounds(nativeMemoryOffset, byteArray.length, byteArrayOffset, actualCount);
        System.arraycopy(mData, nativeMemoryOffset, byteArray, byteArrayOffset, actualCount);
        return actualCount;
    }

    public synchronized byte read(int offset) {
        Preconditions.checkState(!isClosed());
        Preconditions.checkArgument(offset >= 0);
        Preconditions.checkArgument(offset < mSize);
        return mData[offset];
    }

    /** Copies count bytes from offset of this chunk to otherOffset of other, locking the lower pointer first. */
    public void copy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        Preconditions.checkNotNull(other);
        Preconditions.checkArgument(other.mNativePtr != mNativePtr);
        if (other.mNativePtr < mNativePtr) {
            synchronized (other) {
                synchronized (this) {
                    doCopy(offset, other, otherOffset, count);
                }
            }
        } else {
            synchronized (this) {
                synchronized (other) {
                    doCopy(offset, other, otherOffset, count);
                }
            }
        }
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    private void doCopy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        Preconditions.checkState(!isClosed());
        Preconditions.checkState(!other.isClosed());
        int actualCount = adjustByteCount(offset, count);
        checkBounds(offset, other.getSize(), otherOffset, actualCount);
        System.arraycopy(mData, offset, other.mData, otherOffset, actualCount);
    }

    private int adjustByteCount(int offset, int count) {
        return Math.min(Math.max(0, mSize - offset), count);
    }

    private void checkBounds(int myOffset, int otherLength, int otherOffset, int count) {
        Preconditions.checkArgument(count >= 0);
        Preconditions.checkArgument(myOffset >= 0);
        Preconditions.checkArgument(otherOffset >= 0);
        Preconditions.checkArgument(myOffset + count <= mSize);
        Preconditions.checkArgument(otherOffset + count <= otherLength);
    }
}
