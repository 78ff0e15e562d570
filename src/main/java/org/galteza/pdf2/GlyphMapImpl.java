/*
 * Character-to-glyph mapping for an OpenType font: glyph ids come from the font tables and pass
 * through the CFF's toGlyph when a CID-keyed CFF is given, and CIDs equal glyph ids.
 */
package org.galteza.pdf2;

class GlyphMapImpl extends CIDEncoding.CIDMapping {

	final CFFFont cff;
	final OpenTypeFont font;

	GlyphMapImpl(OpenTypeFont font, CIDEncoding encoding, CFFFont cff){
		encoding.super();
		this.font = font;
		this.cff = cff;
	}

	@Override
	int getGlyph(int c){
		int id = font.tables.getGlyphIndex(c);
		if(cff!=null && cff.isCid())
			id = cff.toGlyph(id);
		return id;
	}

	@Override
	int getCid(int g){
		return g;
	}
	
	@Override
	int[] getLastCids(){
		// With 300 glyphs this returns {299}, the highest valid id.
		int n = (cff!=null && cff.isCid()) ? cff.getGlyphCount() : font.tables.getNumGlyphs();
		return new int[]{n-1};
	}

}
