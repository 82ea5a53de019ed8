// Stand-in for ExoPlayer 2.9's obfuscated Util class m.ah: the user agent string and the content type
// of a media file name (0 DASH, 1 SmoothStreaming, 2 HLS, 3 other).
package com.google.android.exoplayer2.m;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public final class ah {

    public static String a(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // Lacks the library version that Util.getUserAgent appends.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Only .ism or .isml endings count as SmoothStreaming here, while Util.inferContentType also
     * accepts a trailing /manifest.
     */
    public static int k(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")) {
            return 1;
        } else if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }
}
