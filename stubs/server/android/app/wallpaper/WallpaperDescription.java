/*
 * Stand-in for an Android 16 class, for the Robolectric host only (tests and AppHost): Robolectric
 * 4.18.1's ShadowWallpaperManager names it in its signatures, so WallpaperManager cannot load on
 * the SDK 35 runtime without it (robolectric issue 11520).
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
