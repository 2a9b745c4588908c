// Stand-in for the framework's hidden com.android.internal.util.Predicate (present on old Android
// releases, gone from newer ones such as the API 35 jar Robolectric runs). Fresco 0.9.0's memory
// caches and ImagePipeline are compiled against it; without it Fresco.initialize fails with
// NoClassDefFoundError. On a device that still has the framework class, that one is loaded first.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
