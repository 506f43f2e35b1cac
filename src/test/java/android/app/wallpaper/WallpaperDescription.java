/*
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its signatures, so
 * WallpaperManager cannot load on the SDK 35 runtime without it (robolectric issue 11520).
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
