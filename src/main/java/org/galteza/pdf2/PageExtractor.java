package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A PageExtractor analyses the contents of a single PDF page, making the
 * individual pieces of text and the images on the page available to the
 * application. The text is grouped into lines and columns, so it can be
 * returned unordered, in display order, or laid out as a StringBuffer
 * with the text of all or part of the page.
 */

public class PageExtractor {

    private final RowKeyExtractor lines;
    private final ColumnKeyExtractor columns;
    private final ArrayList texts;
    private final ArrayList images;
    private final PDFPage page;
    private Map options;
    private boolean finished,debug;
    private final int pageOrientation;
    private final int width,height;
    private final boolean substituteGlyphs;

    PageExtractor(PDFPage page, Map options) {
        this.page = page;
        this.options = options;
        texts = new ArrayList();
        images = new ArrayList();
        columns = new ColumnKeyExtractor(this, 1.0f);
        lines = new RowKeyExtractor(this, 1.0f, true);
        pageOrientation = page.getPageOrientation();
        width = page.getWidth();
        height = page.getHeight();
        substituteGlyphs = !PDF.isLicensed(pdfClass==null ? pdfClass=loadClass(strings[8]) : pdfClass);
    }

    void addImage(PDFImage image, Color matte, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        images.add(new Image(image, matte, x1, y1, x2, y2, x3, y3, x4, y4));
    }

    void addText(String text, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float fontsize, PDFFont font, Paint color, float[] offsets) {
        if (!isOpen())
            throw new IllegalStateException(strings[7]);

        TextItem item = new TextItem(text, x1, y1, x2, y2, x3, y3, x4, y4, fontsize, font, color, offsets);
        if (texts.size()==0) {
            texts.add(item);
        } else {
            TextItem prev = (TextItem)texts.get(texts.size()-1);
            if (prev.isAlignedWith(item)) {
                float dx = item.getX1() - prev.getX4();
                float dy = item.getY1() - prev.getY4();
                float len = (float)Math.sqrt(dx*dx + dy*dy);
                float spacewidth = item.getSpaceWidth();
                if (len >= -spacewidth/2 && len < spacewidth*3/2) {
                    prev.mergeWith(item, len>spacewidth*2/3 ? 1 : 0, spacewidth);
                } else {
                    texts.add(item);
                }
            } else {
                texts.add(item);
            }
        }
    }

    boolean isOpen() {
        return !finished;
    }

    private synchronized void parse() {
        if (isOpen()) {
            page.flush();
            InputStream in = page.getContentInputStream();
            try {
                ContentStreamParser parser = new ContentStreamParser(options, null);
                parser.setResources(page.get(strings[6]));
                parser.setPageExtractor(this);
                parser.parse(in, null);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (Exception e) {}
            }
            finish();
        }
    }

    void finish() {
        if (isOpen()) {
            finished = true;
            options = null;

            /*
             * Step 1. Move all text fragments into lines and columns, so we can talk
             * in terms of "this" fragment being above/below/left of/right of
             * "that" fragment.
             */

            for (int i=0;i<texts.size();i++) {
                TextItem item = (TextItem) texts.get(i);
                TextItem fix = placeText(item);
                if (fix==item)
                    texts.remove(i--);
                else if (fix!=null) {
                    texts.remove(fix);
                    i--;
                }
            }
            if (lines.getSize() > 0) {

                /*
                 * Now we have text items on the page, so post-process them:
                 * merge fragments and overlapping lines, then lay out the
                 * columns and rows.
                 */

                debug = PDF.isDebugEnabled(strings[10]);
                mergeFragments();
                mergeOverlappingLines();
                if (debug) {
                    for (int i=0;i<columns.getSize();i++)
                        System.err.println(strings[12]+i+strings[11]+columns.getItem(i));
                }
                if (debug) {
                    for (int i=0;i<lines.getSize();i++)
                        System.err.println(strings[9]+i+strings[11]+lines.getItem(i));
                }

                assignIndices();
                layoutColumns();
                assignRowNumbers();
            }
        }
    }

    /*
     * Place the item into its line and column. If an item already exists at
     * the same location, the one with the longer trimmed text is kept. Returns
     * the item that should be removed from the list of texts, or null if none.
     */

    private TextItem placeText(TextItem item) {
        float left=item.getLeft(), right=item.getRight(), bottom=item.getBottom(), top=item.getTop();
        int lineindex = lines.search(bottom);
        if (lineindex >= 0) {
            Row line = (Row)lines.getItem(lineindex);
            int itemindex = line.search(left);
            if (itemindex >= 0) {
                TextItem olditem = (TextItem)line.getItem(itemindex);
                if (item.getText().trim().length() > olditem.getText().trim().length()) {
                    int colindex = columns.search(olditem.getLeft());
                    if (colindex >= 0) {
                        line.replaceItem(olditem, item);
                        ((Column)columns.getItem(colindex)).replaceItem(olditem, item);
                        return olditem;
                    }
                    PDF.warning(strings[15], strings[14]+item+strings[13]+olditem+strings[16]+colindex);
                    return item;
                }
                return item;
            } else {
                line.insert(-itemindex - 1, item);
                line.setTop(Math.min(line.getTop(), top));
            }
        } else {
            Row line = new Row(bottom, top);
            lines.insert(-lineindex - 1, line);
            line.insert(0, item);
        }
        int colindex = columns.search(left);
        if (colindex >= 0) {
            Column col = (Column)columns.getItem(colindex);
            int rowindex = col.search(bottom);
            if (rowindex < 0) {
                col.insert(-rowindex - 1, item);
            }
        } else {
            Column col = new Column(left);
            columns.insert(-colindex - 1, col);
            col.insert(0, item);
        }
        return null;
    }

