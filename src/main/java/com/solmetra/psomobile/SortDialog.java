package com.solmetra.psomobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Single-choice list of the sort options with the current one checked. A pick is passed to the
 * listener and closes the dialog.
 */
public class SortDialog extends DialogFragment {

    public enum SortOption {
        SORT_NONE,
        SORT_AGE_ASC,
        SORT_AGE_DESC,
        SORT_CITY,
        SORT_12_DAYS,
        SORT_35_DAYS,
        SORT_OVER5_DAYS,
        SORT_DISTANCE,
        SORT_ADDRESS
    }

    public interface SortListener {
        void onSortChanged(SortOption option);
    }

    // Labels in the order of SortOption.
    private static final String[] LABELS = {
            "None",
            "Oldest first",
            "Newest first",
            "City",
            "1-2 days old",
            "3-5 days old",
            "Over 5 days old",
            "Distance",
            "Address"
    };

    private SortListener listener;

    public static SortDialog newInstance(SortOption current, SortListener listener) {
        SortDialog dialog = new SortDialog();
        Bundle args = new Bundle();
        args.putSerializable("SORT_OPTION", current);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SortOption current = (SortOption) requireArguments().getSerializable("SORT_OPTION");
        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Sort by")
                .setSingleChoiceItems(LABELS, current.ordinal(), this::onOptionPicked)
                .create();
    }

    private void onOptionPicked(DialogInterface dialog, int which) {
        // The listener is not kept when the dialog is recreated; a pick then only closes it.
        if (null != listener) {
            listener.onSortChanged(SortOption.values()[which]);
        }
        dismiss();
    }
}
