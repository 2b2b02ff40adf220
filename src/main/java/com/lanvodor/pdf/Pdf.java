/*
 * Wraps iText to produce a filled PDF from a template in a fixed order. openDoc reads the
 * template, keeps the chosen pages and opens the output stream. fillForm and makeStamp then edit
 * the shared stamper, and save flattens the form and closes it. Each step returns this so calls
 * chain, and every later step needs the stamper openDoc creates. Failures in openDoc and save are
 * logged and rethrown, while fillForm and makeStamp log font, field or image errors and carry on.
 */
package com.lanvodor.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Pdf {
    public static final Logger LOG = Logger.getLogger("Pdf");
    Document doc;
    PdfReader reader;
    PdfStamper stamper;
    private String doc_url;

    public Pdf() {
    }


    /**
     * Keeps only the pages in pageList (1-based) and streams the result to output. On failure the
     * error is logged and thrown.
     */
    public Pdf openDoc(String doc_url, String output, List<Integer> pageList) throws IOException, DocumentException {
        try {
            this.doc_url = doc_url;
            // selectPages reduces the document to the listed pages, so later page numbers refer to
            // the kept pages. E.g. keeping [1, 3, 5] makes template page 5 page 3.
            this.reader = new PdfReader(doc_url);
            this.reader.selectPages(pageList);
            // The output file is opened here, so it is created or overwritten even if a later step
            // fails.
            this.stamper = new PdfStamper(reader, new FileOutputStream(output));
        } catch (IOException ex) {
            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } catch (DocumentException ex) {
            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        return this;
    }

    @SuppressWarnings({ "unchecked" })
    public Pdf fillForm(Map<String, Object> formFields, Map<String, String> options) {
        AcroFields form = stamper.getAcroFields();
        BaseFont bf = null;
        try {
            // A font path loads that font embedded with Identity-H encoding. If loading fails, the
            // error is logged and fields keep their own font.
            if(options.get("font") != null)
                bf = BaseFont.createFont(options.get("font"), BaseFont.IDENTITY_H, true, false, null, null, false);
        } catch (DocumentException ex) {
            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Only presence counts: any non-null align option writes the same Q entry, whatever its
        // text.
        String align = options.get("align");
        Map<String, AcroFields.Item> fmp = form.getFields();
        // Each supplied key is compared with every form field ignoring case, so "vesselname" fills
        // a field named VesselName; the cost is keys times fields.
        for (String key : formFields.keySet()) {
            for (String k : fmp.keySet()) {

                if (key.equalsIgnoreCase(k)) {
                    if (formFields.get(key) instanceof String) {
                        try {
                            if (align != null) {
                                PdfNumber align_value = new PdfNumber(-1);
                                AcroFields.Item item = form.getFieldItem(k);
                                // Only the merged dictionary of the field's first widget gets the
                                // Q entry.
                                PdfDictionary merged = item.getMerged(0);
                                merged.put(PdfName.Q, align_value);
                            }
                            if(bf!=null)
                                form.setFieldProperty(k, "textfont", bf, null);
                            form.setField(k, (String) formFields.get(key));
                        } catch (DocumentException ex) {
                            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    // Only String and Integer values are written; anything else, such as the
                    // Double Gson makes of a JSON number, is skipped without a log.
                    if (formFields.get(key) instanceof Integer) {
                        try {
                            if(bf!=null)
                                form.setFieldProperty(k, "textfont", bf, null);
                            form.setField(k, ((Integer) formFields.get(key)).toString());
                        } catch (DocumentException ex) {
                            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
        }

        return this;
    }

    public Pdf save() throws DocumentException, IOException {
        // Flattening turns the filled fields into plain page content, so the output has no
        // editable form; it has to be set before close.
        stamper.setFormFlattening(true);
        try {
            // Closing writes out the file and ends the stamper, so save must be the last call on
            // this object.
            stamper.close();
        } catch (DocumentException ex) {
            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } catch (IOException ex) {
            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

        return this;
    }

    public Pdf makeStamp(String url, String field_name, int page) {
        Rectangle pageSize = reader.getPageSize(page);
        try {
            AcroFields af = stamper.getAcroFields();
            // A field can have several widgets, and each gets its own copy of the image.
            List<AcroFields.FieldPosition> fps = af.getFieldPositions(field_name);
            for(AcroFields.FieldPosition position : fps) {
                // The image is loaded per widget, scaled to the widget's rectangle and placed by
                // its lower-left corner, which is top minus height. E.g. top 700 and height 100
                // put it at y 600.
                Image image = Image.getInstance(url);
                float x = position.position.getLeft();
                float y = position.position.getTop();
                float w = position.position.getWidth();
                float h = position.position.getHeight();
                image.scaleAbsolute(w, h);
                image.setAbsolutePosition(x, y - h);

                // Drawn on the page of each widget, so the page argument only feeds the page-size
                // lookup above.
                PdfContentByte overContent = stamper.getOverContent(position.page);
                overContent.addImage(image);
            }

        } catch (Exception e) {
            Logger.getLogger(Pdf.class.getName()).log(Level.SEVERE, null, e);
        }
        return this;
    }
}
