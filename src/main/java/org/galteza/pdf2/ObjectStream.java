package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.CountingOutputStream;

/**
 * <p>Object stream - a stream of objects.
 */
class ObjectStream extends PDFStream {
    private int objectCount;
    private PDFWriter writer;
    private Cache.Entry cacheEntry;
    private CountingOutputStream countingStream;
    private ByteArrayOutputStream header;
    private final int streamNumber;
    
    private int[] offsets = null;
    private PdfLexer lexer;
    private ObjectParser parser;
    
    // Use ObjectStream when writing
    ObjectStream(final PDFWriter writer) {
        this.writer = writer;
        put("Type", PDFName.valueOf("ObjStm"));
        // Object bodies are buffered here because the header of number/offset pairs must come
        // first but is only complete after the last entry.
        cacheEntry = ObjectStreamOutput.cache.newEntry(10000);
    	final OutputStream out = cacheEntry.getOutputStream();
        countingStream = new CountingOutputStream(out);
        header = new ByteArrayOutputStream();
        writer.addObjectStream(this);
        // The stream's object number is fixed now, so the xref entries written in writeEntry can
        // name it.
        streamNumber = writer.getWriterObject(this).getNumber();
    }
    
    // use it when parsing with an ObjectParser
    ObjectStream(final PDFStream base, final XRefTable xref, final OutputProfile profile) throws IOException {
    	super(base); 
        final int count = getDeclaredCount();
        final int first = getNumber("First").intValue();
        // each offset pair occupies at least two bytes of the header before /First
        if (count < 0 || count > first / 2)
            throw new IOException("Invalid object count "+count+" in object stream");
        // The check above also keeps count*2 from overflowing.
        offsets = new int[count*2];
    	// getObject seeks to each object's offset, so the lexer reads the decoded data from memory.
    	lexer = new PdfLexer(BackedInputStream.getInstance(getInputStream(), false));
    	parser = new ObjectParser(lexer, xref, profile, null);
        streamNumber = 0;
        // The header holds count pairs: an object number, then an offset relative to First.
        for (int i=0;i<offsets.length;i++) {
            ByteBuffer token = lexer.nextToken();
            if (token == null)
                throw new IOException("Expected offset, found end of stream");
            try {
                offsets[i] = token.parseInt();
            } catch (NumberFormatException e) {
                throw new IOException("Expected offset, found "+token);
            }
            if ((i&1)==1) {
            	offsets[i] += first;	// odd offsets are absolute, even ones are just the object number 
            }
        }
    }
    
    /**
     * Write an entry to the objectstream. The object will be appended to the 
     * object stream, and the appropriate xref will be written.
     */
    void writeEntry(final PdfWriterObject object, final XRefWriter xref) throws IOException {
        // The index is objectCount before the increment below. Moving the increment first would
        // shift every xref entry by one.
        xref.write(object.getNumber(), 2, streamNumber, objectCount);
        // Measured from the start of the body, which begins at First once the header is prepended.
        final long offset = countingStream.tell();
        object.getObject().write(writer, countingStream, null, 0, 0);
        PDFObject.write(object.getNumber()+" "+offset+"\n", header);
        countingStream.write('\n');
        objectCount++;
    }

    @Override
    int count() {
    	return objectCount;
    }
    
    /**
     * Write the objectstream out to a PDF file.
     */
    void writeTo(final CountingOutputStream countingStream, final XRefWriter xref, final EncryptionHandler handler) throws IOException {
        this.countingStream.close();
        header.close();
        put("N", new PDFNumber(objectCount));
        // First is the header length. For example, with an 11-byte header the body offset 0 lands
        // at byte 11.
        put("First", new PDFNumber(header.size()));
        final ObjectStreamOutput out = new ObjectStreamOutput(this);
        try {
	        header.writeTo(out);
	        PDFObject.copy(cacheEntry.getInputStream(), out);
	        out.complete();
        } finally {
        	out.close();
        }
        // The offset is taken before the "n g obj" line, so the xref points at that line.
        final PdfWriterObject object = writer.getWriterObject(this);
        object.setOffset(countingStream.tell());
        xref.write(object.getNumber(), 1, countingStream.tell(), object.getGeneration());
        countingStream.write(object.getNumber()+" "+object.getGeneration()+" obj\n");
        object.getObject().write(writer, countingStream, handler, object.getNumber(), object.getGeneration());
        countingStream.write("\nendobj\n");
    }
    
    int getDeclaredCount() {
    	return getNumber("N").intValue();
    }
    
    /**
     * Returns the object number of entry j, not a byte offset.
     */
    int getOffset(final int j) {
    	return offsets[j*2];
    }
    
    PDFObject getObject(final int j) throws IOException {
    	// This is already absolute, because First was added while parsing the header.
    	int offset = offsets[j*2+1];
    	lexer.seek(offset);
        return parser.readNext();
    }
    
    /**
     * After this, getOffset and getObject fail because offsets is null.
     */
    void release() throws IOException {
    	lexer.close();
    	offsets = null;
    }
    
}
