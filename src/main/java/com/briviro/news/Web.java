package com.briviro.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

// Opens links in a Custom Tab, preferring the default browser or else a known installed one,
// and falls back to a plain VIEW intent.
final class Web {
    private Web() {}

    private static String browser(Context ctx) {
        try {
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")), PackageManager.MATCH_DEFAULT_ONLY);
            // Skips this app and the "android" system chooser, which answers when no default
            // browser is set.
            if (ri != null && ri.activityInfo != null && !ctx.getPackageName().equals(ri.activityInfo.packageName)
                    && !"android".equals(ri.activityInfo.packageName)) return ri.activityInfo.packageName;
            String[] known = {"com.android.chrome","com.brave.browser","org.mozilla.firefox","com.microsoft.emmx","com.sec.android.app.sbrowser","com.opera.browser"};
            // getPackageInfo throws for a package that isn't installed, so the first installed
            // browser in list order wins.
            for (String p : known) { try { ctx.getPackageManager().getPackageInfo(p, 0); return p; } catch (Exception ignored) {} }
        } catch (Exception ignored) {}
        // Null leaves the package unset and lets the system pick the handler.
        return null;
    }

    static void open(Context ctx, String url) {
        final Uri uri = Uri.parse(url);
        final String pkg = browser(ctx);
        try {
            CustomTabsIntent intent = new CustomTabsIntent.Builder().setShowTitle(true).build();
            if (pkg != null) intent.intent.setPackage(pkg);
            intent.launchUrl(ctx, uri);
        } catch (Exception e) {
            try {
                // This fallback runs if the Custom Tab launch throws; it lets the system pick any
                // handler. NEW_TASK lets it start from a non-Activity context.
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception ignored) {}
        }
    }
}
