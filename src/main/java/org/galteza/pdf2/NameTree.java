/*
 * Presents a PDF name tree dictionary as a sorted Map from decoded string keys to typed values,
 * and edits the underlying Names, Kids and Limits arrays in place. The first call to entrySet, put
 * or get runs repair once over the whole tree. That pass drops invalid keys and empty kids, sorts
 * keys, merges overlapping kids and caches a NameTree wrapper for each kid. Lookups and inserts
 * then descend through the kid wrappers by their Limits and binary-search a leaf's Names array.
 * Iterators and Map.Entry views read and write the same arrays. A per-node modCount both marks
 * that repair has run and lets iterators detect structural changes.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>A PDF name tree, exposed as a Map from String keys to values.
 * Keys are kept sorted, and the Limits of each node are kept in step
 * with the keys it contains.</p>
 */

class NameTree<E extends PDFObject> extends AbstractMap<String, E> {

    /**
     * The name tree dictionary this node wraps. Every structural change is written into it
     * directly.
     */
    private final PdfTypedDictionary root;
    /**
     * Converts between raw array slots and typed values. All nodes of one tree share the same
     * accessor.
     */
    private final ValueAccessor<E> accessor;
    private final EntrySet entrySet;
    /**
     * When enabled, verify runs after the first repair and after removals that leave this node
     * with no limits.
     */
    private final static boolean debug = PDF.isDebugEnabled("NameTree");

      /**
       * This node's Limits array, holding the lowest and highest key below it. It stays null on
       * the root and on an empty node, and updateLimit ignores it while it is null.
       */
      private PDFArray limits;

    // The tree can be in one of three states
    // 1) Empty: root.Names == null && root.Kids == null
    // 2) A single node: the values are held in this.names
    // 3) Otherwise the values are held in the nodes listed in this.kids
      private PDFArray names;
      /**
       * Wrappers for the dictionaries in the Kids array, kept parallel to it, so that kids.get(i)
       * wraps Kids[i].
       */
      private List<NameTree<E>> kids;
    /**
     * Runs once, on the first structural change made through this node, and is then cleared.
     */
    private Runnable onChange;

    /**
     * A value of 0 means repair has not run yet. repair sets it to 1, and each structural change
     * increments it so that iterators can detect edits they did not make.
     */
    private int modCount;
    private NameTree(PdfTypedDictionary root, ValueAccessor<E> accessor) {
        this(root, accessor, null);
    }
    /**
     * Does no work on the dictionary itself. Repair is deferred to the first entrySet, put or get
     * call.
     */
    private NameTree(PdfTypedDictionary root, ValueAccessor<E> accessor, Runnable onChange) {
        this.modCount = 0;
        this.root = root; 
        this.accessor = accessor;
        this.onChange = onChange;
        entrySet = new EntrySet();
    }

    /**
     * Returns the pair index of the key when it is found, or -(insertion pair index + 1) when it
     * is not. For example, with Names [a,x,c,y,e,z] and key "d": low=0 and high=2. Then mid=1
     * gives "c"<"d", so low=2; mid=2 gives "e">"d", so high=1. The result is -3, and put converts
     * that to array slot 4. An empty array gives high=-1 and returns -1.
     */
    private static int binarySearch(PDFArray list, String key) {
      // Binary search over the keys, which are at the even indices of the array
        int low = 0;
        // Holds the pair count minus one. For an array of size 6 this is 2.
        int high = ( list.size() - 2 ) / 2;
        while ( low <= high ) {
            int mid = (low + high) >>> 1;
            int cmp = list.getString(mid<<1).compareTo(TextEncoding.UCS, key);
            if      ( cmp < 0 ) low = mid + 1;
      else if ( cmp > 0 ) high = mid - 1;
            else return mid;
        }
        // The result is always negative here, even for an insertion point of 0, so callers can
        // tell "found" from "not found".
        return -(low + 1);
    }