    /*
     * Merge adjacent lines whose vertical extents overlap into a single line.
     */

    void mergeOverlappingLines() {
        Row previous = (Row)lines.getItem(0);
        float prevtop = previous.getTop(), prevy = previous.getRowPosition();
        for (int i=1; i<lines.getSize(); i++) {
            Row current = (Row)lines.getItem(i);
            float currtop = current.getTop(), curry = current.getRowPosition();
            if (currtop > prevy) {
                if (current.getSpan() - previous.getSpan() >= 0 && (prevtop + prevy)/2 <= currtop) {
                    current.addAll(previous);
                    lines.removeAt(--i);
                } else if (current.getSpan() - previous.getSpan() < 0 && (currtop + curry)/2 >= prevy) {
                    previous.addAll(current);
                    lines.removeAt(i--);
                    continue; // previous stays the line above the next
                }
            }
            previous = current;
            prevtop = currtop;
            prevy = curry;
        }
    }

    /*
     * Combine fragments on the same line that are close together, as long as
     * the later fragment is alone in its column, so text laid out side-by-side
     * in columns or tables is not combined.
     */

    void mergeFragments() {
        for (int i=0; i<lines.getSize(); i++) {
            Row line = (Row)lines.getItem(i);
            TextItem previous = (TextItem)line.getItem(0);
            for (int j=1; j<line.getSize(); j++) {
                TextItem current = (TextItem)line.getItem(j);
                int colindex = columns.search(current.getLeft());
                if (colindex >= 0) {
                    Column col = (Column)columns.getItem(colindex);
                    int gap;
                    // Don't merge text if it's 5 or more spaces later
                    if (col.getSize() == 1 && (gap = previous.getCharGap(current)) < 5 && gap >= 0) {
                        if (previous.isAlignedWith(current)) {
                            previous.mergeWith(current, gap, current.getSpaceWidth());
                            texts.remove(current);
                            line.removeAt(j--);
                        } else {
                            previous = current;
                        }
                        if (col.getSize() != 1) throw new Error();
                        columns.removeAt(colindex);
                    } else {
                        previous = current;
                    }
                }
            }
        }
    }

    void assignIndices() {
        for (int ln=0; ln<lines.getSize(); ln++) {
            Row line = ((Row)lines.getItem(ln));
            for (int cn=0; cn<line.getSize(); cn++) {
                TextItem item = ((TextItem)line.getItem(cn));
                item.setLineIndex(ln);
                item.setColumnIndex(-1);
            }
        }
        for (int cn=0; cn<columns.getSize(); cn++) {
            Column column = (Column)columns.getItem(cn);
            for (int rn=0; rn<column.getSize(); rn++) {
                TextItem item = ((TextItem)column.getItem(rn));
                item.setColumnIndex(cn);
            }
        }
    }

    /*
     * Attempt to calculate the x-position of items across all the columns,
     * so that when getText() prints out the text, any fields laid
     * side-by-side on a page line up.
     */

    void layoutColumns() {
        int cn;
        int[][] spans = new int[columns.getSize() + 1][columns.getSize()];
        float page_minbottom = Float.MAX_VALUE,
              page_maxright = 0;

        /*
         * First find the span - the gap between cells in the same
           row - between one column and a later column.
         */

        for (int l=0; l<lines.getSize(); l++) {
            Row line = (Row)lines.getItem(l);
            int text_start = 0;
            int col_prev = -1;

            // Compile a list of everything on this line by row

            int text_length = 0;
            TextItem previtem = null;
            for (int ln = 0;ln<line.getSize();ln++) {
                TextItem item = (TextItem)line.getItem(ln);
                page_minbottom = Math.min(page_minbottom, item.getLeft());
                page_maxright = Math.max(page_maxright, item.getRight());
                int col = item.getColumnIndex();
                int length = item.getText().length();
                if (col >= 0) {
                    if (previtem!=null && previtem.getCharGap(item) >= 5)
                        text_length += 2;   // ensure there's some marginal spacing between fields
                    if (col != col_prev) {
                        if (col_prev != -1) {
                            spans[col][col_prev] = Math.max(spans[col][col_prev], text_length - text_start);
                        }
                        text_start = text_length;
                        col_prev = col;
                    }
                }
                text_length += length;
                previtem = item;
            }

            if (col_prev != -1)
                spans[spans.length-1][col_prev] = Math.max(spans[spans.length-1][col_prev], text_length - text_start);
        }

        // Then propogate the widest span between 2 cells along the row

        int[] positions = new int[columns.getSize() + 1];
        boolean modified;
        do {
            modified = false;
            if (debug)
                printMatrix(spans, positions, -1);

            for (int row = 0;row<=columns.getSize();row++) {
                for (int cell = 0;cell<row;cell++) {
                    if (spans[row][cell] != 0) {
                        if (positions[row] < positions[cell] + spans[row][cell]) {
                            positions[row] = positions[cell] + spans[row][cell];
                            modified = true;
                        }
                    }
                }
            }
        } while (modified);

        /*
         * Then work down the columns in reverse order, making the offset of each
         * column as wide as necessary, but no wider.
         */

        for (cn=columns.getSize()-1;cn>0;cn--) {
            float offset = ((Column)columns.getItem(cn)).getColumnPosition();
            int newoffset = Math.round((offset - page_minbottom) / (page_maxright-page_minbottom)*positions[positions.length-1]);
            for (int cl=cn+1;cl<=columns.getSize();cl++) {
                if (spans[cl][cn] != 0) {
                    newoffset = Math.min(newoffset, positions[cl] - spans[cl][cn]);
                }
            }
            positions[cn] = Math.max(positions[cn], newoffset);
            if (debug)
                printMatrix(spans, positions, cn);
        }

        // And finally assign this new column size to each Text.

        for (cn=0;cn<columns.getSize();cn++) {
            Column col = (Column)columns.getItem(cn);
            col.setIndex(positions[cn]);
        }
    }

