package org.galteza.pdf2;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;

/**
 * Builds a Lucene Document from a PDF for indexing: its title and subject from the Info
 * dictionary, stored, and the text of its pages, indexed but not stored.
 */
final class LuceneDocumentBuilder {

    private final PDFParser parser;
    private final boolean title, subject, text;

    /**
     * @param parser the parser of the PDF
     * @param title whether to add the "title" field
     * @param subject whether to add the "subject" field
     * @param text whether to add the "text" field, the text of every page
     */
    LuceneDocumentBuilder(PDFParser parser, boolean title, boolean subject, boolean text) {
        this.parser = parser;
        this.title = title;
        this.subject = subject;
        this.text = text;
    }

    Document build() {
        Document doc = new Document();
        if (title) {
            String s = parser.pdf.getInfo("Title");
            if (s != null) {
                doc.add(new TextField("title", s, Field.Store.YES));
            }
        }
        if (subject) {
            String s = parser.pdf.getInfo("Subject");
            if (s != null) {
                doc.add(new TextField("subject", s, Field.Store.YES));
            }
        }
        if (text) {
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<parser.getNumberOfPages();i++) {
                sb.append(parser.getPageExtractor(i).getTextAsStringBuffer()).append('\n');
            }
            doc.add(new TextField("text", sb.toString(), Field.Store.NO));
        }
        return doc;
    }
}