    /**
     * Repair this node of the name tree, fixing the key order and
     * the Limits, and cache its Names or Kids.
     * @return <code>true</code> if node is valid and non-empty
     */
    private boolean repair(boolean expectLimits) {
        // Marks this node as repaired up front. Later accessors, and the putAll calls made while
        // merging kids, then skip repair.
        modCount = 1;
        String repaired = null; // Description of the first repair made (logged)
        PDFArray names = root.getArray("Names");
        PDFArray kids = root.getArray("Kids");
        PDFArray limits = root.getArray("Limits");

        // The Names branch removes keys that are not strings, sorts the rest, and brings the
        // Limits into line with the first and last keys.
        if ( names != null ) { // We're a depth-1 node!
      // Names take precedence, so remove Kids
      root.remove("Kids");
            {   // Check keys
        // Our keys should be strictly increasing. If not, sort
              PDFString previous = null;
                for ( int i=0;i<names.size();i+=2 ) {
                    PDFObject key = names.get(i);
                    if ( !(key instanceof PDFString ) ) {
                    if ( repaired == null ) repaired = "Removing invalid key " + key + " from Names " + names;
                        // Each removal removes the element at i, so this pair of calls drops both
                        // the key and the value that follows it. Stepping i back by 2 re-examines
                        // the pair that moves into this slot.
                        names.remove(i);
                        names.remove(i);
                        i=i-2;
                    } else {
                        if ( previous != null && previous.compareTo((PDFString)key) >= 0 ) {
              if ( repaired == null ) repaired = "Sorting Names due to (" + previous + ", " + key + ")";
                            // Rebuilds the whole array through a TreeMap ordered by PDFString.
                            // Duplicate keys therefore collapse to the last value seen, and stray
                            // non-string keys are skipped. The loop can break afterwards because
                            // the rebuilt array is sorted.
                            TreeMap map = new TreeMap();
                            for ( int j=0;j<names.size();j+=2 ) {
                                PDFObject k = names.get(j);
                                if (!(k instanceof PDFString ) ) continue;
                                map.put((PDFString)k, names.get(j+1));
                            }
                            names.clear();
                            for ( Iterator it=map.entrySet().iterator();it.hasNext();) {
                                Map.Entry e = (Map.Entry)it.next();
                                names.add((PDFObject)e.getKey());
                                names.add((PDFObject)e.getValue());
                            }
                            break;
                        }
                        previous = (PDFString) key;
                    }
                }
            }

            if ( names.size() > 0 ) {
                PDFString first = names.getString(0);
                PDFString last = names.getString(names.size()-2);
                // The root is called with expectLimits true, and every kid is called with false.
                if ( expectLimits ) { // I'm a root node -- root nodes have no Limits
                    if ( limits != null ) {
            if ( repaired == null ) repaired = "Removing Root Limits";
                        root.remove("Limits");
                        limits = null;
          }
                } else { // I'm !root, so make my Limits match my first and last keys
                    if ( limits == null || limits.size() != 2 ) {
            if ( repaired == null ) repaired = "Creating Name Limits";
                        root.put("Limits",limits = new PDFArray(2));
                        // Limits are made as separate PDFString objects copied from the first and
                        // last keys.
                        limits.add(new PDFString(first.getBytes()));
                        limits.add(new PDFString(last.getBytes()));
                    } else {
                        if ( !first.equals(limits.get(0)) ) {
              if ( repaired == null ) repaired = "Setting Name Limit 1";
                            limits.set(0, new PDFString(first.getBytes()));
            }
                        if ( !last.equals(limits.get(1)) ) {
              if ( repaired == null ) repaired = "Setting Name Limit 2";
                            limits.set(1, new PDFString(last.getBytes()));
            }
                    }
        }
                // The arrays are cached only when the node has entries. An empty node returns
                // false so that its parent can drop it.
                this.names = names;
                this.limits = limits;
        if ( repaired != null ) PDF.warning("NT1", "Repairing Nametree: "+repaired);
        return true;
            } else {
                if ( expectLimits && limits != null ) {
          if ( repaired == null ) repaired = "Removing Root Limits";
          root.remove("Limits");
                }
                if ( repaired != null ) PDF.warning("NT1", "Repairing Nametree: "+repaired);
                return false;
            }
        } else if ( kids != null ) { // Kids! Trickier
            {   // Verify that our Kids are valid and have monotonic limits, or are empty
                ArrayList newkids = new ArrayList();
                PDFString previous = null;
                for ( int i=0;i<kids.size();i++ ) {
                    PDFObject object = kids.get(i);
                    if ( !(object instanceof PdfTypedDictionary ) ) {
            if ( repaired == null ) repaired = "Removing " + object + " from Kids@" + i;
                        kids.remove(i--);
                    } else {
                        // Kid wrappers get no onChange callback. put runs the callback at the
                        // level where the change enters the tree.
                        NameTree kid = new NameTree((PdfTypedDictionary)object, accessor);
                        if ( !kid.repair(false) ) { // Empty - remove it
              if ( repaired == null ) repaired = "Removing empty Kid @" + i;
                            kids.remove(i--);
                        } else {
                            if ( previous != null ){ // Check ordering on Limits
                                PDFString first = kid.limits.getString(0);
                                // The kid's lowest key is not above the previous kid's highest
                                // key. For example, limits [a,f] followed by [d,k] overlap.
                                if ( first.compareTo(previous) <= 0 ) { // Overlaps the previous kid
                  if ( repaired == null ) repaired = "Sorting Kids due to (" + first + ", " + previous + ")";
                                    // Moves every entry of the overlapping kid into the previous
                                    // one through put, which also widens that kid's Limits. The
                                    // absorbed dictionary is then removed from Kids so that the
                                    // array stays aligned with newkids.
                                    NameTree last = (NameTree) newkids.remove(newkids.size()-1); // Join last + this into a new kid
                                    last.putAll(kid);
                                    kid = last;
                                    kids.remove(i--);
                  }
                            }
                            newkids.add(kid);
                            // Uses the upper limit of the kid that was kept, which may be a merged
                            // kid, for the next overlap check.
                            previous = kid.limits.getString(1);
                        }
                    }
                }
                if ( newkids.isEmpty() ) {
                    if ( expectLimits && limits != null ) {
            if ( repaired == null ) repaired = "Removing Root Limits";
                        root.remove("Limits");
                    }
                    if ( repaired != null ) PDF.warning("NT1", "Repairing Nametree: "+repaired);
                    return false;
                }
                // If we're !expectLimits, look at the Kids and set the Limits accordingly. If we're expectLimits, set Limits to null
                if ( expectLimits ) {
                    this.kids = newkids;
                    this.limits = limits = null;
                    if ( repaired != null ) PDF.warning("NT1", "Repairing Nametree: "+repaired);
                    return true;
                }
                // A non-root node's Limits span from its first kid's lower limit to its last kid's
                // upper limit.
                PDFString first = ((NameTree)newkids.get(0)).limits.getString(0);
                PDFString last = ((NameTree)newkids.get(newkids.size()-1)).limits.getString(1);
                if ( limits == null || limits.size() != 2 ) {
          if ( repaired == null ) repaired = "Creating Kid Limits";
                    root.put("Limits",limits = new PDFArray(2));
                    limits.add(new PDFString(first.getBytes()));
                    limits.add(new PDFString(last.getBytes()));
                } else {
                    if ( !first.equals(limits.get(0)) ) {
            if ( repaired == null ) repaired = "Setting Kid Limit 1";
                        limits.set(0, new PDFString(first.getBytes()));
          }
                    if ( !last.equals(limits.get(1)) ) {
            if ( repaired == null ) repaired = "Setting Kid Limit 2 (on " + kids + " to " + last + " from " + limits.get(1) + ")";
                        limits.set(1, new PDFString(last.getBytes()));
          }
                }
                this.kids = newkids;
            }
            this.limits = limits;
            if ( repaired != null ) PDF.warning("NT1", "Repairing Nametree: "+repaired);
            return true;
        } else { // !kids && !names
            return false;
        }
    }

