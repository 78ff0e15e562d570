package org.galteza.pdf2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.Worker;

/**
 * Reads in a PDF document from a file or a stream.
 * <p>
 * Encrypted documents are decrypted using the supplied {@link EncryptionHandler} objects.
 * If none of them can open the document an <tt>IOException</tt> is thrown.
 */
public final class PDFReader {
	BackedInputStream input;
	XRefTable xref;
	EncryptionHandler encryptionHandler;
	private boolean ownsInput;
	private int startXRef, extraRevisions = 0, pdfVersion;
	OutputProfile outputProfile = new OutputProfile(OutputProfile.Default);
	private boolean hasFileId;
	private PdfLexer lexer;
	static Class pdfClass;
	private static final String[] stringTable = {
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")),
		decodeString(toCharArrayXor("")), decodeString(toCharArrayXor(""))
	};

	/**
	 * Open a PDF document from a file.
	 * @param file the PDF document
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(File file) throws IOException {
		this(file, (EncryptionHandler)null);
	}

	/**
	 * Open a PDF document from a file.
	 * @param file the PDF document
	 * @param userpw the password to use when decrypting this file, or <tt>null</tt>
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(File file, String userpw) throws IOException {
		this(file, userpw == null ? null : new StandardEncryptionHandler(userpw));
	}

	/**
	 * Open a PDF document from a stream.
	 * @param in the stream to load the PDF from
	 * @throws IOException if a problem occurs reading the stream
	 */
	public PDFReader(InputStream in) throws IOException {
		this(in, (EncryptionHandler)null);
	}

	/**
	 * Open a PDF document from a stream.
	 * @param in the stream to load the PDF from
	 * @param userpw the password to use when decrypting this file
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(InputStream in, String userpw) throws IOException {
		this(in, new StandardEncryptionHandler(userpw));
	}

	/**
	 * Open a PDF document from a stream, using an {@link EncryptionHandler} to decrypt it.
	 * @param in the stream to load the PDF from
	 * @param eh the <tt>EncryptionHandler</tt> to decrypt the document with
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(InputStream in, EncryptionHandler eh) throws IOException {
		this(in, eh, null);
	}

	/**
	 * Open a PDF document from a file, using an {@link EncryptionHandler} to decrypt it.
	 * @param file the PDF document
	 * @param eh the <tt>EncryptionHandler</tt> to decrypt the document with
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(File file, EncryptionHandler eh) throws IOException {
		this(file, eh, null);
	}

	/**
	 * Open a PDF document from a stream, using an {@link EncryptionHandler},
	 * and optionally report on loading progress.
	 * @param in the stream to load the PDF from
	 * @param eh the <tt>EncryptionHandler</tt> to decrypt the document with
	 * @param progress if not null, a one element array which is updated with the
	 *   progress of the load, from 0 to 1
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(InputStream in, EncryptionHandler eh, float[] progress) throws IOException {
		this(in, new EncryptionHandler[] { eh }, progress);
	}

	/**
	 * Open a PDF document from a file, using an {@link EncryptionHandler},
	 * and optionally report on loading progress.
	 * @param file the PDF document
	 * @param eh the <tt>EncryptionHandler</tt> to decrypt the document with
	 * @param progress if not null, a one element array which is updated with the
	 *   progress of the load, from 0 to 1
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(File file, EncryptionHandler eh, float[] progress) throws IOException {
		this(file, new EncryptionHandler[] { eh }, progress);
	}

	/**
	 * Open a PDF document from a stream, using a list of {@link EncryptionHandler} objects and
	 * optionally report on loading progress. Each handler whose filter name matches the
	 * filter of the document is tried in turn.
	 *
	 * @param in the stream to load the PDF from
	 * @param encryptionHandlers an array of {@link EncryptionHandler} objects
	 * @param progress if not null, a one element array which is updated with the
	 *   progress of the load, from 0 to 1
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(InputStream in, EncryptionHandler[] encryptionHandlers, float[] progress) throws IOException {
		parseDocument(BackedInputStream.getInstance(in, false), encryptionHandlers, stringTable[13], true, progress);
	}

	/**
	 * Open a PDF document from a file, using a list of {@link EncryptionHandler} objects and
	 * optionally report on loading progress. Each handler whose filter name matches the
	 * filter of the document is tried in turn.
	 *
	 * @param file the PDF document
	 * @param encryptionHandlers an array of {@link EncryptionHandler} objects
	 * @param progress if not null, a one element array which is updated with the
	 *   progress of the load, from 0 to 1
	 * @throws IOException if the document cannot be read
	 */
	public PDFReader(File file, EncryptionHandler[] encryptionHandlers, float[] progress) throws IOException {
		parseDocument(BackedInputStream.getInstance(file), encryptionHandlers, stringTable[13], true, progress);
	}

