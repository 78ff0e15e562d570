package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galteza.util.BackedInputStream;

/**
 * A Forms Data Format file: the values of form fields, to be imported into a PDF's form with
 * {@link PDF#importFDF}.
 */
public class FDF {

    private final PDFDictionary fdf;

    /**
     * Read an FDF file. The stream is read fully and closed.
     * @throws IOException if the stream can't be read or holds no FDF dictionary
     */
    public FDF(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copy(in, out);
        byte[] data = out.toByteArray();
        XRefTable xref = new XRefTable();
        PdfLexer lexer = new PdfLexer(BackedInputStream.getInstance(data));
        ObjectParser parser = new ObjectParser(lexer, xref, null, null);
        // The objects are found by scanning for "num gen obj", so no cross-reference table is needed
        String s = PDFObject.bytesToString(data);
        Matcher m = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b").matcher(s);
        while (m.find()) {
            xref.addEntry(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.start());
        }
        for (java.util.Iterator<XRefTable.Entry> i = xref.entries(); i.hasNext();) {
            XRefTable.Entry e = i.next();
            e.setObject(parser.readObject(e.getOffset(), e.getNumber(), e.getGeneration()));
        }
        int t = s.lastIndexOf("trailer");
        if (t < 0) {
            throw new IOException("No trailer in FDF");
        }
        lexer.seek(t + 7);
        PDFObject trailer = parser.readNext();
        PDFDictionary root = trailer instanceof PDFDictionary ? ((PDFDictionary)trailer).getDictionary("Root") : null;
        fdf = root == null ? null : root.getDictionary("FDF");
        if (fdf == null) {
            throw new IOException("No FDF dictionary in FDF");
        }
    }

    /**
     * Return the values of the fields, by their full names, in the order they are given.
     * A field's value is the text of a string, or a name.
     */
    Map<String,String> getFieldValues() {
        Map<String,String> values = new LinkedHashMap<String,String>();
        addFields(fdf.getArray("Fields"), null, values);
        return values;
    }

    private static void addFields(PDFArray fields, String prefix, Map<String,String> values) {
        for (int i=0;fields!=null && i<fields.size();i++) {
            PDFDictionary field = fields.getDictionary(i);
            if (field != null) {
                PDFString t = field.getString("T");
                String name = t == null ? prefix : prefix == null ? t.decode(TextEncoding.UCS) : prefix + "." + t.decode(TextEncoding.UCS);
                PDFObject v = field.get("V");
                if (name != null && v instanceof PDFString) {
                    values.put(name, ((PDFString)v).decode(TextEncoding.UCS));
                } else if (name != null && v instanceof PDFName) {
                    values.put(name, ((PDFName)v).getValue());
                }
                addFields(field.getArray("Kids"), name, values);
            }
        }
    }
}
