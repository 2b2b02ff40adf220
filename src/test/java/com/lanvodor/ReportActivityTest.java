/*
 * Drives the report screen end to end under Robolectric and checks the PDF it writes. Each test
 * starts from a freshly initialised Report singleton and scratch photo and output folders. It may
 * write JPEG photos, start ReportActivity, tick rows of its check list, fill the form and press
 * Generate. The result is then read back with iText to check page counts, text and image widths.
 * The helpers depend on order: folders runs first, start comes before box or generate, and
 * generate keeps draining the main looper so that status updates posted there arrive.
 */
package com.lanvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lanvodor.doc.Report;
import com.lanvodor.pdf.Pdf;
import com.lanvodor.pdf.PdfFiller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The report's jobs, through ReportActivity, CheckAdapter, Report and PdfFiller. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    /**
     * Kept so stop can tear the activity down; stays null in tests that never call start.
     */
    private ActivityController<ReportActivity> controller;
    private ReportActivity activity;
    private File input;
    private File output;

    /**
     * Runs before every test, so each one begins from the Report state that initReport sets.
     */
    @Before
    public void folders() {
        File files = App.getContext().getExternalFilesDir(null);
        input = new File(files, "photos");
        output = new File(files, "out");
        // mkdirs returns false when the folder already exists; the result is ignored so reruns
        // reuse the same folders.
        input.mkdirs();
        output.mkdirs();
        Report.getInstance().initReport();
    }

    @After
    public void stop() {
        // Tests such as the save-failure and progress ones never start an activity, so there is
        // nothing to destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(ReportActivity.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.checkList);
        // Robolectric gives the list no size, so without this measure and a 1080 by 4000 layout no
        // rows are bound and box would get no view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
    }

    private CheckBox box(int row) {
        RecyclerView list = activity.findViewById(R.id.checkList);
        // Each row's itemView is the CheckBox itself, so the cast reads the row's tick and label.
        return (CheckBox) list.findViewHolderForAdapterPosition(row).itemView;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills in the form, presses Generate and waits for the last status. */
    private String generate(File in) throws InterruptedException {
        type(R.id.vesselName, "Aurora");
        type(R.id.inspectionDate, "2026-12-18");
        type(R.id.inputFolder, in.getPath());
        type(R.id.outputFolder, output.getPath());
        activity.findViewById(R.id.generate).performClick();
        TextView status = activity.findViewById(R.id.status);
        // Polls up to 600 times at 50 ms, about 30 seconds, and stops once the status starts with
        // Saved or Error; idling the main looper runs the status updates queued there.
        for (int i = 0; i < 600 && !status.getText().toString().matches("(Saved|Error).*"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getText().toString();
    }

    /**
     * Writes a blank JPEG whose width serves as a marker, then sets its modified time, which the
     * tests use as the photo's age.
     */
    private void photo(String name, int width, int height, long time) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File file = new File(input, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(time);
    }

    /** The widths of the images drawn on a page. */
    private static List<Integer> imageWidths(PdfReader pdf, int page) {
        List<Integer> widths = new ArrayList<>();
        // Reads the page's XObject resources; a page with no such dictionary yields an empty list.
        PdfDictionary xObjects = pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        if (xObjects != null) {
            for (PdfName name : xObjects.getKeys()) {
                PdfDictionary object = xObjects.getAsStream(name);
                if (PdfName.IMAGE.equals(object.getAsName(PdfName.SUBTYPE))) {
                    widths.add(object.getAsNumber(PdfName.WIDTH).intValue());
                }
            }
        }
        // Sorting makes the comparison independent of the order of the resource names.
        widths.sort(null);
        return widths;
    }

    @Test
    public void tickingABoxChangesTheReportAndEachBoxShowsItsArea() {
        // Unticks row 2 in the model before the activity starts, so the list must show Report's
        // own state.
        Report.getInstance().itemList.get(2).second = false;
        start();
        assertEquals(11, ((RecyclerView) activity.findViewById(R.id.checkList)).getAdapter().getItemCount());
        assertEquals("Starboard Side Aft", box(2).getText().toString());
        assertFalse(box(2).isChecked());
        assertTrue(box(0).isChecked());

        box(0).performClick();
        // sync copies the ticked list into the named area fields read below; clicking row 0 turns
        // StarboardSideForward off.
        Report.getInstance().sync();
        assertFalse(Report.getInstance().StarboardSideForward);
        assertFalse(Report.getInstance().StarboardSideAft);
        assertTrue(Report.getInstance().StarboardSideMidShip);
    }

    @Test
    public void foldersDefaultToIfDiveDownloadAndAChangeSurvivesARestart() throws Exception {
        String files = App.getContext().getExternalFilesDir(null).getPath();
        // The external files path contains "/Android/", so cutting there gives the storage root
        // that the Inspections folder sits under.
        File download = new File(files.substring(0, files.indexOf("/Android/")), "Inspections/IF.Dive/Download");
        download.mkdirs();
        Report.getInstance().initReport();
        start();
        assertEquals(download.getPath(), ((TextView) activity.findViewById(R.id.inputFolder)).getText().toString());
        assertEquals(download.getPath(), ((TextView) activity.findViewById(R.id.outputFolder)).getText().toString());

        assertTrue(generate(download).startsWith("Saved"));
        // A new Report rather than the singleton shows the folders were stored and read back,
        // including the changed output folder.
        assertEquals(download.getPath(), new Report().inputDirectory);
        assertEquals(output.getPath(), new Report().outputDirectory);
    }

    @Test
    public void generateWritesPageOneAndTheTickedAreasWithTheirImages() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Photos one second apart, all 200 wide, so page 2 must hold all three.
            photo("p" + i + ".jpg", 200, 150, 1_000_000_000_000L + i * 1000);
        }
        start();
        box(1).performClick();
        box(3).performClick();
        File pdfFile = new File(output, "InsE_Aurora_2026-12-18.pdf");
        assertEquals("Saved: " + pdfFile.getPath(), generate(input));

        PdfReader pdf = new PdfReader(pdfFile.getPath());
        assertEquals(10, pdf.getNumberOfPages());
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 1).contains("Aurora"));
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 1).contains("2026-12-18"));
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 3).contains("Starboard Side Aft"));
        assertEquals(List.of(200, 200, 200), imageWidths(pdf, 2));
        // An empty field map means the filled form was left without fields.
        assertTrue(pdf.getAcroFields().getFields().isEmpty());
    }

    @Test
    public void imagesGoFourToAnAreaOldestFirstDownscaledAndSkipUntickedAreas() throws Exception {
        // names in the reverse of time order; widths tell the images apart
        for (int i = 0; i < 6; i++) {
            // For i from 0 to 5 the names run z9 down to z4 while times rise, and widths run 101,
            // 102, 103, 104, 2048, 106.
            photo("z" + (9 - i) + ".jpg", i == 4 ? 2048 : 101 + i, 100, 1_000_000_000_000L + i * 1000);
        }
        // A JPEG under a .txt name; width 50 appears on none of the checked pages.
        photo("notes.txt", 50, 50, 0);
        start();
        box(1).performClick();
        assertTrue(generate(input).startsWith("Saved"));

        PdfReader pdf = new PdfReader(new File(output, "InsE_Aurora_2026-12-18.pdf").getPath());
        assertEquals(11, pdf.getNumberOfPages());
        // The four oldest photos fill the first area, ordered by time and not by name.
        assertEquals(List.of(101, 102, 103, 104), imageWidths(pdf, 2));
        // The other two go to the next area, and the 2048-wide one comes out at 1024.
        assertEquals(List.of(106, 1024), imageWidths(pdf, 3));
        // This page holds no images.
        assertEquals(List.of(), imageWidths(pdf, 4));
    }

    @Test
    public void aMissingInputFolderEndsInItsErrorShownAndKept() throws Exception {
        start();
        String status = generate(new File(input, "missing"));
        // The status is passed as the assertion message, so a failure shows what was displayed.
        assertTrue(status, status.startsWith("Error: ") && status.contains("missing"));
        assertEquals(status, "Error: " + Report.getInstance().errorMessage);
    }

    @Test
    public void aSaveThatCannotBeWrittenOutFailsInsteadOfPassingAsSaved() throws Exception {
        // a full disk: the file opens, but writing the document out on save fails
        Pdf pdf = new Pdf().openDoc("src/main/assets/INsE.pdf", "/dev/full", List.of(1));
        assertThrows(IOException.class, pdf::save);
    }

    @Test
    public void progressRunsForwardToOneHundredTwenty() throws Exception {
        List<Integer> steps = new ArrayList<>();
        // Records each message's what as one progress step, in arrival order.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                steps.add(m.what);
            }
        };
        Report.getInstance().inputDirectory = input.getPath();
        Report.getInstance().outputDirectory = output.getPath();
        // Calls generatePdf directly, without the activity; the idle below delivers the queued
        // messages.
        PdfFiller.generatePdf(handler, App.getContext());
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> sorted = new ArrayList<>(steps);
        sorted.sort(null);
        // The steps equal their sorted copy only if they never go backwards.
        assertEquals(sorted, steps);
        assertEquals(120, (int) steps.get(steps.size() - 1));
    }
}