	/**
	 * Open a PDF document, using a list of {@link EncryptionHandler} objects,
	 * and optionally report on loading progress. This constructor is only used
	 * internally.
	 * @param instr the stream to parse the PDF from
	 * @param eh the <tt>EncryptionHandler</tt> objects to decrypt the document with
	 * @param docCreator the header the document must start with
	 * @param inputWasFile whether this reader closes the input when it is done with it
	 * @param progress if not null, a one element array which is updated with the
	 *   progress of the load, from 0 to 1
	 * @throws IOException if the document cannot be read
	 */
	PDFReader(InputStream instr, EncryptionHandler[] eh, String docCreator, boolean inputWasFile, float[] progress) throws IOException {
		parseDocument(BackedInputStream.getInstance(instr, false), eh, docCreator, inputWasFile, progress);
	}

	private void parseDocument(BackedInputStream in, EncryptionHandler[] eh, String creator, boolean inputWasFile, float[] progress) throws IOException {
		if (progress == null || progress.length < 1)
			progress = new float[1];
		this.ownsInput = inputWasFile;
		this.input = in;
		this.lexer = new PdfLexer(in);
		boolean ok = false;
		try {
			Class cls = pdfClass;
			if (cls == null)
				cls = pdfClass = PDFReader.loadClass(org.galteza.pdf2.PDFReader.stringTable[18]);
			PDF.initialize(cls);
			progress[0] = 0.0f;
			outputProfile = new OutputProfile(OutputProfile.Default);
			input.search(PDFObject.toBytes(creator),1030);
			int startPos = (int)in.tell();
			if (startPos > 1024)
				throw new IOException(org.galteza.pdf2.PDFReader.stringTable[17]+creator+"");
			if (startPos != 0)
				outputProfile.addFeature(OutputProfile.Feature.HeaderNotAtStart);
			byte[] buf = new byte[16];
			in.read(buf);
			pdfVersion = buf[7]-0x30;
			switch(pdfVersion) {
				case 0: outputProfile.addFeature(OutputProfile.Feature.PDFVersion10); break;
				case 1: outputProfile.addFeature(OutputProfile.Feature.PDFVersion11); break;
				case 2: outputProfile.addFeature(OutputProfile.Feature.PDFVersion12); break;
				case 3: outputProfile.addFeature(OutputProfile.Feature.PDFVersion13); break;
				case 4: outputProfile.addFeature(OutputProfile.Feature.PDFVersion14); break;
				case 5: outputProfile.addFeature(OutputProfile.Feature.PDFVersion15); break;
				case 6: outputProfile.addFeature(OutputProfile.Feature.PDFVersion16); break;
				case 7: outputProfile.addFeature(OutputProfile.Feature.PDFVersion17); break;
				case 8: outputProfile.addFeature(OutputProfile.Feature.PDFVersion18); break;
			}
			for (int i=0;i<creator.length();i++)
				if (buf[i] != creator.charAt(i))
					throw new IOException(org.galteza.pdf2.PDFReader.stringTable[17]+creator+"");
			int pos = 9;
			if (buf[pos] != 0x25) pos++;
			if (buf[pos] != 0x25 || buf[pos+1] >= 0 || buf[pos+2] >= 0 || buf[pos+3] >= 0 || buf[pos+4] >= 0)
				outputProfile.addFeature(OutputProfile.Feature.NoFourByteComment);
			in.seek(startPos);
			boolean linear = in.search(PDFObject.toBytes(org.galteza.pdf2.PDFReader.stringTable[16]), 1200);
			if (linear)
				outputProfile.addFeature(OutputProfile.Feature.Linearized);
			in.seek(startPos);
			loadXRefChain(startPos, creator == org.galteza.pdf2.PDFReader.stringTable[13], linear, false, progress, eh);
			ok = true;
		} finally {
			if (!ok)
				closeInput();
		}
	}

