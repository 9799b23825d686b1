/*
 * Converts dp to physical pixels as dp times densityDpi over 160, truncated; 10 dp at 480 dpi
 * gives 30.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {


    public static int dpToPixels(Context context, int dp) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));

        return px;

    }

}