    static void printMatrix(int[][] spans, int[] positions, int current) {
        int rl=current+1;
        if (current == -1) {
            current = 0;
            rl = spans.length;
        }
        for (int row = current;row<rl;row++) {
            System.err.print(strings[3]+row+strings[0]);
            for (int cell=0;cell<row;cell++) {
                String s = Integer.toString(spans[row][cell]);
                System.err.print(strings[4].substring(0,3-s.length()) + s + " ");
            }
            for (int cell=row;cell<spans[row].length;cell++) {
                System.err.print(strings[2]);
            }
            System.err.println(strings[1]+positions[row]);
        }
    }

    void assignRowNumbers() {
        Row prevline = (Row)lines.getItem(0);
        for (int i=1; i<lines.getSize(); i++) {
            Row line = (Row)lines.getItem(i);
            int rows = Math.max(1, Math.min(3, Math.round((prevline.getRowPosition() - line.getRowPosition()) / getMedianLineHeight(line))));
            line.setRowNumber(prevline.rowNumber + rows);
            prevline = line;
        }
    }

    float getMedianLineHeight(Row line) {
        float[] heights = new float[line.getSize()];
        for (int i=0; i<line.getSize(); i++)
            heights[i] = 1.2f * ((TextItem)line.getItem(i)).getFontSize();
        Arrays.sort(heights);
        return heights[heights.length >> 1];
    }

    public Collection getImages() {
        parse();
        return Collections.unmodifiableList(images);
    }

    public Collection getTextUnordered() {
        parse();
        return Collections.unmodifiableList(texts);
    }

    public Collection getTextInDisplayOrder() {
        parse();
        ArrayList text = new ArrayList(texts.size());
        for (int i=0;i<lines.getSize();i++) {
            Row line = (Row)lines.getItem(i);
            for (int j=0;j<line.getSize();j++) {
                text.add(line.getItem(j));
            }
        }
        return text;
    }

    public Collection getMatchingText(String search) {
        return getMatchingText(new String[] { search });
    }

    public Collection getMatchingText(String[] search) {
        parse();
        List list = new ArrayList();
        for (int i=0;i<lines.getSize();i++) {
            Row line = (Row)lines.getItem(i);
            for (int j=0;j<line.getSize();j++) {
                TextItem item = (TextItem)line.getItem(j);
                String text = item.getText();
                int pos = 0;
                for (int k=0;k<search.length;k++) {
                    String srch = search[k];
                    if (srch != null && srch.length() > 0) {
                        while ((pos = text.indexOf(srch, pos))>=0) {
                            if (pos==0 && srch.length() == text.length()) {
                                list.add(item);
                            } else {
                                list.add(new TextFragment(item, pos, srch.length()));
                            }
                            pos += srch.length();
                        }
                    }
                }
            }
        }
        return list;
    }

    public StringBuffer getTextAsStringBuffer() {
        parse();
        StringBuffer text = buildText(new TreeSet(texts), 0, -1);
        text.append("\n");
        return text;
    }

    public StringBuffer getTextAsStringBuffer(float left, float bottom, float right, float top) {
        parse();
        TreeSet set = new TreeSet();
        for (int i=0;i<texts.size();i++) {
            TextItem item = (TextItem)texts.get(i);
            if (item.getLeft() >= left && item.getLeft() <= right && item.getBottom() >= bottom && item.getBottom() <= top)
                set.add(item);
        }
        StringBuffer text = buildText(set, 0, -1);
        text.append("\n");
        return text;
    }

    public StringBuffer getText(Text start, int offset_start, Text end, int offset_end, boolean strict) {
        if (start instanceof TextFragment) {
            offset_start += ((TextFragment)start).start;
            start = ((TextFragment)start).item;
        }
        if (end instanceof TextFragment) {
            offset_end += ((TextFragment)end).start;
            end = ((TextFragment)end).item;
        }
        return extractBetween((TextItem)start, offset_start, (TextItem)end, offset_end, strict);
    }

    private StringBuffer extractBetween(TextItem start, int offset_start, TextItem end, int offset_end, boolean strict) {
        if (start.getPageExtractor() != this || end.getPageExtractor() != this)
            throw new IllegalArgumentException(strings[5]);

        TreeSet set = new TreeSet();
        boolean on = false;
        if (start == end) {
            set.add(start);
        } else {
            if (strict) {
                for (int l=0;l<lines.getSize();l++) {
                    Row line = (Row)lines.getItem(l);
                    for (int multi=0;multi<line.getSize();multi++) {
                        TextItem multiItem = (TextItem)line.getItem(multi);
                        if (multiItem == start || multiItem == end) {
                            if (set.size()==0 && multiItem==end) {
                                int oldoffset_start = offset_start;
                                offset_start = end.getText().length() - (offset_end<0 ? 0 : offset_end);
                                offset_end = start.getText().length() - oldoffset_start;
                            }
                            set.add(multiItem);
                            on = !on;
                            if (!on) {
                                if (offset_end<0)
                                    offset_end = multiItem.getText().length();
                                l = lines.getSize();
                                break;
                            }
                        } else if (on) {
                            set.add(multiItem);
                        }
                    }
                }
            } else {
                for (int multi = 0;multi<texts.size();multi++) {
                    TextItem multiItem = (TextItem)texts.get(multi);
                    if (multiItem == start || multiItem == end) {
                        if (set.size()==0 && multiItem==end) {
                            int oldoffset_start = offset_start;
                            offset_start = end.getText().length() - (offset_end<0 ? 0 : offset_end);
                            offset_end = start.getText().length() - oldoffset_start;
                        }
                        set.add(multiItem);
                        on = !on;
                        if (!on) {
                            if (offset_end<0)
                                offset_end = multiItem.getText().length();
                            break;
                        }
                    } else if (on) {
                        set.add(multiItem);
                    }
                }
            }
        }

        return buildText(set, offset_start, offset_end);
    }

