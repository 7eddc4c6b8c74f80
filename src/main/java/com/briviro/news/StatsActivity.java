/*
 * Computes reading totals from the stored history once in onCreate and shows them as three equal
 * tiles plus up to eight category bars. The category counts feed the bar chart. Values are not
 * refreshed on resume.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading stats: articles read, minutes, saved, and a category breakdown chart. */
public class StatsActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        screen(getString(R.string.menu_stats), true);

        List<Story> hist = Prefs.history();
        int count = hist.size();
        int minutes = 0;
        Map<String, Integer> cats = new LinkedHashMap<>();
        for (Story s : hist) {
            // Each read story counts at least one minute, so an entry with rm 0 still adds 1.
            minutes += Math.max(1, s.rm);
            // LinkedHashMap keeps categories in first-seen order, which decides ties after
            // sorting.
            cats.put(s.cat, cats.containsKey(s.cat) ? cats.get(s.cat) + 1 : 1);
        }

        // Big stat tiles
        LinearLayout row = Ui.row(this);
        // Three cards of weight 1 against a sum of 3 take a third of the width each.
        row.setWeightSum(3);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12), 0);
        // Each pair holds the displayed number and the string resource for its caption.
        int[][] vals = {{count, R.string.stats_read}, {minutes, R.string.stats_min},
                {Prefs.saved().size(), R.string.stats_saved}};
        String[] nums = {String.valueOf(vals[0][0]), String.valueOf(vals[1][0]), String.valueOf(vals[2][0])};
        for (int i = 0; i < 3; i++) {
            LinearLayout col = Ui.col(this);
            col.setGravity(Gravity.CENTER);
            col.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 16));
            col.addView(Ui.tv(this, nums[i], 26f, true, getColor(R.color.brand)));
            col.addView(Ui.tv(this, getString(vals[i][1]), 12f, false, Ui.muted(this)));
            MaterialCardView card = Ui.card(this);
            card.addView(col);
            LinearLayout.LayoutParams lp = Ui.lp(this, 0, WRAP_CONTENT, 4, 0, 4, 0);
            lp.weight = 1;
            row.addView(card, lp);
        }
        body.addView(row);

        // Category breakdown
        if (!cats.isEmpty()) {
            body.addView(SettingsUi.header(this, getString(R.string.stats_cats)));
            // Starting at 1 keeps setMax above zero, and the bars scale to the largest category.
            int max = 1;
            for (int c : cats.values()) max = Math.max(max, c);
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(cats.entrySet());
            // Sorts by count, largest first; List.sort is stable, so equal counts keep first-seen
            // order.
            sorted.sort((a, c) -> c.getValue() - a.getValue());
            // Only the top eight categories are listed.
            for (int i = 0; i < Math.min(8, sorted.size()); i++) {
                LinearLayout r = Ui.col(this);
                r.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 8));
                LinearLayout top = Ui.row(this);
                top.addView(Ui.tv(this, sorted.get(i).getKey(), 14f, true, Ui.text(this)), Ui.weight(1));
                top.addView(Ui.tv(this, String.valueOf(sorted.get(i).getValue()), 14f, true, Ui.muted(this)));
                r.addView(top);
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                // A category with 4 reads against a max of 10 fills 40% of its bar; the top
                // category fills it.
                bar.setMax(max);
                bar.setProgress(sorted.get(i).getValue());
                bar.setProgressTintList(Ui.tint(getColor(R.color.brand)));
                r.addView(bar, Ui.lp(this, MATCH_PARENT, Ui.dp(this, 8), 0, 4, 0, 0));
                body.addView(r);
            }
        }
    }
}