    /**
     * A debug consistency check that throws Error on the first problem found. It checks that Names
     * and Kids are not both present, that the wrappers match the Kids array, that Limits are
     * present only below the root and equal the first and last keys or kid limits, and it recurses
     * into each kid. It then iterates every entry, checking that keys strictly increase, that get
     * returns the same value object, and that the entry count equals size().
     */
    void verify(boolean verifyRoot) {
        if ( verifyRoot ) PDF.debug("NameTree", "Verifying NameTree");
        PDFArray names = root.getArray("Names");
        PDFArray kids = root.getArray("Kids");
        PDFArray limits = root.getArray("Limits");
        if ( names != null && kids != null )
              throw new Error("Both kids and names in " + root);
        if ( kids != null && kids.size() != 0 && (this.kids == null || kids.size() != this.kids.size()) )
              throw new Error("Internal Kids doesn't match " + root);
        if ( kids != null && kids.size() == 0 && this.kids != null && this.kids.size() != 0 )
              throw new Error("Internal Kids doesn't match " + root);
        if ( verifyRoot && limits != null )
              throw new Error("Limits on root " + root);
        if ( !verifyRoot && limits == null )
              throw new Error("No Limits on !root " + root);
        if ( !verifyRoot && limits.size() != 2 && ((names != null && !names.isEmpty())||(kids != null && !kids.isEmpty())) )
              throw new Error("!2 limits for " + root);
        if ( limits != null && limits.size() == 2 && names != null ) {
                if ( !limits.get(0).equals(names.get(0)) || !limits.get(1).equals(names.get(names.size()-2)) )
                    throw new Error("Limits don't match names in " + root);
        }
        if ( limits != null && limits.size() == 2 && kids != null ) {
                if ( !limits.get(0).equals(kids.getDictionary(0).getArray("Limits").get(0)) || !limits.get(1).equals(kids.getDictionary(kids.size()-1).getArray("Limits").get(1)) )
                    throw new Error("Limits don't match kids limits in " + root);
        }
        // Recursion relies on this.kids being parallel to the Kids array, which the earlier checks
        // established.
        if ( kids != null )
            for ( int i=0;i<kids.size();i++ )
                this.kids.get(i).verify(false);
        // Quick verify - ensure order is right, and is stored in the right place in the tree
        int count=0;
        String lastkey=null;
        for (Iterator i=entrySet().iterator();i.hasNext();) {
            count++;
            Map.Entry e = (Map.Entry)i.next();
            if ( lastkey != null && lastkey.compareTo((String)(e.getKey())) >= 0 )
                throw new Error("Out of order for " + this);
            if ( get(e.getKey()) != e.getValue() )
                throw new Error("Get doesn't match iterator for " + this + ": e=" + e + " get=" + get(e.getKey()) + " " + root);
            lastkey = (String)e.getKey();
        }
        if ( count != size() ) throw new Error("Size mismatch for " + this);
    }