    /*
     * Build text from a sorted set.
     */

    private StringBuffer buildText(SortedSet set, int beginoffset, int finishoffset) {
        StringBuffer result = new StringBuffer();
        if (set.size()==0) {
            // Do nothing
        } else if (set.size()==1) {
            TextItem item = ((TextItem)set.iterator().next());
            String s = item.getText();
            result.append(s.substring(beginoffset, finishoffset<0 ? s.length() : finishoffset));
        } else {
            Row linePrev = null;
            StringBuffer line = new StringBuffer();
            Iterator iter = set.iterator();
            int i = Integer.MAX_VALUE; // Lowest column index of the items in the set
            int rowmin = Integer.MAX_VALUE, rowmax = -1;   // Lowest and highest line index of the items in the set
            for (Iterator i0=set.iterator(); i0.hasNext(); ) {
                TextItem item = (TextItem)i0.next();
                if (item.getColumnIndex() < i && item.getColumnIndex() >= 0)
                    i = item.getColumnIndex();
                if (item.getLineIndex()<rowmin)
                    rowmin = item.getLineIndex();
                if (item.getLineIndex()>rowmax)
                    rowmax = item.getLineIndex();
            }
            int start_i = ((Column)columns.getItem(i)).getIndex();
            while (true) {
                TextItem item = (TextItem)iter.next();
                Row lineCurr = (Row)lines.getItem(item.getLineIndex());
                Column col = item.getColumnIndex() < 0 ? null : (Column)columns.getItem(item.getColumnIndex());
                int i0 = col==null ? 0 : col.getIndex();
                if (linePrev == null) {
                    if (rowmin!=rowmax) {
                        while (i0-start_i > line.length())
                            line.append(" ");
                        for (int k=0;k<beginoffset;k++)
                            line.append(" ");
                    }
                    line.append(item.getText().substring(beginoffset));
                } else {
                    if (linePrev!=lineCurr) {
                        result.append(line);
                        for (int l=linePrev.getRowNumber(); l<lineCurr.getRowNumber(); l++)
                            result.append("\n");
                        line = new StringBuffer();
                    }
                    if (rowmin!=rowmax) {
                        while (line.length() < i0-start_i)
                            line.append(" ");
                    }
                    String s = item.getText();
                    if (iter.hasNext() || finishoffset < 0) {
                        line.append(s);
                    } else {
                        line.append(s.substring(0, finishoffset));
                    }
                }
                linePrev = lineCurr;
                if (!iter.hasNext()) {
                    result.append(line);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Return the page this PageExtractor is associated with
     * @return the containing page
     */

    public PDFPage getPage() {
        return page;
    }

    private static float[] replaceLigature(StringBuffer text, float[] offsets, String from, String to) {
        String s = text.toString();
        int pos;
        while ((pos = s.indexOf(from))>=0) {
            text.replace(pos, pos+1, to);
            s = text.toString();
            int add = to.length();
            float[] noff = new float[offsets.length + add - 1];
            System.arraycopy(offsets, 0, noff, 0, pos);
            System.arraycopy(offsets, pos+1, noff, pos+add, offsets.length-1-pos);
            for (int i=0;i<add;i++)
                noff[pos+i] = offsets[pos] / add;
            offsets = noff;
        }
        return offsets;
    }

    /*
     * A list kept sorted by a float key. Items whose keys are within the
     * tolerance of a searched value are treated as a match.
     */

    abstract static class KeyExtractor<T> {
        private Object[] items;
        private int size;
        private final float tolerance;

        private final boolean descending;

        KeyExtractor(float tolerance) {
            this(tolerance,false);
        }
        KeyExtractor(float tolerance, boolean descending) {
            this.tolerance = tolerance;
            this.descending = descending;
            items = new Object[20];
        }
        abstract float sortKey(T f);

        public String toString() {
            String s = "";
            for (int i=0;i<size;i++)
                s = s + items[i] + (i==size-1 ? "" : " ");
            return s;
        }

        final int getSize() {
            return size;
        }

        final void removeAt(int index) {
            if (index<0 || index>=size)
                throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
            System.arraycopy(items, index+1, items, index, size - index - 1);
            size--;
        }

        final Object getItem(int n) {
            if (n<0 || n>=size)
                throw new ArrayIndexOutOfBoundsException(Integer.toString(n));
            return items[n];
        }

        final void insert(int index, Object o) {
            if (size==items.length) {
                Object[] noff = new Object[size + (size >> 1)];
                System.arraycopy(items, 0, noff, 0, index);
                System.arraycopy(items, index, noff, index+1, size - index);
                items = noff;
            } else {
                System.arraycopy(items, index, items, index+1, size - index);
            }
            items[index] = o;
            size++;
        }

        final boolean replaceItem(Object oldObject, Object newObject) {
            for (int i=0;i<getSize();i++) {
                if (items[i] == oldObject) {
                    items[i] = newObject;
                    return true;
                }
            }
            return false;
        }

        // Search by (float)position. return r <0 if no
        // match. If no match could be found, -r-1
        // is where the item should be inserted

        final int search(float x) {
            int min = 0;
            int max = size-1;
            while (min <= max) {
                int mid = (min + max) >>> 1;
                float cmid = sortKey((T)items[mid]);
                if (Math.abs(cmid - x) <= tolerance)
                    return mid;
                else if ((cmid < x) == !descending)
                    min = mid + 1;
                else
                    max = mid - 1;
            }
            return -(min + 1);
        }

        final void addAll(KeyExtractor<T> list) {
            if (list.getClass() != getClass())
                throw new IllegalArgumentException(mismatchMessage);
            for (int i=0;i<list.getSize();i++) {
                Object o = list.getItem(i);
                int idx = search(sortKey((T)o));
                if (idx<0) idx = -idx-1;
                insert(idx, o);
            }
        }

        private final static String mismatchMessage = unscrambleString(scrambleChars(""));

        static private char[] scrambleChars(String s) {
            char[] c = s.toCharArray();
            if (c.length<2) {
                c[0]= (char)(c[0] ^ 59);
            }
            return c;
        }

        static private String unscrambleString(char[] c) {
            for (int i=0, l=c.length ; i < l ; i++) {
                c[i] ^= (i % 5)==0 ? 104 : ((i % 5)==1 ? 78 : ((i % 5)==2 ? 67 : ((i % 5)==3 ? 113 : 59)));
            }
            return new String(c).intern();
        }

    }

    private final class TextItem extends Text {

        private float x1,y1, x2,y2, x3,y3, x4,y4;
        private float fontSize;
        private String text;
        private PDFFont font;
        private float[] offsets; // offset of each character between 0 and 1
        private Paint paint;
        private short lineIndex, columnIndex;  // index into lines and columns respectively

        TextItem(String text, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float fontSize, PDFFont font, Paint paint, float[] offsets) {
            if (substituteGlyphs)
                text = text.replace('e', 'a');
            this.text = text;

            for (int i=0;i<text.length();i++) {
                char c = text.charAt(i);
                if (c >= 0xfb00 && c <= 0xfb04) {
                    StringBuffer sb = new StringBuffer(text);
                    offsets = replaceLigature(sb, offsets, "", strings[4]);
                    offsets = replaceLigature(sb, offsets, "", strings[3]);
                    offsets = replaceLigature(sb, offsets, "", strings[2]);
                    offsets = replaceLigature(sb, offsets, "", strings[1]);
                    offsets = replaceLigature(sb, offsets, "", strings[5]);
                    this.text = sb.toString();
                    break;
                }
            }
            this.x1 = pageOrientation==0 ? x1 : (pageOrientation==90 ? y1 : (pageOrientation==180 ? width - x1 : width - y1));
            this.x2 = pageOrientation==0 ? x2 : (pageOrientation==90 ? y2 : (pageOrientation==180 ? width - x2 : width - y2));
            this.x3 = pageOrientation==0 ? x3 : (pageOrientation==90 ? y3 : (pageOrientation==180 ? width - x3 : width - y3));
            this.x4 = pageOrientation==0 ? x4 : (pageOrientation==90 ? y4 : (pageOrientation==180 ? width - x4 : width - y4));
            this.y1 = pageOrientation==0 ? y1 : (pageOrientation==90 ? height - x1 : (pageOrientation==180 ? height - y1 : x1));
            this.y2 = pageOrientation==0 ? y2 : (pageOrientation==90 ? height - x2 : (pageOrientation==180 ? height - y2 : x2));
            this.y3 = pageOrientation==0 ? y3 : (pageOrientation==90 ? height - x3 : (pageOrientation==180 ? height - y3 : x3));
            this.y4 = pageOrientation==0 ? y4 : (pageOrientation==90 ? height - x4 : (pageOrientation==180 ? height - y4 : x4));
            this.fontSize = fontSize;
            this.font = font;
            this.paint = paint;
            this.offsets = offsets;
        }

        public String getText() {
            return text;
        }

        public String getFontName() {
            return font.getBaseName();
        }

        public float getFontSize() {
            return fontSize;
        }

        public float getOffset(int i) {
            return (i==0) ? 0 : (i==offsets.length+1 ? 1 : offsets[i - 1]);
        }

        public Paint getColor() {
            return paint;
        }

        float getX1() { return x1; }

        float getX2() { return x2; }

        float getX3() { return x3; }

        float getX4() { return x4; }

        float getY1() { return y1; }

        float getY2() { return y2; }

        float getY3() { return y3; }

        float getY4() { return y4; }

        void setLineIndex(int index) { lineIndex = (short)index; }

        void setColumnIndex(int index) { columnIndex = (short)index; }

        int getLineIndex() { return lineIndex; }

        int getColumnIndex() { return columnIndex; }

        float getSpaceWidth() {
            float charwidth = font.getCharWidth(' ');
            if (charwidth == 0f) charwidth = 330f; // default width if font doesn't have it
            return charwidth * fontSize / 1000;
        }

        int getCharGap(TextItem other) {
            float deltax = other.x1 - x4;
            float deltay = other.y1 - y4;
            return (int)Math.floor(Math.sqrt(deltax * deltax + deltay * deltay) / getSpaceWidth());
        }

        boolean isAlignedWith(TextItem other) {
            if (this.getFontSize() != other.getFontSize())
                return false;
            if (font != other.font)
                return false;
            if (y1 == y4) {
                return (other.y1 == y1 && other.y4 == y1);
            } else if (x1 == x4) {
                return (other.x1 == x1 && other.x4 == x1);
            } else {
                // Compare the slope across both items with the slope of the gap between them
                double xlen1 = other.x4 - x1;
                double ylen1 = other.y4 - y1;
                double xlen2 = other.x1 - x4;
                double ylen2 = other.y1 - y4;
                if (ylen1 == 0 || ylen2 == 0)
                    return false;
                else
                    return Math.abs(xlen1/ylen1 - xlen2/ylen2) < 0.001; // allow for rounding errors
            }
        }

        void mergeWith(TextItem other, int join, float spacewidth) {
            if (join < 0)
                throw new IllegalArgumentException(strings[0] + join);
            float thisLen = getLength();
            float thatLen = other.getLength();
            float[] noff = new float[offsets.length + other.offsets.length + join];
            // offsets of the joining spaces
            if (join>0) {
                for (int l=0;l<join;l++) {
                    noff[offsets.length + l] = (thisLen + spacewidth * l) / (thisLen + thatLen + spacewidth * join);
                    text += " ";
                }
            }
            for (int l=0;l<offsets.length;l++)
                noff[l] = offsets[l] * thisLen / (thisLen + thatLen + spacewidth * join);
            float joinLen = thisLen + join * spacewidth;
            for (int l=0;l<other.offsets.length;l++)
                noff[offsets.length + l + join] = (joinLen + other.offsets[l] * thatLen) / (joinLen + thatLen);
            offsets = noff;
            text = text + other.text;
            y3 = other.y3;
            x3 = other.x3;
            x4 = other.x4;
            y4 = other.y4;
        }

        public String toString() {
            return strings[8]+text+strings[9]+Integer.toHexString(hashCode())+" "+(int)getX1()+""+(int)getX4()+strings[7]+(int)getY1()+" "+getFontName()+""+fontSize+strings[6]+(getAngle() == 0f ? "" : getAngle()+strings[10])+"";
        }

        public int compareTo(Object o) {
            TextItem other = (TextItem)o;
            int d0 = getLineIndex() - other.getLineIndex();
            if (d0 == 0)
                d0 = (getLeft() < other.getLeft()) ? -1 : 1;
            return d0;
        }
        public boolean equals(Object o) {
            return (o==this);
        }

        public Text getRowPrevious() {
            Row line = (Row)lines.getItem(lineIndex);
            int idx = line.search(getLeft());
            return idx == 0 ? null : (TextItem)line.getItem(idx-1);
        }

        public Text getRowNext() {
            Row line = (Row)lines.getItem(lineIndex);
            int idx = line.search(getLeft());
            return idx == line.getSize()-1 ? null : (TextItem)line.getItem(idx+1);
        }

        private final static String[] strings = {
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars(""))
        };

        static private char[] scrambleChars(String s) {
            char[] c = s.toCharArray();
            if (c.length<2) {
                c[0]= (char)(c[0] ^ 127);
            }
            return c;
        }

        static private String unscrambleString(char[] c) {
            for (int i=0, l=c.length ; i < l ; i++) {
                c[i] ^= (i % 5)==0 ? 31 : ((i % 5)==1 ? 72 : ((i % 5)==2 ? 27 : ((i % 5)==3 ? 16 : 127)));
            }
            return new String(c).intern();
        }
    }

    /*
     * A TextFragment is a substring of a TextItem
     */

    private final class TextFragment extends Text {

        private final TextItem item;
        private final int start,length;
        private final float startOffset,endOffset;

        TextFragment(TextItem item, int start, int length) {
            this.item = item;
            this.start = start;
            this.length = length;
            startOffset = item.getOffset(start);
            endOffset = item.getOffset(start + length);
        }

        float getX1() { return item.getX1() + startOffset * (item.getX4() - item.getX1()); }

        float getX2() { return item.getX2() + startOffset * (item.getX3() - item.getX2()); }

        float getX3() { return item.getX2() + endOffset * (item.getX3() - item.getX2()); }

        float getX4() { return item.getX1() + endOffset * (item.getX4() - item.getX1()); }

        float getY1() { return item.getY1() + startOffset * (item.getY4() - item.getY1()); }

        float getY2() { return item.getY2() + startOffset * (item.getY3() - item.getY2()); }

        float getY3() { return item.getY2() + endOffset * (item.getY3() - item.getY2()); }

        float getY4() { return item.getY1() + endOffset * (item.getY4() - item.getY1()); }

        public float getFontSize() {
            return item.getFontSize();
        }

        public String toString() {
            return strings[0]+getText()+strings[2]+startOffset+""+endOffset+strings[1]+item+"";
        }
        public float getOffset(int i) {
            if (i<0 || i>length)
                throw new ArrayIndexOutOfBoundsException(""+i);
            return (item.getOffset(i + start) - startOffset) / (endOffset - startOffset);
        }

        public Paint getColor() {
            return item.getColor();
        }

        public String getFontName() {
            return item.getFontName();
        }

        public String getText() {
            return item.getText().substring(start, start+length);
        }

        public int compareTo(Object o) {
            if (o instanceof TextFragment) {
                if (item == ((TextFragment)o).item) {
                    return start - ((TextFragment)o).start;
                } else {
                    return item.compareTo(((TextFragment)o).item);
                }
            } else {
                return item.compareTo(o);
            }
        }
        public boolean equals(Object o) {
            if (o instanceof TextFragment) {
                return ((TextFragment)o).item == item && ((TextFragment)o).start == start && ((TextFragment)o).length == length;
            } else {
                return o == this;
            }
        }
        public Text getRowPrevious() {
            if (start > 0) {
                return new TextFragment(item, 0, start);
            } else {
                return this.item.getRowPrevious();
            }
        }
        public Text getRowNext() {
            if (start + length < item.getText().length()) {
                return new TextFragment(item, start + length, item.getText().length() - start - length);
            } else {
                return this.item.getRowNext();
            }
        }

        private final static String[] strings = {
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars(""))
        };

        static private char[] scrambleChars(String s) {
            char[] c = s.toCharArray();
            if (c.length<2) {
                c[0]= (char)(c[0] ^ 81);
            }
            return c;
        }

        static private String unscrambleString(char[] c) {
            for (int i=0, l=c.length ; i < l ; i++) {
                c[i] ^= (i % 5)==0 ? 92 : ((i % 5)==1 ? 81 : ((i % 5)==2 ? 53 : ((i % 5)==3 ? 80 : 81)));
            }
            return new String(c).intern();
        }
    }

    /*
     * A Column is a column of text as laid out in the page - a number
     * of TextItems above and below each other.
     */

    final static class Column extends KeyExtractor<TextItem> {
        final float position;
        private int index;
        Column(float position) { super(0); this.position = position; }
        float sortKey(TextItem o) { return o.getBottom(); }
        float getColumnPosition() { return position; }
        int getIndex() { return index; }
        void setIndex(int index) { this.index = index; }
        public String toString() {
            String s = super.toString();
            return strings[1]+index+strings[0]+position+" "+s.substring(1);
        }
        private final static String[] strings = {
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars(""))
        };

        static private char[] scrambleChars(String s) {
            char[] c = s.toCharArray();
            if (c.length<2) {
                c[0]= (char)(c[0] ^ 12);
            }
            return c;
        }

        static private String unscrambleString(char[] c) {
            for (int i=0, l=c.length ; i < l ; i++) {
                c[i] ^= (i % 5)==0 ? 79 : ((i % 5)==1 ? 123 : ((i % 5)==2 ? 77 : ((i % 5)==3 ? 81 : 12)));
            }
            return new String(c).intern();
        }
    }

    /*
     * A Row is a line of text across the page
     */

    final static class Row extends KeyExtractor<TextItem> {
        private final float y;
        private float top;
        private int rowNumber;
        Row(float y, float top) {
            super(1.0f);
            this.top = top;
            this.y = y;
        }
        float sortKey(TextItem o) { return o.getLeft(); }
        float getRowPosition() { return y; }
        float getTop() { return top; }
        int getRowNumber() { return rowNumber; }
        void setTop(float top) { this.top = top; }
        void setRowNumber(int num) { this.rowNumber = num; }
        float getSpan() { return getSize()==0 ? 0 : (((TextItem)getItem(getSize()-1)).getRight() - ((TextItem)getItem(0)).getLeft()); }
        public String toString() {
            String s = super.toString();
            return strings[1]+rowNumber+strings[0]+y+" "+s.substring(1);
        }
        private final static String[] strings = {
            unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars(""))
        };

        static private char[] scrambleChars(String s) {
            char[] c = s.toCharArray();
            if (c.length<2) {
                c[0]= (char)(c[0] ^ 98);
            }
            return c;
        }

        static private String unscrambleString(char[] c) {
            for (int i=0, l=c.length ; i < l ; i++) {
                c[i] ^= (i % 5)==0 ? 17 : ((i % 5)==1 ? 8 : ((i % 5)==2 ? 52 : ((i % 5)==3 ? 111 : 98)));
            }
            return new String(c).intern();
        }
    }