	XRefTable getXRefTable() {
		return xref;
	}

	/**
	 * Get the number of revisions of the PDF that were read from its chain of
	 * cross-reference sections.
	 */
	public int getNumberOfRevisions() {
		return extraRevisions + 1;
	}

	int getPdfVersion() {
		return pdfVersion;
	}

	OutputProfile getOutputProfile() {
		return this.outputProfile;
	}

	private static void throwParseError(String msg, PDFReader reader) throws IOException {
		throw new IOException(org.galteza.pdf2.PDFReader.stringTable[15]+reader.input.tell()+org.galteza.pdf2.PDFReader.stringTable[14]+msg);
	}

	int getStartXRef() { return startXRef; }
	BackedInputStream getInputStream() { return input; }
	EncryptionHandler getEncryptionHandler() { return encryptionHandler; }

	protected void finalize() {
		closeInput();
	}

	void closeInput() {
		try {
			if (ownsInput)
				input.close();
		} catch (IOException e) {}
	}

	private void loadXRefChain( int startXRef, boolean ignoreXRefs, boolean tryForLinearized, boolean alreadyRebuiltXRef, final float[] progress, EncryptionHandler[] eh) throws IOException {
		XRefTable refs = xref = new XRefTable();
		extraRevisions = 0;
		hasFileId = false;
		input.seek(input.length()-5);
		if (!input.search(PDFObject.toBytes(org.galteza.pdf2.PDFReader.stringTable[1]), -1024))
			throw new IOException(org.galteza.pdf2.PDFReader.stringTable[44]);
		if (input.tell() < input.length()-7)
			outputProfile.addFeature(OutputProfile.Feature.TrailerNotAtEnd);

		// Jump to and read the stored xref
		int xrefPos = 0;
		if (input.search(PDFObject.toBytes(org.galteza.pdf2.PDFReader.stringTable[38]),-24)) {
			lexer.nextToken();
			xrefPos = lexer.nextToken().parseInt();
		} else {
			if (ignoreXRefs)
				PDF.warning(org.galteza.pdf2.PDFReader.stringTable[46], org.galteza.pdf2.PDFReader.stringTable[43]);
		}
		try {
			if (alreadyRebuiltXRef)
				throw new MalformedPdfException(org.galteza.pdf2.PDFReader.stringTable[39]);
			this.startXRef = xrefPos;
			PDFDictionary dict = readXRefSection(xrefPos, startXRef, refs);	// Will throw MalformedPdfException
			refs.setTrailer(dict);
			hasFileId = refs.getTrailer().has(org.galteza.pdf2.PDFReader.stringTable[27]);
			for (XRefTable r=refs;r.getTrailer().has(org.galteza.pdf2.PDFReader.stringTable[45]);) {
				if (xrefPos < 250) {
					xrefPos = r.getTrailer().getNumber(org.galteza.pdf2.PDFReader.stringTable[45]).intValue();
					dict = readXRefSection(xrefPos, startXRef, r);
					r.getTrailer().remove(org.galteza.pdf2.PDFReader.stringTable[45]);
					r.setTrailer(dict);
				} else {
					// Each further xref section becomes a new revision
					XRefTable r2 = new XRefTable();
					r.setPrevious(r2);
					xrefPos = r.getTrailer().getNumber(org.galteza.pdf2.PDFReader.stringTable[45]).intValue();
					r2.setTrailer(readXRefSection(xrefPos, startXRef, r2));
					r = r2;
					extraRevisions++;
				}
			}
		} catch (MalformedPdfException bppe) {
			if (ignoreXRefs)
				PDF.warning(org.galteza.pdf2.PDFReader.stringTable[40], bppe.getMessage());
			outputProfile.addFeature(OutputProfile.Feature.FileIsDamaged);
			try {
				rebuildXRef(startXRef, refs);
			} catch (MalformedPdfException bppe2) {
				throwParseError(bppe2.toString(), this);
			}
			refs.getTrailer().remove(org.galteza.pdf2.PDFReader.stringTable[45]);		// prevents attempt to load old revisions too
		}
		progress[0] = 0.05f;

		// The xref is loaded, prepare the cipher for decrypting
		if (refs.getTrailer().has(org.galteza.pdf2.PDFReader.stringTable[41]))
			encryptionHandler = createEncryptionHandler((PdfIndirectReference)refs.getTrailer().get(org.galteza.pdf2.PDFReader.stringTable[41]), refs, eh);

		// Now load all the objects
		refs = xref;
		int maxObj = 0;
		do {
			maxObj += refs.size();
			refs = refs.getPrevious();
		} while (refs != null);

		final int[] loaded = new int[1];		// entries loaded by this load instance
		final int[] lastError = new int[1];
		refs = xref;
		final float fmaxObj = maxObj;
		final int maxError = (alreadyRebuiltXRef) ? Integer.MAX_VALUE : 6;
		int nthreads = PDF.getIntProperty(org.galteza.pdf2.PDFReader.stringTable[42]);

		Worker worker = null;
		do {
			worker = new Worker(nthreads, refs.entries()) {
				final ThreadLocal readBuf = new ThreadLocal() {
					protected synchronized Object initialValue() {
						return new ObjectParser(new PdfLexer(input.duplicate()), xref, outputProfile, encryptionHandler);
					}
				};
				public boolean isActive() {
					synchronized(lastError) {
						return lastError[0] < maxError;
					}
				}
				public void action(Object obj, int n) {
					ObjectParser pr = (ObjectParser)readBuf.get();
					XRefTable.Entry entry = (XRefTable.Entry)obj;
					loadObject(entry, pr, lastError, loaded);
					progress[0] = 0.05f + 0.90f*(loaded[0]/fmaxObj);
				}
				public void completed(int threadIndex) {
					readBuf.set(null);
					if (PDF.javaVersion > 4)
						readBuf.remove();
				}
			};
			try {
				worker.start();
			} catch (Exception e) {
				if (e instanceof RuntimeException) throw (RuntimeException)e;
				throw (IOException)e;
			}
		} while((refs = refs.getPrevious()) != null && lastError[0] < maxError);
		if (lastError[0] >= maxError)
			loadXRefChain( startXRef, ignoreXRefs, tryForLinearized, true, progress, eh);
		else if (encryptionHandler != null) {
			encryptionHandler.finishedDecrypt();
			encryptionHandler.setOwner((Object)null);
		}
	}