    public Set<Entry<String, E>> entrySet() {
        // The first call runs the one-time repair, which get and put also trigger.
        if ( modCount == 0 ) { repair(true); if ( debug ) verify(true); }
        return entrySet;
    }

    public E put(String key, E value) {
        if ( modCount == 0 ) { repair(true); if ( debug ) verify(true); }
        // Descends to one kid and delegates. Only this node's Limits are widened here, and the kid
        // updates its own.
        if ( kids != null ) { // We're multi-level. Run through our limit arrays till we find the one we belong in
            int to=kids.size()-1;
            for ( int i=0;i<=to; i++ ) {
                NameTree kid = (NameTree) kids.get(i);
                boolean go = false;
                int cmp;
                // For example, with kid limits [b,d] and [f,h]: key "a" goes to the first kid and
                // lowers this node's lower limit. Key "e" goes to the second kid, which then
                // lowers its own lower limit to "e". Key "z" reaches the last kid and raises this
                // node's upper limit.
                cmp = kid.limits.getString(0).compareTo(TextEncoding.UCS, key);
                // A key goes to the first kid whose upper Limit is not below it, and a key above
                // every key to the last kid. Only a key below or above every existing key widens
                // this node's own Limits, which does nothing on the root because the root has no
                // Limits.
                if ( cmp > 0 && i == 0 ) {
                    go = true;
                    updateLimit(0, new PDFString(key, TextEncoding.UCS));
                }
                cmp = kid.limits.getString(1).compareTo(TextEncoding.UCS, key);
                if ( cmp >= 0 ) {
                    go = true;
                } else if ( i == to ) {
                    go = true;
                    updateLimit(1, new PDFString(key, TextEncoding.UCS));
                }
                if ( go ) {
                    // The parent counts the insertion as its own structural change, because its
                    // KidsIterator checks this counter.
                    modCount++;
                    if ( onChange!=null) { onChange.run(); onChange = null; }
                    return (E) kid.put(key, value);
                }
            }
            throw new Error(); // Should not get here!
        } else if ( names == null ) { // The tree is empty - set us up depth-1
            PDFString key0 = new PDFString(key, TextEncoding.UCS);
            // The value slot is filled with NULL first so that the accessor can set index 1,
            // because setValue writes to an existing slot.
            names = new PDFArray(4);
            names.add(key0);
            names.add(PDFObject.NULL);
            accessor.setValue(names, 1, value);
            root.put("Names",names);
            modCount++;
            if ( onChange != null ) { onChange.run(); onChange = null; }
            return null;
        } else { 
            int idx = binarySearch(names,key);
            if ( idx >= 0 ) {
                // Replacing the value of an existing key leaves the array layout unchanged.
                // modCount is therefore not incremented, onChange is not run, and open iterators
                // stay valid.
                return accessor.setValue(names, (idx<<1) + 1, value);
            } else {
                // Converts the negative search result to an array slot. A result of -3 means pair
                // 2, which is slot 4.
                idx = (-idx-1)<<1;
                PDFString key1 = new PDFString(key, TextEncoding.UCS);
                names.add(idx, key1);
                names.add(idx+1, PDFObject.NULL);
                accessor.setValue(names, idx+1, value);
                // A new first or last key widens this node's Limits. The check for the last key
                // compares against the size after insertion.
                if ( idx == 0 ) updateLimit(0, key1);
                if ( idx == (names.size()-2) ) updateLimit(1, key1);
                modCount++;
                if ( onChange != null ) { onChange.run(); onChange = null; }
                return null;
            }
        }
    }
    public boolean containsKey(Object key) {
        // A key whose slot the accessor reads as null counts as absent. One example is a file
        // entry without an EF dictionary.
        return get(key)!=null;
    }
    public E get(Object key) {
        if ( modCount == 0 ) { repair(true); if ( debug ) verify(true); }
        if (!(key instanceof String)) return null;
        String k = (String)key;
        NameTree node = this;
        // Each level scans the kids for one whose Limits contain the key. Setting to to -1 both
        // stops the scan and records that a match was found. If no kid contains the key, it cannot
        // be in the tree.
        while ( node.kids != null ) { 
            int to=node.kids.size()-1;
            for ( int i=0;i<=to; i++ ) {
                NameTree kid = (NameTree) node.kids.get(i);
                boolean go = false;
                if ( kid.limits.getString(0).compareTo(TextEncoding.UCS, k) <= 0 &&
                        kid.limits.getString(1).compareTo(TextEncoding.UCS, k) >= 0 ) {
                    node = kid;
                    to = -1;
                }
            }
            if ( to>=0 ) node = null;
            if ( node == null ) return null;
        }
        if ( node.names != null ) {
            int idx = binarySearch(node.names,k);
            // The value sits at the odd slot after its key. Pair 2 therefore reads slot 5.
            return ( idx >= 0 ? accessor.getValue(node.names, (idx<<1)+1) : null );
        }
        return null;
    }

