// Stand-in for ExoPlayer 2's MediaItem (not served here): the address of what to play.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(String uri) { return new MediaItem(Uri.parse(uri)); }

    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri); }

    @Override
    public boolean equals(Object o) { return o instanceof MediaItem && uri.equals(((MediaItem) o).uri); }

    @Override
    public int hashCode() { return uri.hashCode(); }
}