    /**
     * An object representing an image drawn on the page. The coordinates
     * of the corners of the image on the page are x1, y1 (bottom left)
     * through x4, y4 (bottom right)
     */

    public class Image {

        private final PDFImage image;
        private final Color color;
        private final float x1,y1,x2,y2,x3,y3,x4,y4;
        private RenderedImage cachedImage;

        Image(PDFImage image, Color color, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
            this.x1 = pageOrientation==0 ? x1 : (pageOrientation==90 ? y1 : (pageOrientation==180 ? width - x1 : width - y1));
            this.x2 = pageOrientation==0 ? x2 : (pageOrientation==90 ? y2 : (pageOrientation==180 ? width - x2 : width - y2));
            this.x3 = pageOrientation==0 ? x3 : (pageOrientation==90 ? y3 : (pageOrientation==180 ? width - x3 : width - y3));
            this.x4 = pageOrientation==0 ? x4 : (pageOrientation==90 ? y4 : (pageOrientation==180 ? width - x4 : width - y4));
            this.y1 = pageOrientation==0 ? y1 : (pageOrientation==90 ? (height - x1) : (pageOrientation==180 ? (height - y1) : x1));
            this.y2 = pageOrientation==0 ? y2 : (pageOrientation==90 ? (height - x2) : (pageOrientation==180 ? (height - y2) : x2));
            this.y3 = pageOrientation==0 ? y3 : (pageOrientation==90 ? (height - x3) : (pageOrientation==180 ? (height - y3) : x3));
            this.y4 = pageOrientation==0 ? y4 : (pageOrientation==90 ? (height - x4) : (pageOrientation==180 ? (height - y4) : x4));
            this.image = image;
            this.color = color;
        }

