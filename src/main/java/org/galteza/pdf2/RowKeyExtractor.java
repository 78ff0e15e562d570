/*
 * Key extractor for page rows: each row sorts by its row position, with the tolerance and
 * top2bottom flag handed to the base KeyExtractor.
 */
package org.galteza.pdf2;

class RowKeyExtractor extends PageExtractor.KeyExtractor<PageExtractor.Row> {

    final PageExtractor extractor;

    RowKeyExtractor(PageExtractor extractor, float tolerance, boolean top2bottom) {
        super(tolerance, top2bottom);
        this.extractor = extractor;
    }

    @Override
    float sortKey(PageExtractor.Row f) {
        return f.getRowPosition();
    }
}