	final void loadObject(XRefTable.Entry entry, ObjectParser op, int[] lastError, int[] loaded) {
		if (entry.getObject() != null) return;
		int objectNum = entry.getNumber();
		int generation = entry.getGeneration();
		int hint = entry.getOffset();
		if (entry.getStreamNumber() == 0) {
			// An object that fails to parse is replaced by a placeholder and counted as an error
			PDFObject obj = null;
			try {
				obj = op.readObject(hint, objectNum, generation);
			} catch (Exception e) {
				PDF.warning(org.galteza.pdf2.PDFReader.stringTable[34], org.galteza.pdf2.PDFReader.stringTable[36]+objectNum+""+generation+org.galteza.pdf2.PDFReader.stringTable[30]+e);
				obj = PDFObject.NULL;
				outputProfile.addFeature(OutputProfile.Feature.FileIsDamaged);
				synchronized(lastError) {
					lastError[0]++;
				}
			}
			if (obj != null) {
				if (obj instanceof PDFStream && ((PDFStream)obj).getDictionary().has(org.galteza.pdf2.PDFReader.stringTable[4]) && ((PDFStream)obj).getDictionary().getName(org.galteza.pdf2.PDFReader.stringTable[4]).equals(org.galteza.pdf2.PDFReader.stringTable[35])) {
					try {
						ObjectStream os = new ObjectStream((PDFStream)obj, xref, outputProfile);
						entry.setObjectStream(os);
						int subNum = objectNum;
						for (int i=0;i<os.getDeclaredCount();i++) {
							objectNum = os.getOffset(i);
							obj = os.getObject(i);
							entry = xref.getEntry(objectNum, 0);
							if (entry != null && entry.getObject() == null && entry.getStreamNumber() == subNum && entry.getStreamIndex() == i) {
								entry.setObject(obj);
								synchronized(loaded) {
									loaded[0]++;
								}
							}
						}
						os.release();
					} catch (IOException e) {
						PDF.warning(org.galteza.pdf2.PDFReader.stringTable[34], org.galteza.pdf2.PDFReader.stringTable[33]+objectNum+""+generation+org.galteza.pdf2.PDFReader.stringTable[32]+e);
					}
				} else {
					entry.setObject(obj);
					synchronized(loaded) {
						loaded[0]++;
					}
					if (obj instanceof PDFDictionary && !xref.getTrailer().has(org.galteza.pdf2.PDFReader.stringTable[37]) && ((PDFDictionary)obj).has(org.galteza.pdf2.PDFReader.stringTable[4]) &&  ((PDFDictionary)obj).getName(org.galteza.pdf2.PDFReader.stringTable[4]).equals(org.galteza.pdf2.PDFReader.stringTable[31])) {
						// Store the first dictionary of this type in the trailer if it is missing there
						xref.getTrailer().put(org.galteza.pdf2.PDFReader.stringTable[37], obj);
					}
				}
			}
		}
	}

