/*
 * Hosts five tab fragments under a bottom navigation bar and routes incoming intents to tabs,
 * articles, other screens or sign-in. onCreate creates the fragments once and afterwards only
 * hides and shows them. After recreation it finds them by tag instead, and it tracks the visible
 * one in active. A crash report left from an earlier run puts everything else behind a dialog.
 * Otherwise a fresh launch handles its intent and then either starts onboarding or offers to
 * enable alerts. Later intents arrive through onNewIntent and take the same path.
 */
package com.briviro.news;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity {
    private BottomNavigationView nav;
    /**
     * active is the fragment currently shown. Each tab switch hides it and shows the target.
     */
    private Fragment home, markets, cricket, weather, more, active;

    /**
     * This is registered as a field so it exists before the activity starts, as the activity
     * result API requires. Alerts are enabled only when the permission is granted.
     */
    private final ActivityResultLauncher<String> notifPerm =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) { Prefs.setAlerts(true); Prefs.setLastBreaking(System.currentTimeMillis()); Scheduler.sync(this); }
        });

    @Override protected void onCreate(Bundle b) {
        // The splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        nav = findViewById(R.id.nav);
        FragmentManager fm = getSupportFragmentManager();
        // A null bundle means a fresh start. After recreation the fragment manager already holds
        // the fragments, and adding them again would create duplicates.
        if (b == null) {
            home = new HomeFragment(); markets = new MarketsFragment();
            cricket = new CricketFragment(); weather = new WeatherFragment(); more = new MoreFragment();
            fm.beginTransaction()
              .add(R.id.container, home, "home")
              .add(R.id.container, markets, "markets").hide(markets)
              .add(R.id.container, cricket, "cricket").hide(cricket)
              .add(R.id.container, weather, "weather").hide(weather)
              .add(R.id.container, more, "more").hide(more)
              .commit();
            active = home;
        } else {
            home = fm.findFragmentByTag("home"); markets = fm.findFragmentByTag("markets");
            cricket = fm.findFragmentByTag("cricket"); weather = fm.findFragmentByTag("weather");
            more = fm.findFragmentByTag("more");
            active = home;
            // The last fragment found not hidden becomes active, with home as the fallback.
            for (Fragment f : new Fragment[]{home, markets, cricket, weather, more}) if (f != null && !f.isHidden()) active = f;
            int sel = active == markets ? R.id.nav_markets : active == cricket ? R.id.nav_cricket :
                      active == weather ? R.id.nav_weather : active == more ? R.id.nav_more : R.id.nav_home;
            // This runs before the listener is attached, so it only syncs the highlighted item and
            // switches no fragment.
            nav.setSelectedItemId(sel);
        }
        nav.setOnItemSelectedListener(i -> {
            nav.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            int id = i.getItemId();
            Fragment t = id == R.id.nav_markets ? markets : id == R.id.nav_cricket ? cricket :
                         id == R.id.nav_weather ? weather : id == R.id.nav_more ? more : home;
            // Reselecting the tab already shown, or picking a tab whose fragment was not found,
            // changes nothing.
            if (t != active && t != null) {
                getSupportFragmentManager().beginTransaction().hide(active).show(t).commit();
                active = t;
            }
            return true;
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back on any other tab goes home through the nav listener. Back on home closes
                // the activity.
                if (active != home) nav.setSelectedItemId(R.id.nav_home); else finish();
            }
        });

        String crash = CrashReporter.read(this);
        // A pending crash report skips intent handling, onboarding and the alerts prompt for this
        // launch.
        if (crash != null) { showCrash(crash); return; }
        // This runs only on a fresh start, because after recreation the intent was already
        // handled.
        if (b == null) {
            handleIntent(getIntent());
            // The alerts prompt is held back until onboarding is done.
            if (!Prefs.bool("onboarded", false)) { startActivity(new Intent(this, OnboardingActivity.class)); return; }
            firstRun();
        }
    }

    @Override protected void onStart() { super.onStart(); AppLock.check(this); }
    @Override protected void onStop() { super.onStop(); AppLock.paused(); }
    /**
     * setIntent makes later getIntent calls return this newest intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }

    private void select(int id) { nav.setSelectedItemId(id); }

    /** Switches to the given bottom-navigation tab. */
    void goTab(int id) { select(id); }

    private void handleIntent(Intent in) {
        if (in == null) return;
        String tab = in.getStringExtra("open_tab");
        if (tab != null) {
            // The extra is removed so that the same intent is not acted on twice.
            in.removeExtra("open_tab");
            // Unknown tab names are ignored. Briefing and inbox open their own screens rather than
            // a tab.
            switch (tab) {
                case "markets": select(R.id.nav_markets); break;
                case "cricket": select(R.id.nav_cricket); break;
                case "weather": select(R.id.nav_weather); break;
                case "briefing": startActivity(new Intent(this, BriefingActivity.class)); break;
                case "inbox": startActivity(new Intent(this, InboxActivity.class)); break;
            }
        }
        // Handled after open_tab; an article id ends handling, so the intent's data link is
        // ignored. Its base is kept only when it is one of the site's own hosts.
        long id = in.getLongExtra("open_id", 0);
        if (id > 0) {
            String base = in.getStringExtra("open_base");
            in.removeExtra("open_id");
            // A missing or unrecognised base falls back to Api.base().
            ArticleActivity.startId(this, id, Api.WWW.equals(base) || Api.HI.equals(base) ? base : Api.base());
            return;
        }
        Uri data = in.getData();
        if (data != null && "briviro".equals(data.getScheme()) && "login".equals(data.getHost())) {
            // sign-in callback: exchange the one-time code
            String code = data.getQueryParameter("code");
            // The data is cleared before the exchange so that the one-time code is not used again
            // on a later pass.
            in.setData(null);
            if (code != null) Auth.exchange(code, (ok, msg) -> {
                // A failure shows the returned message when it is non-empty, and a fixed fallback
                // otherwise.
                Toast.makeText(this, ok ? getString(R.string.synced)
                        : msg != null && !msg.isEmpty() ? msg : "Could not sign in", Toast.LENGTH_LONG).show();
            });
        } else if (data != null && "https".equals(data.getScheme()) && data.getHost() != null) {
            // web link: open a recognised article or tab in-app, other pages via Web.open
            String host = data.getHost();
            String path = data.getPath() == null ? "/" : data.getPath();
            String base = host.startsWith("hindi.") ? Api.HI : Api.WWW;
            // An article path ends in a hyphen and 1 to 18 digits, with an optional trailing
            // slash, so /some-story-12345/ opens id 12345. Eighteen digits always fit in a long,
            // so parseLong cannot overflow here.
            Matcher m = Pattern.compile("-(\\d{1,18})/?$").matcher(path);
            if (m.find()) ArticleActivity.startId(this, Long.parseLong(m.group(1)), base);
            else if (path.startsWith("/markets")) select(R.id.nav_markets);
            else if (path.startsWith("/cricket")) select(R.id.nav_cricket);
            else if (path.startsWith("/weather")) select(R.id.nav_weather);
            else if (!path.equals("/") && !path.isEmpty() && !path.startsWith("/live") && !path.startsWith("/search"))
                Web.open(this, data.toString());
            // Root, /live and /search paths leave the app on its current tab. The data is cleared
            // so the link is not handled again.
            in.setData(null);
        }
    }

    /** After onboarding: ask once whether to enable alerts. */
    private void firstRun() {
        // The asked flag is stored before the dialog is shown, so dismissing the dialog still
        // counts as having asked.
        if (Prefs.askedAlerts()) return;
        Prefs.setAskedAlerts();
        new AlertDialog.Builder(this)
            .setTitle(R.string.alerts_prompt_title).setMessage(R.string.alerts_prompt_body)
            .setPositiveButton(R.string.yes, (d, w) -> {
                // Only API 33 and above need the runtime notification permission. Below that, or
                // when the permission is already held, alerts are enabled at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                    notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else { Prefs.setAlerts(true); Prefs.setLastBreaking(System.currentTimeMillis()); Scheduler.sync(this); }
            })
            .setNegativeButton(R.string.not_now, null).show();
    }

    private void showCrash(String trace) {
        new AlertDialog.Builder(this)
            .setTitle("Daily Ledger closed unexpectedly last time")
            .setMessage(trace.length() > 2500 ? trace.substring(0, 2500) : trace)
            .setPositiveButton("Share report", (d, w) -> {
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, trace), "Share report"));
                // Every button clears the stored report, and the dialog cannot be cancelled, so
                // each report is offered only once.
                CrashReporter.clear(this);
            })
            .setNeutralButton("Copy", (d, w) -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("crash", trace));
                Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
                CrashReporter.clear(this);
            })
            .setNegativeButton("Close", (d, w) -> CrashReporter.clear(this))
            .setCancelable(false).show();
    }
}
