/* Stand-in for the native persistence engine: marks a class that loads a native library. */
package com.melmera.container.internal;

public interface NativeLibrary {
}
