/*
 * Key extractor for page columns: each column sorts by its column position, with the tolerance
 * handed to the base KeyExtractor.
 */
package org.galteza.pdf2;

class ColumnKeyExtractor extends PageExtractor.KeyExtractor<PageExtractor.Column> {
    final PageExtractor extractor;

    ColumnKeyExtractor(PageExtractor extractor, float tolerance) {
        super(tolerance);
        this.extractor = extractor;
    }

    @Override
    float sortKey(PageExtractor.Column f) {
        return f.getColumnPosition();
    }
}
