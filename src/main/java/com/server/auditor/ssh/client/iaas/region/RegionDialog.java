/*
 * Wraps a multi-choice AlertDialog listing the RegionArray resource. It pre-ticks entries named in
 * a space-separated string and, on OK, reports the ticked names in array order joined by single
 * spaces, or null when none are ticked. The selectedRegions array is shared by the builder and
 * both listeners and is the only record of the ticks.
 */
package com.server.auditor.ssh.client.iaas.region;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;

import java.util.Arrays;
import java.util.List;

public class RegionDialog {

    private boolean[] selectedRegions;
    private AlertDialog dialog;

    public interface OnRegionsSelectedListener{
        void onRegionsSelected(String regions);
    }


    public RegionDialog(Context context, String regionString, final OnRegionsSelectedListener listener){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final String[] regions = context.getResources().getStringArray(R.array.RegionArray);
        List<String> regionList = Arrays.asList(regions);

        selectedRegions = new boolean[regions.length];
        Arrays.fill(selectedRegions, false);

        if (regionString != null) {
            // Names not present in the array are ignored, so "us-east-1 xyz" ticks only us-east-1.
            String[] splitRegionList = regionString.split(" ");
            for (String region : splitRegionList){
                if (regionList.contains(region))
                selectedRegions[regionList.indexOf(region)] = true;
            }
        }

        // The dialog shows selectedRegions as its initial state, and this listener keeps the array
        // in step with every tick.
        DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selectedRegions[which] = isChecked;
            }
        };

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports nothing, so the caller keeps its previous selection.
                if (which != DialogInterface.BUTTON_NEGATIVE) {
                    String selectedRegionsString = "";
                    for (int i = 0; i < selectedRegions.length; i++) {
                        // Each ticked name is appended with a trailing space, which is stripped
                        // below. Ticking entries 0 and 2 of [a, b, c] builds "a c " and reports "a
                        // c".
                        selectedRegionsString = selectedRegions[i] ? selectedRegionsString + regions[i] + " " : selectedRegionsString;
                    }
                    if (selectedRegionsString.isEmpty()) listener.onRegionsSelected(null);
                    else listener.onRegionsSelected(selectedRegionsString.substring(0, selectedRegionsString.length() - 1));
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        };

        dialog = dialogBuilder.setTitle(R.string.region)
                                    .setCancelable(true)
                                    .setMultiChoiceItems(regions, selectedRegions, multiChoiceListener)
                                    .setNegativeButton(R.string.cancel, buttonListener)
                                    .setPositiveButton(R.string.ok, buttonListener)
                                    .create();
    }

    public void show(){
        if (dialog != null) this.dialog.show();
    }


}