    /**
     * Writes one end of this node's Limits. It does nothing when limits is null, as on the root.
     */
    private void updateLimit(int i,PDFString str) {
        if ( limits != null ) {
            // Copies the two current limit objects into a fresh array, which replaces Limits in
            // the dictionary before the write.
            if ( limits.isSealed() ) { // Sealed limits are replaced with an editable copy
                PDFArray newlimits = new PDFArray(2);
                newlimits.add(limits.get(0));
                newlimits.add(limits.get(1));
                root.put("Limits",newlimits);
                limits = newlimits;
            }
            limits.set(i,str);
        }
    }

    /**
     * Each factory binds the tree to the accessor for its value type. Only the embedded-file tree
     * takes a change callback.
     */
    static NameTree<PDFObject> ofObjects(PdfTypedDictionary dict) { return new NameTree<PDFObject>(dict, objectAccessor); }
    static NameTree<PDFAction> ofActions(PdfTypedDictionary dict) { return new NameTree<PDFAction>(dict, actionAccessor); }
    static NameTree<PDFAction> ofNamedActions(PdfTypedDictionary dict) { return new NameTree<PDFAction>(dict, namedActionAccessor); }
    static NameTree<EmbeddedFile> ofEmbeddedFiles(PdfTypedDictionary dict, Runnable onChange) { return new NameTree<EmbeddedFile>(dict, fileAccessor, onChange); }
    static NameTree<PDFPage> ofPages(PdfTypedDictionary dict) { return new NameTree<PDFPage>(dict, pageAccessor); }

