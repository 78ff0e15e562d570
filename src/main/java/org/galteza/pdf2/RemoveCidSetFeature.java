package org.galteza.pdf2;

import java.util.List;

final class RemoveCidSetFeature extends OutputProfile.Feature {

    RemoveCidSetFeature(String id, String name, int position, boolean permanent){
        super(id,name,position,permanent);
    }
    
    /**
     * Removes the CIDSet from the descriptor of the first descendant font of each Type0 font, and
     * reports how many were removed.
     */
    @Override
    String apply(PDF pdf, OutputProfile profile, OutputProfile target){
    	int num = 0;
		List<PDFFont> r = getAllResources(pdf, new RemoveCidSetFontMatcher(this));
		for(int i=0;i<r.size();i++){
			PDFFont font = r.get(i);
			if(font.getName("Subtype").matches("Type0")){
				if(font.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor").remove("CIDSet")!=null){
					num++;
				}
			}
		}
        return num+" CIDTrueType Font(s) CIDSet's were removed";
    }


}