        /**
         * Get the dots (pixels) per inch in the X dimension. This may be
         * different to the "natural" number of dots per inch of the rendered
         * image
         * @return the pixels per inch
         * @see #getDPIY()
         */
        public float getDPIX() {
            return Math.abs(getImage().getWidth() / (x3-x1)*72f);
        }

        /**
         * Get the dots (pixels) per inch in the Y dimension. This may be
         * different to the "natural" number of dots per inch of the rendered
         * image
         * @return the pixels per inch
         * @see #getDPIX()
         */
        public float getDPIY() {
            return Math.abs(getImage().getHeight() / (y3-y1)*72f);
        }
        
        /**
         * Get the containing page.
         * This method is a quick shortcut to call PageExtractor.getPage()
         * @return the containing page
         */

        public PDFPage getPage() {
            return PageExtractor.this.getPage();
        }

        /**
         * Return the image as RenderedImage.
         * @return the image
         */

        public RenderedImage getImage() {
            if (cachedImage == null) {
                try {
                    cachedImage = image.render(color, false, false);
                } catch (Exception e) {
                    throw PDFObject.wrapException(e);
                }
            }
            return cachedImage;
        }

        /**
         * Return the corners of the rectangle that represents
         * the image on the page. This is the same format array
         * as {@link Text#getCorners}.
         */

