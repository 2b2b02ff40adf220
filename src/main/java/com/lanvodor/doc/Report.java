/*
 * Holds one shared set of inspection settings: vessel name, date, input and output folders,
 * per-area include flags and the checklist the UI edits. getInstance creates it on first use, and
 * construction runs initReport, which clears a cache, takes the folders from saved preferences or
 * a derived default, and resets every flag and checklist entry to included. The UI changes only
 * the checklist pairs, so sync must run before the boolean flags are read. The folder setters both
 * set the field and persist it to the default shared preferences.
 */
package com.lanvodor.doc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvodor.App;
import com.lanvodor.adapter.CheckPair;
import com.lanvodor.utils.AssetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Report {
    /**
     * volatile is what makes the double-checked locking below work: another thread can never see
     * the reference before the constructor has finished.
     */
    private static volatile Report instance;

    public String vesselName;
    public String inspectionDate;

    public String inputDirectory;
    public String outputDirectory;

    public boolean StarboardSideForward;
    public boolean StarboardSideAft;
    public boolean PortSideForward;
    public boolean PortSideMidShip;
    public boolean PortSideAft;
    public boolean SeaChestsStarboardSide;
    public boolean SeaChestsPortSide;
    public boolean FlatBottom;
    public boolean Rudder;
    public boolean Propeller;

    public boolean StarboardSideMidShip;
    public String errorMessage;

    /**
     * Each pair is a checklist label and whether that area is included; the checkbox adapter edits
     * these seconds in place by position.
     */
    public List<CheckPair<String, Boolean>> itemList = new ArrayList<>();

    public Report() {
        initReport();
    }


    /**
     * The unsynchronized check skips the lock once the instance exists; the second check inside
     * the lock stops two threads that both saw null from each building one.
     */
    public static Report getInstance() {
        if (instance == null) {
            synchronized (Report.class) {
                if (instance == null) {
                    instance = new Report();
                }
            }
        }
        return instance;
    }

    public void initReport() {
        AssetUtils.deleteCache(App.getContext());

        // The default starts as the app's external files directory. It is replaced by an
        // IF.Dive/Download folder under the directory AssetUtils.getTopFile returns, but only when
        // both levels are found.
        String def_input_directory = App.getContext().getExternalFilesDir(null).getAbsolutePath();

        File root = AssetUtils.getTopFile(App.getContext().getExternalFilesDir(null));

        File if_dir = AssetUtils.findDirectory(root, "IF.Dive");
        if(if_dir != null) {
            File download_dir = AssetUtils.findDirectory(if_dir, "Download");
            if (download_dir != null) {
                def_input_directory = download_dir.getAbsolutePath();
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // Saved preference values win over the computed default; output falls back to the same
        // default as input, not to a separate folder.
        inputDirectory = pref.getString("InputFolder", def_input_directory);
        outputDirectory = pref.getString("OutputFolder", def_input_directory);

        // Every area starts included, matching the true seconds below; until sync runs, these stay
        // true whatever the checkboxes show.
        StarboardSideForward = true;
        StarboardSideAft = true;
        PortSideForward = true;
        PortSideMidShip = true;
        PortSideAft = true;
        SeaChestsStarboardSide = true;
        SeaChestsPortSide = true;
        FlatBottom = true;
        Rudder = true;
        Propeller = true;
        StarboardSideMidShip = true;
        errorMessage = "";

        // Cleared first, so repeated calls rebuild exactly eleven entries instead of appending
        // more.
        itemList.clear();

        // This order fixes the row positions the checkbox adapter writes to. Each label must also
        // equal, ignoring case, a string sync compares against, or that entry's flag is never
        // updated.
        itemList.add(CheckPair.<String, Boolean>create("Starboard Side Forward", true));
        itemList.add(CheckPair.<String, Boolean>create("Starboard Side Mid-Ship", true));
        itemList.add(CheckPair.<String, Boolean>create("Starboard Side Aft", true));
        itemList.add(CheckPair.<String, Boolean>create("Port Side Forward", true));
        itemList.add(CheckPair.<String, Boolean>create("Port Side Mid-Ship", true));
        itemList.add(CheckPair.<String, Boolean>create("Port Side Aft", true));
        itemList.add(CheckPair.<String, Boolean>create("Sea Chests Starboard Side", true));
        itemList.add(CheckPair.<String, Boolean>create("Sea Chests Port Side", true));
        itemList.add(CheckPair.<String, Boolean>create("Flat Bottom", true));
        itemList.add(CheckPair.<String, Boolean>create("Rudder", true));
        itemList.add(CheckPair.<String, Boolean>create("Propeller", true));
    }

    public void sync() {
        // Copies each checklist state into its flag by matching the label ignoring case. Labels
        // with no branch are ignored, and flags with no matching entry keep their value. A null
        // second throws on unboxing.
        for(int i=0; i<itemList.size(); i++) {
            if(itemList.get(i).first.equalsIgnoreCase("Starboard Side Forward")) {
                StarboardSideForward = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Starboard Side Aft")) {
                StarboardSideAft = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Port Side Aft")) {
                PortSideAft = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Port Side Forward")) {
                PortSideForward = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Port Side Mid-Ship")) {
                PortSideMidShip = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Port Side Aft")) {
                PortSideAft = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Sea Chests Starboard Side")) {
                SeaChestsStarboardSide = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Sea Chests Port Side")) {
                SeaChestsPortSide = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Flat Bottom")) {
                FlatBottom = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Rudder")) {
                Rudder = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Propeller")) {
                Propeller = itemList.get(i).second;
            } else if (itemList.get(i).first.equalsIgnoreCase("Starboard Side Mid-Ship")) {
                StarboardSideMidShip = itemList.get(i).second;
            }
        }
    }

    public void setInputDirectory(String inpdir) {
        this.inputDirectory = inpdir;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("InputFolder", this.inputDirectory);
        // commit writes synchronously before returning, so a later initReport reads the new folder
        // from preferences.
        editor.commit();
    }

    public void setOutputDirectory(String outdir) {
        this.outputDirectory = outdir;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("OutputFolder", this.outputDirectory);
        // Same as the input setter, but under the OutputFolder key that initReport reads.
        editor.commit();
    }
}
