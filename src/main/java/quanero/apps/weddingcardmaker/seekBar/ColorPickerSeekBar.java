package quanero.apps.weddingcardmaker.seekBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose progress picks a colour on a gradient: black, red, yellow, green, cyan, blue,
 * magenta and white, one stop every 256 steps, so progress 1791 is white.
 */
public class ColorPickerSeekBar extends SeekBar {

    private static final int STEP = 256;
    private static final int MAX = 1791;
    private static final int[] STOPS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};

    public interface OnColorSeekBarChangeListener {
        void onColorChanged(SeekBar seekBar, int color, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(MAX);
        try {
            // The track shows the whole gradient so the user sees which colour lies where.
            GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, STOPS);
            track.setCornerRadius(4 * getResources().getDisplayMetrics().density);
            setProgressDrawable(track);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colour at a progress value, e.g. 128 is half-way from black to red (0xFF800000).
     */
    private static int getColor(int progress) {
        // The min keeps step + 1 inside STOPS. 1791 / 256 is 6, the magenta-to-white pair, so no
        // progress the bar allows reaches the clamp.
        int step = Math.min(progress / STEP, STOPS.length - 2);
        int start = step * STEP;
        // The last step is one short (1536..1791) so that the maximum lands exactly on white.
        int end = Math.min(start + STEP, MAX);
        // The fraction runs from 0 to 1 within a step. For example, progress 1600 gives (1600 -
        // 1536) / 255, about 0.25 of the way from magenta to white.
        float fraction = (float) (progress - start) / (end - start);
        int from = STOPS[step];
        int to = STOPS[step + 1];
        return Color.rgb(mix(Color.red(from), Color.red(to), fraction),
                mix(Color.green(from), Color.green(to), fraction),
                mix(Color.blue(from), Color.blue(to), fraction));
    }

    private static int mix(int from, int to, float fraction) {
        // The fraction stays within 0..1, so each channel stays within the two stops' 0..255
        // values.
        return Math.round(from + (to - from) * fraction);
    }

    public void setOnColorSeekBarChangeListener(final OnColorSeekBarChangeListener listener) {
        // SeekBar reports every progress change, from touch or from setProgress, through this.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Touch changes and setProgress calls both reach the listener; only fromUser tells
                // them apart.
                listener.onColorChanged(seekBar, getColor(progress), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }
}