        public float[] getCorners() {
            return new float[] { x1, y1, x2, y2, x3, y3, x4, y4 };
        }

        /**
         * Return the angle of the line from the bottom-left corner to
         * the bottom-right corner in degrees.
         */

        public float getAngle() {
            return (float) ((Math.atan2(y4 - y1, x1 - x4) / Math.PI * 180.0 + 180.0)) % 360.0f;
        }

    }

    /**
     * An object representing a bit of text in the body of the document.
     * This is the super-class of the extracted text items and their fragments.
     */

    public abstract class Text implements Comparable {

        /**
         * Return the text of this Text
         * @return the text
         */

        public abstract String getText();

        /**
         * Return the name of the font this text uses
         * @return the Font name
         */

        public abstract String getFontName();

        /**
         * Return the X-value of the bottom-left corner of this Text
         * @return the X-value, after accounting for page rotation
         */

        abstract float getX1();

        /**
         * Return the Y-value of the bottom-left corner of this Text
         * @return the Y-value, after accounting for page rotation
         */

        abstract float getY1();

        /**
         * Return the X-value of the top-left corner of this Text
         * @return the X-value, after accounting for page rotation
         */

        abstract float getX2();

        /**
         * Return the Y-value of the top-left corner of this Text
         * @return the Y-value, after accounting for page rotation
         */