  /**
   * Stores any object except Java null, and returns the previous slot contents from set.
   */
  private static final ValueAccessor<PDFObject> objectAccessor = new ValueAccessor<PDFObject>() {
    public PDFObject getValue(PDFArray names, int idx) {
      return names.get(idx);
    }
    public PDFObject setValue(PDFArray names, int idx, PDFObject value) {
      if ( value == null )
        throw new IllegalArgumentException("Value cannot be null");
      return names.set(idx, value);
    }
  };
  private static final ValueAccessor<PDFPage> pageAccessor = new ValueAccessor<PDFPage>() {
    public PDFPage getValue(PDFArray names, int idx) {
      return (PDFPage)names.get(idx);
    }
    public PDFPage setValue(PDFArray names, int idx, PDFPage value) {
      if ( value == null )
        throw new IllegalArgumentException("Value cannot be null");
      return (PDFPage)names.set(idx, value);
    }
  };
  /**
   * Reading a slot can rewrite it. A plain dictionary with an EF entry is replaced by an
   * EmbeddedFile wrapper, so later reads return the same object. Any other content is replaced by
   * NULL and read as null.
   */
  private static final ValueAccessor<EmbeddedFile> fileAccessor = new ValueAccessor<EmbeddedFile>() {
    public EmbeddedFile getValue(PDFArray names, int idx) {
      PDFObject obj = names.get(idx);
      if ( !(obj instanceof EmbeddedFile) && (obj instanceof PdfTypedDictionary) && ((PdfTypedDictionary)obj).has("EF") ) {
        names.set(idx, obj = new EmbeddedFile((PdfTypedDictionary)obj));
      }
      if ( !(obj instanceof EmbeddedFile) ) {
        names.set(idx, PDFObject.NULL);
        obj = null;
      }
      return (EmbeddedFile)obj;
    }

    public EmbeddedFile setValue(PDFArray names, int idx, EmbeddedFile value) {
      if ( value == null )
        throw new IllegalArgumentException("File cannot be null");
      // The old value is read through getValue, so a slot that is not a file reports null as the
      // previous value.
      EmbeddedFile old = getValue(names, idx);
      names.set(idx, value);
      return old;
    }
  };

  private static final ValueAccessor<PDFAction> actionAccessor = new ValueAccessor<PDFAction>() {
    public PDFAction getValue(PDFArray names, int idx) {
      return names.getAction(idx);
    }
    public PDFAction setValue(PDFArray names, int idx, PDFAction value) {
      if ( value == null )
        throw new IllegalArgumentException("Action cannot be null");
      PDFAction ret = names.getAction(idx);
      names.set(idx, value);
      return ret;
    }
  };

  /**
   * Accepts only actions that have a D entry. It fires a change event named after the key, which
   * sits in the slot just before the value, passing the old action and the names array.
   */
  private static final ValueAccessor<PDFAction> namedActionAccessor = new ValueAccessor<PDFAction>() {
    public PDFAction getValue(PDFArray names, int idx) {
      return names.getAction(idx);
    }
    public PDFAction setValue(PDFArray names, int idx, PDFAction value) {
      if ( value == null )
        throw new IllegalArgumentException("Action cannot be null");
      if ( !value.has("D") )
        throw new IllegalArgumentException("Named actions must be a \"GoTo\" actions");
      PDFAction ret = names.getAction(idx);
      names.set(idx, value);
      PDF pdf = names.getPDF();
      // The event fires only when the array belongs to a PDF.
      if ( pdf != null )
        pdf.changes.firePropertyChange("namedaction." + names.getString(idx-1).decode(TextEncoding.UCS), ret, names);
      return ret;
    }
  };

