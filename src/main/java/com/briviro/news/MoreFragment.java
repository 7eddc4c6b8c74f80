/*
 * Builds the More tab in code as a scrolling column: an account card, grouped grids of feature
 * tiles, settings rows, about links and a version line. onCreateView only creates the empty
 * column; build() clears and refills it. build() runs once the view exists, again on every resume,
 * and once more when Auth.refresh calls back, so the sign-in state and badge counts follow changes
 * made on other screens. Each tile carries an action number that its click handler turns into an
 * activity, a tab switch, the settings screen or the newsletter dialog, so the tile table in
 * build() and the handler in tile() must agree.
 */
package com.briviro.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;

/** The more tab: account card, feature tiles, settings and about links. */
public class MoreFragment extends Fragment {
  /**
   * Column inside the scroll view that build() refills; null until onCreateView has run.
   */
  private LinearLayout box;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    ScrollView sv = new ScrollView(requireContext());
    box = Ui.col(requireContext());
    // Bottom padding only, so the version line at the end has space below it when scrolled to the
    // bottom.
    box.setPadding(0, 0, 0, Ui.dp(requireContext(), 24));
    sv.addView(box);
    return sv;
  }

  @Override
  public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
    build();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Before onCreateView the box is null and there is nothing to rebuild.
    if (box != null) {
      // Rebuilds at once from the account data already held, then again when the refresh
      // completes.
      build();
      Auth.refresh(
          () -> {
            // The refresh can finish after the fragment is detached, and requireContext() in
            // build() would then throw, so the rebuild is skipped.
            if (isAdded()) build();
          });
    }
  }

  /**
   * Opens the given activity with no extras.
   */
  private void go(Class<?> c) {
    startActivity(new Intent(requireContext(), c));
  }

  private void web(String url) {
    Web.open(requireContext(), url);
  }

  /** A feature tile with an icon, an optional badge and a label. */
  private View tile(Context ctx, int icon, String label, int act, String badge) {
    // Vertical stack with the icon plate on top and the label below; the whole stack takes the
    // tap.
    LinearLayout t = Ui.col(ctx);
    t.setGravity(Gravity.CENTER_HORIZONTAL);
    t.setPadding(
        Ui.dp(ctx, 2), Ui.dp(ctx, 8), Ui.dp(ctx, 2), Ui.dp(ctx, 6));

    // The icon sits on a rounded plate.
    FrameLayout iconBox = new FrameLayout(ctx);
    android.graphics.drawable.GradientDrawable plate =
        new android.graphics.drawable.GradientDrawable();
    plate.setCornerRadius(Ui.dp(ctx, 18));
    plate.setColor(Ui.chipColor(ctx));
    iconBox.setBackground(plate);
    ImageView iv = new ImageView(ctx);
    iv.setImageResource(icon);
    iv.setColorFilter(ctx.getColor(R.color.brand));
    FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(Ui.dp(ctx, 26), Ui.dp(ctx, 26));
    ip.gravity = Gravity.CENTER;
    iconBox.addView(iv, ip);
    // A null or empty badge means no badge; build() passes "" when a count is zero.
    if (badge != null && !badge.isEmpty()) {
      TextView b = Ui.tv(ctx, badge, 10, true, Color.WHITE);
      b.setGravity(Gravity.CENTER);
      b.setIncludeFontPadding(false);
      b.setSingleLine(true);
      b.setMinWidth(Ui.dp(ctx, 18));
      b.setMinHeight(Ui.dp(ctx, 18));
      b.setPadding(Ui.dp(ctx, 5), 0, Ui.dp(ctx, 5), 0);
      // Both gradient colors are the brand color, so the badge is a solid fill.
      b.setBackground(Ui.gradient(ctx.getColor(R.color.brand), ctx.getColor(R.color.brand), 9, ctx));
      FrameLayout.LayoutParams bp =
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Pins the badge to the plate's top end corner, inset 3dp on each side.
      bp.gravity = Gravity.TOP | Gravity.END;
      bp.setMargins(0, Ui.dp(ctx, 3), Ui.dp(ctx, 3), 0);
      iconBox.addView(b, bp);
    }
    t.addView(iconBox, new LinearLayout.LayoutParams(Ui.dp(ctx, 58), Ui.dp(ctx, 58)));

    // Removes the swipe hint from the label, in either its English or its Hindi wording, before
    // the label is shown.
    TextView l = Ui.tv(ctx, label.replace(" (swipe)", "").replace(" (स्वाइप)", ""), 11, true, Ui.text(ctx));
    l.setGravity(Gravity.CENTER);
    l.setMaxLines(2);
    t.addView(l, Ui.lp(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));

    t.setOnClickListener(
        v -> {
          // Indexed by act for actions 0 to 14, while actions 15 to 19 take the branches below, so
          // act must stay within 0 to 19 or the lookup throws. Sections and topics (1 and 2) both
          // open SectionsActivity. Example: act 10 opens WatchlistActivity.
          Class<?>[] to =
              new Class<?>[] {
                BriefingActivity.class,
                SectionsActivity.class,
                SectionsActivity.class,
                AudioActivity.class,
                QuizActivity.class,
                StoriesActivity.class,
                CompareActivity.class,
                PortfolioActivity.class,
                LeaderboardActivity.class,
                StatsActivity.class,
                WatchlistActivity.class,
                SavedActivity.class,
                SavedActivity.class,
                SavedActivity.class,
                InboxActivity.class
              };
          // Actions 17 and 18 switch tabs on the host activity, which must be a MainActivity for
          // the cast to hold.
          if (act == 15) {
            newsletter();
          } else if (act == 16) {
            startActivity(new Intent(ctx, EventsActivity.class));
          } else if (act == 17) {
            ((MainActivity) requireActivity()).goTab(R.id.nav_home);
          } else if (act == 18) {
            ((MainActivity) requireActivity()).goTab(R.id.nav_markets);
          } else if (act == 19) {
            startActivity(new Intent(ctx, SettingsActivity.class));
          } else {
            Intent it = new Intent(ctx, to[act]);
            // Actions 11, 12 and 13 all open SavedActivity: 12 adds tab 1, 13 adds tab 2, and 11
            // sends no tab extra. Example: the history tile (13) opens SavedActivity with tab=2.
            if (act == 12) it.putExtra("tab", 1);
            if (act == 13) it.putExtra("tab", 2);
            startActivity(it);
          }
        });
    return t;
  }

  /** Newsletter subscribe dialog; posts the entered email to the subscribe endpoint. */
  private void newsletter() {
    Context ctx = requireContext();
    android.widget.EditText et = new android.widget.EditText(ctx);
    et.setHint(R.string.nl_hint);
    et.setInputType(
        android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    // The field is filled in with the account email when signed in and left empty otherwise.
    if (Auth.in()) et.setText(Auth.email());
    new androidx.appcompat.app.AlertDialog.Builder(ctx)
        .setTitle(R.string.nl_title)
        .setView(FrameLayoutPad.wrap(et, Ui.dp(ctx, 20)))
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(
            R.string.nl_join,
            (d, w) -> {
              // Building the request or sending it can throw; the exception is dropped and the
              // dialog closes without a toast.
              try {
                // The trimmed address is sent as typed; the reply alone decides which toast
                // appears.
                Api.send(
                    "POST",
                    Api.base() + "/api/newsletter/subscribe",
                    new JSONObject().put("email", et.getText().toString().trim()),
                    new Api.Cb() {
                      @Override
                      public void ok(JSONObject o, boolean hit) {
                        // "pending" and "already" have their own messages; any other state, a
                        // missing one included, shows the active message.
                        String s = o.optString("state");
                        Toast.makeText(
                                ctx,
                                "pending".equals(s)
                                    ? R.string.nl_pending
                                    : "already".equals(s) ? R.string.nl_already : R.string.nl_active,
                                Toast.LENGTH_LONG)
                            .show();
                      }

                      @Override
                      public void err(String m) {
                        // Every failure reported through err shows the same message.
                        Toast.makeText(ctx, R.string.nl_bad, Toast.LENGTH_LONG).show();
                      }
                    });
              } catch (Exception ignored) {}
            })
        .show();
  }

  /**
   * Pads the dialog's input field: p on both sides, half of p above and none below.
   */
  private static final class FrameLayoutPad {
    static View wrap(android.widget.EditText e, int p) {
      FrameLayout f = new FrameLayout(e.getContext());
      f.setPadding(p, p / 2, p, 0);
      // A view that already has a parent cannot be added to another one; in that case the frame
      // comes back empty.
      if (e.getParent() == null) f.addView(e);
      return f;
    }
  }

  /**
   * Rebuilds the whole tab from the current Auth and Prefs state; it may only run while the
   * fragment is attached, since it calls requireContext().
   */
  private void build() {
    Context ctx = requireContext();
    // Clearing first stops repeated calls from stacking duplicate sections.
    box.removeAllViews();

    TextView title =
        Ui.tv(ctx, getString(R.string.tab_more), 26, true, Ui.text(ctx));
    box.addView(title, Ui.lp(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 14, 16, 8));

    LinearLayout acc = Ui.row(ctx);
    acc.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16));
    LinearLayout txt = Ui.col(ctx);
    // Signed in, the card shows the name over the email and opens the profile; signed out, it
    // shows a sign-in prompt and opens the auth screen.
    txt.addView(Ui.tv(ctx, Auth.in() ? Auth.name() : getString(R.string.sign_in), 17, true, Ui.text(ctx)));
    txt.addView(Ui.tv(ctx, Auth.in() ? Auth.email() : getString(R.string.account_needed), 12, false, Ui.muted(ctx)));
    acc.addView(txt, Ui.weight(1));
    acc.addView(Ui.tv(ctx, "›", 22, true, Ui.muted(ctx)));
    MaterialCardView accCard = Ui.card(ctx);
    accCard.addView(acc);
    accCard.setOnClickListener(v -> go(Auth.in() ? ProfileActivity.class : AuthActivity.class));
    box.addView(accCard, Ui.lp(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 6, 16, 4));

    // The tiles. The indices here are used by the click switch above, keep them in step.
    int inboxN = Prefs.inboxUnread(), watchN = Prefs.watchlist().length(), savedN = Prefs.saved().size(),
        downN = Prefs.downloads().size();
    box.addView(SettingsUi.header(ctx, getString(R.string.menu_explore)));
    // Each row holds icon, label, action number and badge text. A row's position must equal its
    // action number, because groups look rows up by position while the click handler reads the
    // action number. A count of zero gives an empty badge, so no badge is drawn.
    Object[][] tiles = {
      {R.drawable.ic_briefing, R.string.menu_briefing, 0, ""},
      {R.drawable.ic_menu, R.string.menu_sections, 1, ""},
      {R.drawable.ic_topics, R.string.menu_topics, 2, ""},
      {R.drawable.ic_headphones, R.string.menu_audio, 3, ""},
      {R.drawable.ic_quiz, R.string.menu_quiz, 4, ""},
      {R.drawable.ic_stories, R.string.menu_stories, 5, ""},
      {R.drawable.ic_compare, R.string.menu_compare, 6, ""},
      {R.drawable.ic_portfolio, R.string.menu_portfolio, 7, ""},
      {R.drawable.ic_leaderboard, R.string.menu_leaderboard, 8, ""},
      {R.drawable.ic_stats, R.string.menu_stats, 9, ""},
      {R.drawable.ic_watchlist, R.string.menu_watchlist, 10, watchN > 0 ? watchN + "" : ""},
      {R.drawable.ic_bookmark_border, R.string.saved_stories, 11, savedN > 0 ? savedN + "" : ""},
      {R.drawable.ic_download, R.string.menu_downloads, 12, downN > 0 ? downN + "" : ""},
      {R.drawable.ic_history, R.string.menu_history, 13, ""},
      {R.drawable.ic_inbox, R.string.menu_inbox, 14, inboxN > 0 ? inboxN + "" : ""},
      {R.drawable.ic_contact, R.string.menu_newsletter, 15, ""},
      {R.drawable.ic_live, R.string.menu_events, 16, ""},
      {R.drawable.ic_sparkles, R.string.menu_for_you, 17, ""},
      {R.drawable.ic_calc, R.string.menu_markets_hub, 18, ""},
      {R.drawable.ic_settings, R.string.menu_settings, 19, ""},
    };
    // Tiles grouped under headings, four per row.
    Object[][] groups = {
      {R.string.grp_read, new int[] {17, 0, 5, 3, 15}},
      {R.string.grp_library, new int[] {11, 12, 13, 10, 14}},
      {R.string.grp_discover, new int[] {1, 2, 16, 4, 8, 9}},
      {R.string.grp_money, new int[] {18, 7, 6}},
    };
    for (Object[] g : groups) {
      TextView gh =
          Ui.tv(ctx, getString((int) g[0]).toUpperCase(), 11, true, Ui.muted(ctx));
      gh.setLetterSpacing(0.1f);
      box.addView(gh, Ui.lp(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 14, 20, 2));
      int[] ids = (int[]) g[1];
      // Each pass builds one row of up to four tiles. A short last row is filled with empty
      // weighted views, so each tile keeps a quarter of the width. Example: the discover group's
      // six ids give one full row, then a row of two tiles and two spacers.
      for (int i = 0; i < ids.length; i += 4) {
        LinearLayout row = Ui.row(ctx);
        row.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 4), Ui.dp(ctx, 10), 0);
        for (int j = i; j < i + 4; j++) {
          if (j < ids.length) {
            // ids holds row positions in tiles, not resource ids.
            Object[] o = tiles[ids[j]];
            row.addView(tile(ctx, (int) o[0], getString((int) o[1]), (int) o[2], (String) o[3]), Ui.weight(1));
          } else row.addView(new View(ctx), Ui.weight(1));
        }
        box.addView(row);
      }
    }

    box.addView(SettingsUi.header(ctx, getString(R.string.menu_settings)));
    // The edition row shows Hindi when Prefs.lang() is "hi" and English for any other value; it
    // and the settings row both open SettingsActivity.
    box.addView(
        SettingsUi.group(
            ctx,
            SettingsUi.row(
                ctx,
                R.drawable.ic_language,
                getString(R.string.edition),
                getString("hi".equals(Prefs.lang()) ? R.string.hindi : R.string.english),
                v -> go(SettingsActivity.class)),
            SettingsUi.row(ctx, R.drawable.ic_settings, getString(R.string.menu_settings), null, v -> go(SettingsActivity.class)),
            SettingsUi.row(
                ctx,
                R.drawable.ic_share,
                getString(R.string.share_app),
                null,
                v ->
                    startActivity(
                        Intent.createChooser(
                            new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(
                                    Intent.EXTRA_TEXT,
                                    getString(R.string.app_name)
                                        + ": https://play.google.com/store/apps/details?id="
                                        + ctx.getPackageName()),
                            null))),
            SettingsUi.row(
                ctx,
                R.drawable.ic_rate,
                getString(R.string.rate_app),
                null,
                v -> {
                  // The market scheme opens the store app. If no app handles it, startActivity
                  // throws and the store page opens through web() instead.
                  try {
                    startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName())));
                  } catch (Exception e) {
                    web("https://play.google.com/store/apps/details?id=" + ctx.getPackageName());
                  }
                })));

    box.addView(SettingsUi.header(ctx, getString(R.string.set_about)));
    box.addView(
        SettingsUi.group(
            ctx,
            SettingsUi.row(ctx, R.drawable.ic_feedback, getString(R.string.feedback), null, v -> go(FeedbackActivity.class)),
            SettingsUi.row(ctx, R.drawable.ic_privacy, getString(R.string.privacy), null, v -> web(Api.base() + "/privacy-policy")),
            SettingsUi.row(ctx, R.drawable.ic_terms, getString(R.string.terms), null, v -> web(Api.base() + "/terms-of-use")),
            SettingsUi.row(ctx, R.drawable.ic_about, getString(R.string.about), null, v -> web(Api.base() + "/about-us")),
            SettingsUi.row(
                ctx,
                R.drawable.ic_contact,
                getString(R.string.contact),
                "contact@newsportal.example",
                v -> {
                  // With no app to handle the mailto link the exception is dropped and the tap
                  // does nothing.
                  try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@newsportal.example")));
                  } catch (Exception ignored) {}
                })));

    // The version is a fixed string added after the label, not read from the package.
    TextView ver = Ui.tv(ctx, getString(R.string.version) + " 5.4.2", 12, false, Ui.muted(ctx));
    ver.setGravity(Gravity.CENTER);
    box.addView(ver, Ui.lp(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 18, 0, 0));
  }
}
