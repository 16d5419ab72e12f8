/*
 * Static helpers that build styled views and layout parameters in code, with sizes given in dp and
 * converted to pixels.
 */
package dev.pages.scandoc.twa;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tiny programmatic UI helpers so we don't need any XML files. */
public final class Ui {
    private Ui() {}

    /**
     * Converts dp to pixels using the screen density; at density 2.0, 16 dp becomes 32 px.
     */
    public static float dp(Activity a, float v) {
        return v * a.getResources().getDisplayMetrics().density;
    }

    public static LinearLayout column(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Full-width, wrap-height parameters with the given margin on the sides and half of it above
     * and below; 4 dp at density 3 gives 12 px on the sides and 6 px vertically.
     */
    public static LinearLayout.LayoutParams wrapM(Activity a, int dpMargin) {
        LinearLayout.LayoutParams p = wrap();
        int m = (int) dp(a, dpMargin);
        p.setMargins(m, m / 2, m, m / 2);
        return p;
    }

    public static TextView tv(Activity a, String s, float sp, int colour, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Swaps the default button background for a rounded solid-colour shape and keeps the text in
     * its given case.
     */
    public static Button btn(Activity a, String s, int bg, int fg) {
        Button b = new Button(a);
        b.setText(s);
        b.setTextColor(fg);
        b.setTextSize(15);
        b.setAllCaps(false);
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg);
        g.setCornerRadius(dp(a, 10));
        b.setBackground(g);
        b.setPadding((int) dp(a, 14), (int) dp(a, 10), (int) dp(a, 14), (int) dp(a, 10));
        return b;
    }

    /**
     * A 1 px wide spacer whose height is the given dp.
     */
    public static View gap(Activity a, int dpH) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, (int) dp(a, dpH)));
        return v;
    }

    public static void center(TextView t) {
        t.setGravity(Gravity.CENTER);
    }

    /**
     * Parses a colour string through Color.parseColor, which throws on input it cannot parse.
     */
    public static int col(String hex) {
        return Color.parseColor(hex);
    }
}