  /**
   * idx is always the value slot, which is the odd index after its key.
   */
  private interface ValueAccessor<X> {
    public X getValue(PDFArray names, int idx);
    public X setValue(PDFArray names, int idx, X value);
  }

  private class EntrySet extends AbstractSet<Map.Entry<String, E>> {
    /**
     * For a node with kids, the count is the sum of the kid counts, computed recursively through
     * each kid's Map size. A leaf has one entry per key/value pair.
     */
    public int size() {
      if ( kids != null ) {
        int size = 0;
        for ( int i=0;i<kids.size();i++ ) {
          size+=kids.get(i).size();
        }
        return size;
      } else if ( names == null ) {
        return 0;
      } else {
        return names.size()/2;
      }
    }

    public Iterator<Map.Entry<String, E>> iterator() {
      if ( kids != null ) {
        return new KidsIterator();
      } else {
        return new LeafIterator();
      }
    }

    /**
     * Drops the kid wrappers and the Kids entry. An existing Names array is emptied in place and
     * stays in the dictionary.
     */
    public void clear() {
      kids = null;
      limits = null;
      root.remove("Kids");
      if ( names != null )
        names.clear();
      modCount++;
      if ( debug && limits == null ) verify(true);
    }

    public boolean isEmpty() {
      return size() == 0;
    }
  }

  /**
   * This iterator is used when the name tree is "pure" - eg has
   * no Kids, and is just a simple array of values
   */
  private class LeafIterator implements Iterator<Map.Entry<String, E>> {
    /**
     * 0 means next has not been called, 1 means an entry has been returned, and 2 means that entry
     * was just removed. remove is only valid in state 1.
     */
    private int state = 0;
    /**
     * Captures the modCount of the node whose names are iterated. For a kid this is the kid's
     * counter.
     */
    private int expectedModCount = modCount;
    /**
     * The slot of the current key. Starting at -2 lets hasNext use index+2 for the first pair as
     * well.
     */
    private int index = -2;

    public boolean hasNext() {
      return !(names == null || index + 2 >= names.size());
    }

    public Map.Entry<String, E> next() {
      if ( state == 0 ) {
        state = 1;
        index = 0;
      } else {
        // Concurrent changes are checked only from the second call on.
        if ( modCount != expectedModCount )
          throw new ConcurrentModificationException();
        index += 2;
        state = 1;
      }
      if ( index == names.size() ) {
        throw new NoSuchElementException();
      }
      return new NodeEntry<E>(names, index, accessor);
    }

    public void remove() {
      if ( state == 0 || state == 2 )
        throw new IllegalStateException();
      if ( modCount != expectedModCount )
        throw new ConcurrentModificationException();
      // The two calls remove the key and then the value that shifts into its slot.
      names.remove(index);
      names.remove(index);
      expectedModCount++;
      modCount++;
      int max = names.size();
      // The last pair is gone, so the node returns to the empty state with neither Names nor
      // Limits.
      if ( max == 0 ) {
        root.remove("Names");
        root.remove("Limits");
        names = limits = null;
      } else {
        if ( index == 0 )
          updateLimit(0, names.getString(0));
        // After the removal, index equals the new size only if the removed pair was the last one.
        // For example, removing slot 4 from a size-6 array leaves size 4, so the upper limit
        // becomes the key in slot 2.
        if ( index == max )
          updateLimit(1, names.getString(max-2));
      }
      // Steps back so that the next call to next returns the pair that shifted into the removed
      // slot.
      index -= 2;
      state = 2;
      if ( debug && limits == null ) verify(true);
    }
  }

  /**
   * This iterator is used when the name tree has Kids, and iterates
   * over the entries of each kid in turn.
   */
  private class KidsIterator implements Iterator<Map.Entry<String, E>> {
    /**
     * Holds the parent's modCount as last accepted by this iterator.
     */
    private int leafIndex;
    private int kidIndex;
    /**
     * Iterates the current kid's entries. When that kid has kids of its own, this is a nested
     * KidsIterator.
     */
    private Iterator<Map.Entry<String, E>> currentIterator;

    public boolean hasNext() {
      // A later kid always has entries, because repair and remove drop empty kids.
      if ( currentIterator == null || currentIterator.hasNext() ) {
        return true;
      } else if ( kids == null || kidIndex >= kids.size()-1 ) {
        return false;
      }
      return true;
    }

