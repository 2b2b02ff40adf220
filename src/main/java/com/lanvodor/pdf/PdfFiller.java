/*
 * Builds the inspection PDF from the shared Report and reports progress through a Handler. It
 * syncs the checklist into Report's flags, prepares files and picks template pages from those
 * flags. It then fills the vessel name and date fields, stamps photos from the Compressed folder
 * into each included area's image fields, and saves. Progress goes out as what codes 0 and 8, then
 * 10 to 110 in steps of ten between areas, then 120 once saved. Any error ends the run with what
 * -1 and the error text in obj.
 */
package com.lanvodor.pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanvodor.App;
import com.lanvodor.doc.Report;
import com.lanvodor.utils.AssetUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PdfFiller {
    static String app_path;

    public static void generatePdf(Handler mHandler, Context context) throws Exception {
        Message m = new Message();

        try {
            // step -1, Prepare Report and Files
            m.what = 0;
            mHandler.sendMessage(m);

            app_path = ".";
            // Needed first because the checkboxes only edit Report's item list; without it, the
            // flags read below would not reflect the user's choices.
            Report.getInstance().sync();
            AssetUtils.prepareFiles(mHandler);

            // A fresh Message is built before every send because a sent Message belongs to the
            // queue and must not be reused.
            m = new Message();
            m.what = 8;
            mHandler.sendMessage(m);

            // step 0, Select required pages
            List<Integer> pages = new ArrayList<>();
            // Template page 1 is always kept. Pages 2 to 12 each belong to one area and are kept
            // only when its flag is set, in template order. E.g. with only Rudder and Propeller
            // set, pages [1, 11, 12] are kept.
            pages.add(1);
            if(Report.getInstance().StarboardSideForward)  pages.add(2);
            if(Report.getInstance().StarboardSideMidShip)  pages.add(3);
            if(Report.getInstance().StarboardSideAft)  pages.add(4);
            if(Report.getInstance().PortSideForward)  pages.add(5);
            if(Report.getInstance().PortSideMidShip)  pages.add(6);
            if(Report.getInstance().PortSideAft)  pages.add(7);
            if(Report.getInstance().SeaChestsStarboardSide)  pages.add(8);
            if(Report.getInstance().SeaChestsPortSide)  pages.add(9);
            if(Report.getInstance().FlatBottom)  pages.add(10);
            if(Report.getInstance().Rudder)  pages.add(11);
            if(Report.getInstance().Propeller)  pages.add(12);

            Pdf pdf = new Pdf();

            String  INSE_PATH = App.getContext().getExternalFilesDir(null).getAbsolutePath();

            String FILES = App.getContext().getExternalFilesDir(null) + "/Compressed/";
            // The output name joins folder, vessel name and date. A vessel named Aurora gives
            // InsE_Aurora_ followed by the date and .pdf, and a null name becomes the text null.
            String OUTPUT_FOLDER = Report.getInstance().outputDirectory;

            // step 1, Open document and select pages
            pdf.openDoc(INSE_PATH + "/INsE.pdf", OUTPUT_FOLDER + "/InsE_" + Report.getInstance().vesselName + "_" + Report.getInstance().inspectionDate + ".pdf", pages);

            File folder = new File(FILES);
            // listFiles returns null when the folder is missing, and the loop then throws; the
            // catch below reports that as what -1.
            File[] folderFiles = folder.listFiles();
            List<File> fs_list = new ArrayList<>();
            for(File file : folderFiles) {
                // The extension check is case-sensitive, so .JPG or .PNG files are left out.
                if(file.isFile() && (file.getAbsolutePath().endsWith(".jpg") || file.getAbsolutePath().endsWith(".png") || file.getAbsolutePath().endsWith(".jpeg"))) {
                    fs_list.add(file);
                }
            }

            Collections.sort(fs_list, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    // Compares by the sign of the difference instead of casting the long to int,
                    // which could overflow for far-apart times. The result is oldest first, so
                    // photos fill fields in modification order.
                    long diff = o1.lastModified() - o2.lastModified();
                    if (diff > 0) {
                        return 1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            Gson gson = new Gson();

            // values are JSON-encoded so quotes or backslashes in them keep the document valid
            String json_str = "{\"VesselName\":" + gson.toJson(String.valueOf(Report.getInstance().vesselName)) + ",\"InspectDate\":" + gson.toJson(String.valueOf(Report.getInstance().inspectionDate)) + ",\"VesselName2\":" + gson.toJson(String.valueOf(Report.getInstance().vesselName)) + ",\"InspectDate2\":" + gson.toJson(String.valueOf(Report.getInstance().inspectionDate)) + "}";
            // fillForm loads this font and applies it to every field it writes.
            String font_str = "{\"font\":\"" + INSE_PATH + "/Roboto-Regular.ttf\"}";

            int index = 0;

            // Gson reads the values here as Strings, so each one takes fillForm's String branch;
            // the same two values also go to the fields VesselName2 and InspectDate2.
            Map<String, Object> formFields = gson.fromJson(json_str, Map.class);
            Map<String, String> options = gson.fromJson(font_str, Map.class);

            // step 2, Fill the form
            pdf.fillForm(formFields, options);

            // step 3, Attach Images
            if(Report.getInstance().StarboardSideForward) {
                // index runs across all areas: each included area takes up to four next photos, a
                // skipped area takes none, and the loops stop once photos run out. E.g. with 6
                // photos and the first two areas included, Starboard Side Forward gets 1-4,
                // Starboard Side Mid-Ship gets 5-6 and later areas get none.
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    // Page 2 is passed for every area, but makeStamp places each image on the page
                    // of the field's own widget.
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "StarboardSideForwardImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 10;
            mHandler.sendMessage(m);

            if(Report.getInstance().StarboardSideMidShip) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "StarboardSideMidShipImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 20;
            mHandler.sendMessage(m);

            if(Report.getInstance().StarboardSideAft) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "StarboardSideAftImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 30;
            mHandler.sendMessage(m);

            if(Report.getInstance().PortSideForward) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "PortSideForwardImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 40;
            mHandler.sendMessage(m);

            if(Report.getInstance().PortSideMidShip) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "PortSideMidShipImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 50;
            mHandler.sendMessage(m);

            if(Report.getInstance().PortSideAft) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "PortSideAftImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 60;
            mHandler.sendMessage(m);

            if(Report.getInstance().SeaChestsStarboardSide) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "SeaChestsStarboardSideImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 70;
            mHandler.sendMessage(m);

            if(Report.getInstance().SeaChestsPortSide) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "SeaChestsPortSideImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 80;
            mHandler.sendMessage(m);

            if(Report.getInstance().FlatBottom) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "FlatBottomImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 90;
            mHandler.sendMessage(m);

            if(Report.getInstance().Rudder) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "RudderImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 100;
            mHandler.sendMessage(m);

            if(Report.getInstance().Propeller) {
                for(int i=1; i<=4 && index < fs_list.size(); i++, index++) {
                    pdf.makeStamp(FILES + "/" + fs_list.get(index).getName(), "PropellerImg" + i, 2);
                }
            }

            m = new Message();
            m.what = 110;
            mHandler.sendMessage(m);

            // step 4, Save
            pdf.save();

            m = new Message();
            m.what = 120;
            // 120 is sent only after save returns, so it means the output file has been written.
            mHandler.sendMessage(m);

        } catch (Throwable e) {
            e.printStackTrace();
            m = new Message();
            // Every Throwable, errors included, lands here; getMessage can return null, so obj may
            // be null.
            m.what = -1;
            m.obj = e.getMessage();
            mHandler.sendMessage(m);
        }
    }
}
