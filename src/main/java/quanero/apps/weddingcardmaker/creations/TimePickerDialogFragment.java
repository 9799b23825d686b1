/*
 * Shows a time picker in 12-hour mode inside an AlertDialog and passes the chosen hour and minute
 * to the hosting context, which must implement OnTimeSetListener. Cancel dismisses without
 * reporting.
 */
package quanero.apps.weddingcardmaker.creations;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import quanero.apps.weddingcardmaker.R;

public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Set in onAttach from the host, before the dialog exists.
     */
    private OnTimeSetListener listener;

    public static TimePickerDialogFragment newInstance() {
        return new TimePickerDialogFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the hosting context does not implement OnTimeSetListener.
        listener = (OnTimeSetListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View view = inflater.inflate (R.layout.fragment_time, null);
        // Remains null if building the dialog throws.
        Dialog dialog = null;
        try
        {
            TimePicker timePicker = view.findViewById(R.id.time_picker);
            // Only the display is 12-hour; the hour read on OK is still in 0 to 23.
            timePicker.setIs24HourView(false);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            builder.setView(view);
            builder.setPositiveButton("OK", (dialogInterface, which) -> {
                int hour, minute;
                // getHour and getMinute exist from API 23; older devices use the deprecated
                // getCurrentHour and getCurrentMinute, which give the same values.
                hour = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
                minute = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();
                listener.onTimeSet(hour, minute);
                dismiss();                           });
            builder.setNegativeButton("CANCEL", (dialogInterface, which) -> dismiss());
            dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return dialog;
    }

    /**
     * Receives hourOfDay in 24-hour form, 0 to 23, and minute 0 to 59.
     */
    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }
}