	// Create the encryptionHandler by trying each supplied handler whose filter name matches
	// the document, followed by a StandardEncryptionHandler with an empty password.
	private EncryptionHandler createEncryptionHandler( PdfIndirectReference ref, XRefTable xref, EncryptionHandler[] eh) throws IOException {
		int objnum = ref.getObjectNumber();
		int gennum = ref.getGeneration();
		XRefTable.Entry e = xref.getEntry(objnum, gennum);
		PDFArray id = xref.getTrailer().getArray(org.galteza.pdf2.PDFReader.stringTable[27]);
		PDFDictionary dict = (PDFDictionary)new ObjectParser(lexer, xref, outputProfile, null).readObject(e.getOffset(), objnum, gennum);
		e.setObject(dict);
		if (!dict.has(org.galteza.pdf2.PDFReader.stringTable[23]) || !dict.has("")) {
			throwParseError(org.galteza.pdf2.PDFReader.stringTable[29], this);
		}
		EncryptionHandler ret = null;
		IOException cause = null;
		List l = new ArrayList(Arrays.asList(eh));
		l.add(new StandardEncryptionHandler(""));
		for (int i=0;i<l.size();i++) {
			EncryptionHandler eh2 = (EncryptionHandler)l.get(i);
			if (eh2 != null && dict.getName(org.galteza.pdf2.PDFReader.stringTable[23]).equals(eh2.getFilterName())) {
				EncryptionHandler handler = (EncryptionHandler)eh2.clone();
				handler.setOwner(this);
				handler.setFileId(id==null ? null : id.getString(0).getBytes());
				handler.getRoot().putAll(dict);
				try {
					handler.prepareToDecrypt();
					if (!handler.hasRight(org.galteza.pdf2.PDFReader.stringTable[26]))
						throw new SecurityException(org.galteza.pdf2.PDFReader.stringTable[22]);
					handler.setOwner((Object)null);
					ret = handler;
					cause = null;
					break;
				} catch (IOException ex) {
					if (cause == null)
						cause = ex;
					if (handler.hasRight(org.galteza.pdf2.PDFReader.stringTable[25]) && ret == null)
						ret = handler;
					handler.setOwner((Object)null);
				}
			}
		}
		if (ret == null) {
			IOException nex = new IOException(org.galteza.pdf2.PDFReader.stringTable[28]+dict.getName(org.galteza.pdf2.PDFReader.stringTable[23]).getValue()+org.galteza.pdf2.PDFReader.stringTable[24]);
			if (cause != null)
				try { nex.initCause(cause); } catch (Throwable t) {}
			throw nex;
		}
		ret.setOwner(this);
		return ret;
	}