    public Map.Entry<String, E> next() {
      if ( currentIterator == null ) {
        if ( kids == null || kids.isEmpty() )
          throw new NoSuchElementException();
        currentIterator = kids.get(0).entrySet().iterator();
        leafIndex = modCount;
        return currentIterator.next();
      } else {
        if ( leafIndex != modCount )
          throw new ConcurrentModificationException();
        if ( !currentIterator.hasNext() ) {
          // Moves to the next kid once the current one is exhausted.
          if ( kids == null || ++kidIndex >= kids.size() )
            throw new NoSuchElementException();
          currentIterator = kids.get(kidIndex).entrySet().iterator();
        }
        return currentIterator.next();
      }
    }

    public void remove() {
      if ( currentIterator == null )
        throw new IllegalStateException();
      // If we're in the first kid, remember its first key
      PDFString firstKeyBefore = kidIndex==0 ? kids.get(0).limits.getString(0) : null; 
      currentIterator.remove();
      modCount++;
      leafIndex++; // We just made this modCount change - set leaf index to accept it
      // An emptied kid is removed from both the wrapper list and the Kids array so that they stay
      // parallel.
      if ( kids.get(kidIndex).isEmpty() ) { // We just emptied a kid - remove it
        kids.remove(kidIndex);
        root.getArray("Kids").remove(kidIndex);
        if ( kids.isEmpty() ) { // And if we emptied *all* kids, sort ourselves out
            // With no kids left, the node switches to an empty Names array, which is the depth-1
            // form.
            root.put("Names", new PDFArray(2));
            root.remove("Kids");
            kids = null;
            if ( limits != null ) limits.clear();
        } else { // More kids remaining, update limits if needed
          if ( kidIndex == 0 ) updateLimit(0, kids.get(0).limits.getString(0));
          // After the removal, kidIndex equals the new kid count only if the removed kid was the
          // last one.
          if ( kidIndex == kids.size() ) updateLimit(1, kids.get(kids.size()-1).limits.getString(1));
        }
        // The exhausted iterator is kept, so the next call to next increments kidIndex back to the
        // kid that shifted into this position.
        kidIndex--;
      } else {
        if ( firstKeyBefore != null ) {
          // The first key of the first kid may have changed, update our limit appropriately
          PDFString firstKeyAfter = kids.get(0).limits.getString(0);
          // Comparing by reference works because a kid's updateLimit stores a different PDFString
          // object whenever its lower key changes.
          if ( firstKeyBefore != firstKeyAfter ) updateLimit(0, firstKeyAfter);
        }
        // If nothing follows, the removed entry may have been the highest key, so the upper limit
        // is taken again from the last kid.
        if ( !hasNext() )
          updateLimit(1, kids.get(kids.size()-1).limits.getString(1));
      }
      if ( debug && limits == null ) verify(true);
    }
  }

  /**
   * A live view of one key/value pair at a fixed slot in a Names array, and setValue writes
   * through to that array. Because the slot is fixed, an insertion or removal earlier in the same
   * array makes the view refer to a different pair.
   */
  private static class NodeEntry<E> implements Map.Entry<String, E> {
    private final PDFArray array;
    private final int index;
    private final ValueAccessor<E> accessor;
    NodeEntry(PDFArray array, int index, ValueAccessor<E> accessor) {
      this.array = array;
      this.index = index;
      this.accessor = accessor;
    }
    public String getKey() {
      return array.getString(index).decode(TextEncoding.UCS);
    }
    public E getValue() {
      return accessor.getValue(array, index+1);
    }
    public E setValue(E value) {
      return accessor.setValue(array, index+1, value);
    }
    public boolean equals(Object o) {
      if ( o instanceof NodeEntry ) {
        NodeEntry e = (NodeEntry)o;
        // Equality depends on array identity and slot, not on the key and value contents. This
        // differs from the usual Map.Entry contract.
        return e.array == array && e.index == index;
      }
      return false;
    }
    public int hashCode() {
      return array.hashCode() ^ index;
    }
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[").append(getKey()).append("=").append(getValue()).append("]");
      return sb.toString();
    }
  };
}
