/*
 * Runnable that puts a prepared EmbeddedFiles dictionary into the Names dictionary of the document
 * catalog.
 */
package org.galteza.pdf2;

class EmbeddedFilesInitializer implements Runnable {
	final PDF pdf;
	final PdfTypedDictionary embeddedFiles;

	EmbeddedFilesInitializer(PDF pdf, PdfTypedDictionary embeddedFiles){
		this.pdf = pdf;
		this.embeddedFiles = embeddedFiles;
	}

	public void run(){
		// An existing EmbeddedFiles entry is kept; the prepared one is added only when none is
		// present.
		if(pdf.getTrailerDictionary("Root").getDictionary("Names").getDictionary("EmbeddedFiles")==null)
			pdf.getTrailerDictionary("Root").getDictionary("Names").put("EmbeddedFiles", embeddedFiles);
	}

}