	// Rebuild the XRef table by scanning the whole file for object headers and trailers.
	// This is used when either the xref data is corrupted or when the first
	// attempt at reading the objects gave too many errors.
	private void rebuildXRef( int startXRef, final XRefTable xref) throws IOException, MalformedPdfException {
		input.seek(startXRef);
		ByteBuffer bb, bb1 = null, bb2 = null;
		int lineposprev = 0, lineposprevprev = 0;
		do {
			int linepos = (int)input.tell();
			bb = lexer.nextToken();
			if (bb != null && bb.equals(org.galteza.pdf2.PDFReader.stringTable[19])) {
				try {
					// the two previous tokens are the object and generation numbers
					xref.addEntry(bb2.parseInt(), bb1.parseInt(), lineposprevprev);
					input.search(PDFObject.toBytes(org.galteza.pdf2.PDFReader.stringTable[20]));
				} catch (NumberFormatException nfe) {
				}
			} else if (bb != null && bb.equals(org.galteza.pdf2.PDFReader.stringTable[11])) {
				input.seek(linepos);
				xref.setTrailer(readTrailer(xref));
			}
			lineposprevprev = lineposprev;
			lineposprev = linepos;
			bb2 = bb1;
			bb1 = (bb == null) ? null : new ByteBuffer(bb);
		} while (bb != null);
	}

	// Read the xref section at the specified position.
	// Returns the trailer dictionary for this xref section.
	private PDFDictionary readXRefSection( int pos, int startXRef, XRefTable xref) throws IOException, MalformedPdfException {
		ByteBuffer bb = null;
		try {
			input.seek(pos+startXRef);
			bb = lexer.nextToken();
		} catch (IOException ioe) {}
		if (bb != null && bb.equals(org.galteza.pdf2.PDFReader.stringTable[12])) {
			int startobj, nobjs;
			int endobj = (int)input.tell();
			bb = lexer.nextToken();
			if (!bb.equals(org.galteza.pdf2.PDFReader.stringTable[11])) do {
				startobj = bb.parseInt();
				nobjs = lexer.nextToken().parseInt();
				for (int i=0,ipos,igen;i<nobjs;i++) {
					try {
						ipos = lexer.nextToken().parseInt()+startXRef;
						igen = lexer.nextToken().parseInt();
					} catch (NumberFormatException nfe) {
						throw new MalformedPdfException(org.galteza.pdf2.PDFReader.stringTable[9]+(startobj+i)+org.galteza.pdf2.PDFReader.stringTable[6]);
					}
					bb = lexer.nextToken();
					if (bb != null && bb.equals("") && ipos != startXRef)	// skip entries with a zero offset
						xref.addEntry(startobj+i, igen, ipos);
				}
				endobj = (int)input.tell();
				bb = lexer.nextToken();
			} while (bb.charAt(0) >= '1' && bb.charAt(0) <= '9');
			input.seek(endobj);
			return readTrailer(xref);
		} else {
			// Read the xref stream object.
			PDFStream stream = null;
			ByteBuffer bb2 = (bb==null) ? null : new ByteBuffer(bb);
			try {
				bb = lexer.nextToken();
				bb = lexer.nextToken();
				stream = (PDFStream)new ObjectParser(lexer, xref, outputProfile, null).readNext();
				if (!stream.getDictionary().getName(org.galteza.pdf2.PDFReader.stringTable[4]).equals(org.galteza.pdf2.PDFReader.stringTable[3]))
					stream = null;
			} catch (Exception  e) {}
			if (stream == null) {
				throw new MalformedPdfException(org.galteza.pdf2.PDFReader.stringTable[2]+(pos+startXRef)+org.galteza.pdf2.PDFReader.stringTable[5]+bb2+"");
			}
			// Note an xref stream is used
			outputProfile.addFeature(OutputProfile.Feature.CompressedXRef);

			PDFArray w = stream.getDictionary().getArray("");
			PDFArray idxs = stream.getDictionary().getArray(org.galteza.pdf2.PDFReader.stringTable[0]);
			if (idxs==null) {
				idxs = new PDFArray(2);
				idxs.add(new PDFNumber(0));
				idxs.add(stream.getDictionary().getNumber(org.galteza.pdf2.PDFReader.stringTable[7]));
			}

			// Each entry is three big-endian fields of the widths given in the first array
			int wItem1 = w.getNumber(0).intValue();
			int wItem2 = w.getNumber(1).intValue();
			int wItem3 = w.getNumber(2).intValue();
			long entryWidth = (long)wItem1 + wItem2 + wItem3;
			if (wItem1 < 0 || wItem2 < 0 || wItem3 < 0 || entryWidth == 0 || entryWidth > Integer.MAX_VALUE)
				throw new MalformedPdfException(org.galteza.pdf2.PDFReader.stringTable[2]+(pos+startXRef)+org.galteza.pdf2.PDFReader.stringTable[5]+bb2+"");
			int i = 0;
			int c = 0;
			InputStream si = stream.getInputStream();
			do {
				int pos2 = idxs.getNumber(i++).intValue();
				int len = idxs.getNumber(i++).intValue()+pos2;
				for (;pos2<len && c>=0;pos2++) {
					int type = (wItem1==0) ? 1 : 0, field2 = 0, field3 = 0;
					int x;
					for (x=0;x<wItem1 && c>=0;x++)
						type = (type<<8)+ ((c = si.read())&255);
					for (;x<wItem1+wItem2 && c>=0;x++)
						field2 = (field2<<8)+ ((c = si.read())&255);
					for (;x<wItem1+wItem2+wItem3 && c>=0;x++)
						field3 = (field3<<8)+ ((c = si.read())&255);
					if (c < 0)
						break;
					if (type == 1)
						xref.addEntry(pos2, field3, field2);
					else if (type == 2)
						xref.addCompressedEntry(pos2, field2, field3);
				}
			} while(i<idxs.size() && c>=0);
			si.close();
			PDFDictionary ret = new PDFDictionary();
			ret.putAll(stream.getDictionary());
			ret.remove(org.galteza.pdf2.PDFReader.stringTable[4]);
			ret.remove(org.galteza.pdf2.PDFReader.stringTable[7]);
			ret.remove(org.galteza.pdf2.PDFReader.stringTable[0]);
			ret.remove("");
			ret.remove(org.galteza.pdf2.PDFReader.stringTable[10]);
			input.search(PDFObject.toBytes(org.galteza.pdf2.PDFReader.stringTable[1]));
			lexer.skipWhitespace();
			ret.put(org.galteza.pdf2.PDFReader.stringTable[8], new PDFNumber(input.tell()));
			return ret;
		}
	}