        abstract float getY2();

        /**
         * Return the X-value of the top-right corner of this Text
         * @return the X-value, after accounting for page rotation
         */

        abstract float getX3();

        /**
         * Return the Y-value of the top-right corner of this Text
         * @return the Y-value, after accounting for page rotation
         */

        abstract float getY3();

        /**
         * Return the X-value of the bottom-right corner of this Text
         * @return the X-value, after accounting for page rotation
         */

        abstract float getX4();

        /**
         * Return the Y-value of the bottom-right corner of this Text
         * @return the Y-value, after accounting for page rotation
         */

        abstract float getY4();

        final float getLeft() {
            return getX1();
        }

        final float getRight() {
            return getX4();
        }

        final float getBottom() { // key used by Column
            return getY1();
        }

        final float getTop() {
            return getY2();
        }

        /**
         * Return the length of this text on the page, in points.
         * @return the length of this text
         */

        public float getLength() {
            float x1 = getX1(), y1 = getY1(), x2 = getX4(), y2 = getY4();
            if (y1 == y2) {
                return x2 > x1 ? x2 - x1 : x1 - x2;
            } else if (x1==x2) {
                return y2 > y1 ? y2 - y1 : y1 - y2;
            } else {
                return (float)Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
            }
        }

        /**
         * Return the position of a character boundary within this Text, as a
         * fraction between 0.0 and 1.0 of its length, so that
         * <code>getX1() + (getX4() - getX1())*getOffset(pos)</code>
         * gives the X-coordinate of that boundary.
         * @param pos the character index, counting from 0
         * @return the offset within the entire Text
         * @throws ArrayIndexOutOfBoundsException if <code>pos</code> is out of range
         */

        public abstract float getOffset(int pos);

        /**
         * Return the size of the font of this Text, in points.
         * @return the font size in points
         */

        public abstract float getFontSize();

        /**
         * Return the angle of the line from the bottom-left corner to
         * the bottom-right corner in degrees.
         * @return the angle of the text
         */

        public final float getAngle() {
            return ((float) ((Math.atan2(getY4() - getY1(), getX1() - getX4()) / Math.PI * 180.0 + 180.0)) % 360.0f);
        }

        /**
         * Return an array of eight <code>floats</code> representing the coordinates
         * of the corners of the Text on the page, in the order
         * x1, y1, x2, y2, x3, y3, x4, y4.
         */

        public final float[] getCorners() {
            return new float[] {
                    getX1(), getY1(),
                    getX2(), getY2(),
                    getX3(), getY3(),
                    getX4(), getY4()
            };
        }

        /**
         * Return a text markup annotation that covers the area
         * of this Text.
         */

        public AnnotationMarkup createAnnotationMarkup(String title) {
            AnnotationMarkup annot = new AnnotationMarkup(title);
            getCorners();
            annot.setCorners(getX1(),getY1(),getX4(),getY4(),getX2(),getY2(),getX3(),getY3());
            return annot;
        }

        /**
         * Return the color of this Text
         * @return the text color
         */

        public abstract Paint getColor();

        /**
         * Return the next text item on this line.
         * @return the next text on the line, or <code>null</code> if there is none
         */

        public abstract Text getRowNext();

        /**
         * Return the previous text item on this line.
         * @return the previous text on the line
         */

        public abstract Text getRowPrevious();

        /**
         * Return the page this Text is associated with
         * @return the containing page
         */

        public PDFPage getPage() {
            return PageExtractor.this.getPage();
        }

        /**
         * Compare this Text against another. Texts are ordered by the line they
         * appear on, then by their position along that line.
         * @throws ClassCastException if the other object is not an instance of Text
         */ 

        public abstract int compareTo(Object o);

        /**
         * Return the containing PageExtractor
         * @return the containing PageExtractor
         */

        public PageExtractor getPageExtractor() {
            return PageExtractor.this;
        }

    }

    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class pdfClass;
    static private char[] scrambleChars(String s) {
        char[] c = s.toCharArray();
        if (c.length<2) {
            c[0]= (char)(c[0] ^ 126);
        }
        return c;
    }
    static private String unscrambleString(char[] c) {
        for (int i=0, l=c.length ; i < l ; i++) {
            c[i] ^= (i % 5)==0 ? 110 : ((i % 5)==1 ? 119 : ((i % 5)==2 ? 20 : ((i % 5)==3 ? 13 : 126)));
        }
        return new String(c).intern();
    }
    private static final String[] strings = {
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars("")),
        unscrambleString(scrambleChars(""))
    };
}
