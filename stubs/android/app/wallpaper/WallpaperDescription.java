// Stand-in, on the test classpath only: Robolectric 4.18.1's ShadowWallpaperManager names this
// SDK 36 class, which android-all for SDK 35 lacks; without it WallpaperManager fails to load.
package android.app.wallpaper;

/**
 * Empty here; the SDK class has members.
 */
public final class WallpaperDescription {}
