/*
 * Declares an empty interface with no methods; MediaScanner holds one static field of this type.
 */
package com.drasavik.flashshare.media;

public interface ScanResultMarker {
}