	// Read a trailer object that starts at the current lexer position
	private PDFDictionary readTrailer( XRefTable xref) throws IOException, MalformedPdfException {
		ByteBuffer bb = lexer.nextToken();
		if (bb != null && !bb.equals(org.galteza.pdf2.PDFReader.stringTable[11]))
			throw new MalformedPdfException(org.galteza.pdf2.PDFReader.stringTable[21]+bb+"");
		PDFDictionary ret = (PDFDictionary) new ObjectParser(lexer, xref, outputProfile, null).readNext();
		bb = lexer.nextToken();
		bb = lexer.nextToken();
		lexer.skipWhitespace();
		ret.put(org.galteza.pdf2.PDFReader.stringTable[8], new PDFNumber(lexer.tell()));
		return ret;
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// First step of decoding the string table
	@SuppressWarnings("cast")
	private static char[] toCharArrayXor(String s) {
		char[] t = s.toCharArray();
		if (t.length<2) t[0]=(char)((int)t[0]^(int)97);
		return t;
	}

	// Second step of decoding the string table
	@SuppressWarnings("cast")
	private static String decodeString(char[] x) {
		for(int i = 0,y=x.length;i<y;i++) {
			switch(i%5) {
				case 0: x[i] ^= (char)95; break;
				case 1: x[i] ^= (char)112; break;
				case 2: x[i] ^= (char)68; break;
				case 3: x[i] ^= (char)19; break;
				default: x[i] ^= (char)97; break;
			}
		}
		return new String(x).intern();
	}

	private static class MalformedPdfException extends Exception {
		public MalformedPdfException(String msg) {
			super(msg);
		}
	}
}
