/*
 * Output-profile feature that gathers the PDF's font resources through a font matcher, walks the
 * list and returns a message built from its numAdded count of fonts that had metadata created.
 */
package org.galteza.pdf2;

import java.util.List;

final class AddMetadataFeature extends OutputProfile.Feature {

    AddMetadataFeature(String id, String name, int position, boolean permanent){
        super(id,name,position,permanent);
    }
    
    @Override
    String apply(PDF pdf, OutputProfile profile, OutputProfile target){
		int numAdded = 0;
		List<PDFFont> r = getAllResources(pdf, new AddMetadataFontMatcher(this));
		for(int i=0;i<r.size();i++){
			PDFFont w = r.get(i);
		}
		return numAdded+" font(s) had Metadata created";
    }
    
}
