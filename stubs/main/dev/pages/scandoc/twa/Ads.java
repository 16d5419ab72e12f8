package dev.pages.scandoc.twa;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: no ad SDK, no network. The banner
 * is a plain placeholder strip; init and the interstitial do nothing.
 */
public final class Ads {
    private Ads() {}

    public static void init(Activity a) {}

    public static void banner(Activity a, LinearLayout slot) {
        TextView t = Ui.tv(a, "Ad banner (placeholder)", 12, 0xFF1A1A2E, false);
        Ui.center(t);
        t.setBackgroundColor(0xFFDDDDE3);
        t.setPadding(0, (int) Ui.dp(a, 16), 0, (int) Ui.dp(a, 16));
        slot.addView(t, Ui.wrap());
    }

    public static void showInterstitial(Activity a) {}
}
