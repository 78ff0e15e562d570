package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The bytes of a content stream being written: operators with their operands, one to a line.
 */
final class ContentStream extends ByteArrayOutputStream {

    /**
     * Write an operator and its operands.
     */
    void writeOperator(String op, List<PDFObject> operands) throws IOException {
        for (int i=0;i<operands.size();i++) {
            operands.get(i).write(null, this, null, 0, 0);
            write(' ');
        }
        writeRaw(op + "\n");
    }

    /**
     * Write text as it is.
     */
    void writeRaw(String s) {
        byte[] b = PDFObject.toBytes(s);
        write(b, 0, b.length);
    }
}
