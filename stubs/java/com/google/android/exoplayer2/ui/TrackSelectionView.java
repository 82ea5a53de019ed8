// Stand-in for ExoPlayer 2.9's TrackSelectionView: lists one renderer's track groups (and, when asked,
// a "Disabled" row) in an AlertDialog whose OK button hands the choice to the track selector.
package com.google.android.exoplayer2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.i.aj;
import com.google.android.exoplayer2.k.c;

import java.util.ArrayList;
import java.util.List;

public class TrackSelectionView extends LinearLayout {
    private final List<CheckedTextView> rows = new ArrayList<>();
    private final CheckedTextView disableRow;
    private int selectedGroup;

    private TrackSelectionView(Context context, c trackSelector, int rendererIndex) {
        super(context);
        setOrientation(VERTICAL);
        selectedGroup = trackSelector.getSelectedGroup(rendererIndex);
        // No row brings back the default choice, while ExoPlayer's view has a Default row for
        // that.
        disableRow = addRow("Disabled", -1);
        disableRow.setVisibility(GONE);
        aj trackGroups = trackSelector.c().b(rendererIndex);
        for (int group = 0; group < trackGroups.b; group++) {
            addRow((group + 1) + ". " + trackGroups.getFormat(group), group);
        }
        showSelection();
    }

    public static Pair<AlertDialog, TrackSelectionView> a(Activity activity, CharSequence title,
            final c trackSelector, final int rendererIndex) {
        final TrackSelectionView view = new TrackSelectionView(activity, trackSelector, rendererIndex);
        // OK stores -1 as a group in the parameters, while ExoPlayer's dialog disables the
        // renderer through setRendererDisabled.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) ->
                        trackSelector.a(trackSelector.a().withSelection(rendererIndex, view.selectedGroup)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return Pair.create(dialog, view);
    }

    public void setShowDisableOption(boolean showDisableOption) {
        disableRow.setVisibility(showDisableOption ? VISIBLE : GONE);
    }

    /** Nothing to do: every track group holds one track, so there is never more than one to adapt over. */
    public void setAllowAdaptiveSelections(boolean allowAdaptiveSelections) {
    }

    private CheckedTextView addRow(String label, final int group) {
        CheckedTextView row = (CheckedTextView) LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, this, false);
        row.setText(label);
        row.setOnClickListener(v -> {
            selectedGroup = group;
            showSelection();
        });
        rows.add(row);
        addView(row);
        return row;
    }

    private void showSelection() {
        for (int index = 0; index < rows.size(); index++) {
            // rows[0] is the "Disabled" row (group -1), rows[n] group n - 1.
            rows.get(index).setChecked(index - 1 == selectedGroup);
        }
    }
}
