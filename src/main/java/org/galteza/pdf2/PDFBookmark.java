/*
 * Models a PDF bookmark as a dictionary whose children form a doubly linked chain of dictionary
 * entries: the owner keeps the first and last child, a child count and an open-descendant total,
 * and each child keeps links to its neighbours and to its parent. getBookmarks counts any existing
 * chain on first use, stores that number and wraps the bookmark in a BookmarkList. BookmarkList's
 * add, remove, set and clear relink the chain and keep the count and total in step.
 * BookmarkIterator walks the chain from the enclosing bookmark and compares change counters to
 * detect changes made outside it.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * 
 * This class represents a bookmark in a PDF, which may contain nested
 * bookmarks.
 */

public final class PDFBookmark extends PDFDictionary {

	/**
	 * Null until the first getBookmarks call, then reused.
	 */
	private List bookmarks;

	/**
	 * Wraps an already parsed dictionary; the child list is not built until getBookmarks is
	 * called.
	 */
	PDFBookmark(PDFDictionary dict) {
		super(dict, null);
	}

	/**
	 * The public constructors reach this through this(), so the dictionary is initialized before
	 * any entry is written.
	 */
	PDFBookmark() {
		initialize();
	}

	/**
	 *  Create a bookmark with specified name and action
	 */
	public PDFBookmark(String name, PDFAction action) {
		this(name, action, false);
	}

	/**
	 *  Create a bookmark with specified name, action and open state
	 */
	public PDFBookmark(String name, PDFAction action, boolean open) {
		// setName throws IllegalArgumentException on null, so these constructors never finish
		// without a name.
		this();
		setName(name);
		setAction(action);
		setOpen(open);
	}

	/**
	 *  Return a mutable list of subbookmarks. As well as adding, removing or
	 *  otherwise manipulating bookmarks in this list, bookmarks of this kind
	 *  can be iterated forwards and backwards using
	 *  {@link java.util.ListIterator}s.
	 */
	public synchronized List getBookmarks() {
		// On first use, walks from the entry in strings[4] through each strings[5] link to count
		// the children; for example, three linked dictionaries give 3. The count is stored before
		// the list is wrapped, and synchronization stops two threads from both building the list.
		if (bookmarks == null) {
			int count = 0;
			PDFDictionary bookmark = getDictionary(strings[4]);
			while (bookmark != null) {
				count++;
				bookmark = bookmark.getDictionary(strings[5]);
			}
			put(strings[3], new PDFNumber(count));
			bookmarks = new BookmarkList(this);
		}
		return bookmarks;
	}

	/**
	 *  Set the Color for this Bookmark
	 */
	public void setColor(Color color) {
		put("", new PDFArray(color));
	}
	/**
	 *  Return the Color for this Bookmark, or NULL if none assigned
	 */
	public Color getColor() {
		PDFArray array = getArray("");
		if (array == null) {
			return null;
		} else {
			// Elements 0 to 2 become the red, green and blue floats, so Color's float constructor
			// requires each to lie between 0.0 and 1.0.
			return new Color(array.getNumber(0).floatValue(), array.getNumber(1).floatValue(), array.getNumber(2).floatValue());
		}
	}
	
	/**
	 *  Set the style for this Bookmark
	 */
	public void setStyle(boolean italic, boolean bold) {
		// Italic adds 1 and bold adds 2, so italic and bold together store 3.
		put("", new PDFNumber((italic ? 1 : 0) + (bold ? 2 : 0)));
	}
	/**
	 *  Is this Bookmark bold?
	 */
	public boolean isBold() {
		PDFNumber s = getNumber("");
		// A missing entry means not bold; otherwise bit value 2 is tested, so a stored 3 is bold
		// and a stored 1 is not.
		return s == null ? false : (s.intValue() & 2) != 0;
	}
	/**
	 *  Is this Bookmark italic?
	 */
	public boolean isItalic() {
		PDFNumber s = getNumber("");
		return s == null ? false : (s.intValue() & 1) != 0;
	}
	
	/**
	 *  Is this Bookmark open. 
	 */
	public boolean isOpen() {
		// A positive number means open and a negative one closed. Only when the number is absent
		// or zero does the boolean entry decide, and only the PDFBoolean.TRUE instance counts as
		// open.
		int open = has(strings[1]) ? getNumber(strings[1]).intValue() : 0;
		if (open > 0) {
			return true;
		} else if (open < 0) {
			return false;
		} else {
			return get(strings[2]) == PDFBoolean.TRUE;
		}
	}

	/**
	 * Set the open state of the bookmark. This changes the state, but does
	 * not affect any of the bookmarks subordinates. If you want to open all
	 * subordinates, iterate over them.
	 */
	public void setOpen(boolean open) {
		// A nonzero number only has its sign flipped, so 4 becomes -4 on close and 4 again on
		// reopen. When the number is absent or zero, the state is a boolean entry that is removed,
		// not set false, on close.
		int oldopen = has(strings[1]) ? getNumber(strings[1]).intValue() : 0;
		if (oldopen > 0) {
			if (!open)
				put(strings[1], new PDFNumber(-oldopen));
		} else if (oldopen < 0) {
			if (open)
				put(strings[1], new PDFNumber(-oldopen));
		} else {
			if (open) {
				put(strings[2], PDFBoolean.TRUE);
			} else {
				remove(strings[2]);
			}
		}
	}

	/** 
	 *  Set the bookmark's action. If null, any existing action is removed.
	 */
	public void setAction(PDFAction action) {
		if (action != null) {
			put("", action);
		} else {
			remove("");
		}
	}

	/** 
	 *  Return this bookmark's action, or null if it doesn't have one
	 */
	public PDFAction getAction() {
		PDFAction action = getAction("");
		if (action == null) {
			// Fall back to the alternative entry and move it into place
			action = getAction(strings[6]);
			// Moving the action means later calls find it directly and the alternative entry is
			// read at most once.
			if (action != null) {
				put("", action);
				remove(strings[6]);
			}
		} 
		return action;
	}

	/** 
	 *  Set the text name, which must not be null
	 */
	public void setName(String name) {
		if (name == null)
			throw new IllegalArgumentException(strings[7]);
		// getName decodes with the same UCS encoding, so the text round-trips.
		put(strings[0], new PDFString(name, TextEncoding.UCS));
	}

	/** 
	 *  Return the text name, or null if no name is set
	 */
	public String getName() {
		PDFString s = getString(strings[0]);
		return s == null ? null : s.decode(TextEncoding.UCS);
	}
	/**
	 * A single-character input gets an extra XOR with 127 before decode applies its key.
	 */
	private static char[] toChars(String in) {
	    char[] sc = in.toCharArray();
	    if (sc.length < 2)
	        sc[0] ^= 127;
	    return sc;
	}
	/**
	 * Each character is XORed with the key entry at its position modulo 5, so position 5 reuses
	 * the first key value; the result is interned.
	 */
	private static String decode(char[] sca) {
	final int L = sca.length;
	final char[] key = { 87, 12, 100, 38, 127 };
	for (int i=0; i<L; i++) {
	    sca[i] ^= key[i%5];
	}
	return new String(sca).intern();
	}
	/**
	 * Built once when the class loads; the list and iterator classes keep their own arrays, whose
	 * indices differ from these.
	 */
	static final private String[] strings = { decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    };
	/*
	 *  The list of a bookmark's children, kept as a linked chain in the owner's
	 *  dictionary. The number of children is stored so size() is quick.
	 */
	private static class BookmarkList extends AbstractList {

		/**
		 * The bookmark holding the chain ends, the count and the open total; every change goes
		 * through it.
		 */
		private final PDFBookmark owner;
		/**
		 * Incremented by add, remove, set and clear so iterators can detect changes they did not
		 * make.
		 */
		private int changeCount;

		private BookmarkList(PDFBookmark owner) {
			super();
			this.owner = owner;
			changeCount = 0;
		}

		public Iterator iterator() {
			return listIterator();
		}
		public ListIterator listIterator() {
			return listIterator(0);
		}
		public ListIterator listIterator(int index) {
			// An index equal to size() is allowed and positions the iterator after the last child.
			if (index < 0 || index > size())
				throw new IndexOutOfBoundsException(strings[8] + index + strings[7] + size());
			return owner.new BookmarkIterator(this, index);
		}
		public Object[] toArray() {
			return toArray((Object[])null);
		}
		/**
		 * A null or too short array is replaced by one of exactly size(). A longer array is filled
		 * from the start, and slots past the children keep their old contents.
		 */
		public Object[] toArray(Object[] in) {
			if (in == null) {
				in = new Object[size()];
			} else if (in.length < size()) {
				in = (Object[])Array.newInstance(in.getClass().getComponentType(),size());
			}
			int p = 0;
			Iterator i = iterator();
			while (i.hasNext()) {
				in[p++] = i.next();
			}
			return in;
		}
		public int size() {
			// Reads the stored count instead of walking the chain, so every add and remove must
			// keep it current.
			return ((PDFNumber)owner.get(strings[4])).intValue();
		}
		public Object get(int index) {
			int size = ((PDFNumber)owner.get(strings[4])).intValue();
			if (index < 0 || index >= size)
				throw new ArrayIndexOutOfBoundsException();
			// The ends take one lookup each; any other index walks forward from the first child,
			// so index 2 follows two strings[3] links.
			if (index == 0) {
				return owner.getDictionary(strings[1]);
			} else if (index == size - 1) {
				return owner.getDictionary(strings[6]);
			} else {
				PDFDictionary p = owner.getDictionary(strings[1]);
				while (index > 0) {
					index--;
					p = p.getDictionary(strings[3]);
				}
				return p;
			}
		}
		public void add(int pos, Object value) {
			if (value == null) {
				throw new NullPointerException();
			} else if (!(value instanceof PDFBookmark)) {
				throw new ClassCastException(String.valueOf(value.getClass()));
			}
			PDFBookmark bookmark = (PDFBookmark)value;
			// A bookmark that already has a parent is first removed through that parent's list, so
			// it sits in only one chain.
			if (bookmark.getDictionary(strings[2]) != null)
				((PDFBookmark)bookmark.getDictionary(strings[2])).getBookmarks().remove(bookmark);
			// Read after the detach, so re-adding a child of this same list uses the reduced
			// count.
			int size = size();
			if (pos < 0 || pos > size)
				throw new ArrayIndexOutOfBoundsException();
			// At the front, the bookmark is linked before the old first child, or becomes both
			// ends when the list is empty.
			if (pos == 0) {
				if (size == 0) {
					owner.put(strings[6], bookmark);
				} else {
					bookmark.put(strings[3], owner.getDictionary(strings[1]));
					owner.getDictionary(strings[1]).put(strings[5], bookmark);
				}
				owner.put(strings[1], bookmark);
			} else if (pos == size) {
				// When appending, the old last child is linked to the bookmark, which becomes the
				// new last.
				bookmark.put(strings[5], owner.getDictionary(strings[6]));
				owner.getDictionary(strings[6]).put(strings[3], bookmark);
				owner.put(strings[6], bookmark);
			} else {
				// The walk stops on the child now at pos, and the bookmark is linked between it
				// and its predecessor, so it lands at index pos.
				PDFDictionary p = owner.getDictionary(strings[1]);
				while (pos > 0) {
					pos--;
					p = p.getDictionary(strings[3]);
				}
				bookmark.put(strings[3], p);
				bookmark.put(strings[5], p.getDictionary(strings[5]));
				p.getDictionary(strings[5]).put(strings[3], bookmark);
				p.put(strings[5], bookmark);
			}
			// The count rises and the parent link is set only after the chain has been relinked.
			owner.put(strings[4], new PDFNumber(((PDFNumber)owner.get(strings[4])).intValue() + 1));
			bookmark.put(strings[2], owner);

			// When the added bookmark is open, adjust the owner's count by the bookmark's count
			if (bookmark.isOpen()) {
				int count = owner.has(strings[0]) ? owner.getNumber(strings[0]).intValue() : 0;
				int c = bookmark.has(strings[0]) ? bookmark.getNumber(strings[0]).intValue() : 0;
				// The multiplier is -1 for a negative owner total, 1 for a total above 1, and 0
				// for 0 or 1. For a child total of 2, an owner total of 3 becomes 5 and -3 becomes
				// -5.
				owner.put(strings[0], new PDFNumber(count + c * (count < 0 ? -1 : count > 1 ? 1 : 0)));
			}
			changeCount++;
		}

		public Object set(int pos, Object value) {
			// Built from remove then add, so one successful set raises changeCount by three in
			// all.
			Object old = get(pos);
			remove(old);
			add(pos, value);
			changeCount++;
			return old;
		}

		public void clear() {
			// Each child's next link is read before its links and parent entry are removed,
			// otherwise the rest of the chain would be lost.
			PDFDictionary next = owner.getDictionary(strings[1]);
			while (next != null) {
				PDFDictionary last = next;
				next = last.getDictionary(strings[3]);
				last.remove(strings[5]);
				last.remove(strings[3]);
				last.remove(strings[2]);
			}
			owner.remove(strings[1]);
			owner.remove(strings[6]);
			owner.remove(strings[0]);
			// The ends and the open total are dropped, and the count is reset to 0 rather than
			// removed.
			owner.put(strings[4], new PDFNumber(0));
			changeCount++;
		}

		public boolean addAll(Collection in) {
			// Iterates over a copy, because each add detaches the bookmark from its old parent and
			// would otherwise change a collection that is that parent's list. A non-bookmark
			// element throws ClassCastException.
			Iterator i = new ArrayList(in).iterator();
			while (i.hasNext()) {
				PDFBookmark bookmark = (PDFBookmark)i.next();
				i.remove();
				add(bookmark);
			}
			return true;
		}

		public boolean remove(Object value) {
			// Anything that is not a bookmark whose parent entry is this owner is ignored, and
			// false is returned.
			if (!(value instanceof PDFBookmark) || ((PDFBookmark)value).getDictionary(strings[2]) != owner)
				return false;
			PDFBookmark bookmark = (PDFBookmark)value;
			int size = size();
			// For the only child, the owner's ends and total are dropped instead of relinking.
			if (size == 1) {
				owner.remove(strings[0]);
				owner.remove(strings[1]);
			    owner.remove(strings[6]);
			} else {

				// Adjust the owner's count as needed
				if (bookmark.isOpen()) {
					int count = owner.has(strings[0]) ? owner.getNumber(strings[0]).intValue() : 0;
					int c = bookmark.has(strings[0]) ? bookmark.getNumber(strings[0]).intValue() : 0;
					// Mirrors add with the same sign rule, so an owner total of 5 and a child
					// total of 2 give 3.
					owner.put(strings[0], new PDFNumber(count - c * (count < 0 ? -1 : count > 1 ? 1 : 0)));
				}

				// Unlink the bookmark from its neighbours
				PDFDictionary next = bookmark.getDictionary(strings[5]);
				PDFDictionary prev = bookmark.getDictionary(strings[3]);
				if (prev != null)
					prev.put(strings[5], next != null ? next : PDFObject.NULL);
				if (next != null)
					next.put(strings[3], prev != null ? prev : PDFObject.NULL);

				// Move the owner's ends if they pointed at the bookmark
				if (owner.getDictionary(strings[1]) == bookmark) {
					owner.put(strings[1], prev);
				}
				if (owner.getDictionary(strings[6]) == bookmark) {
					owner.put(strings[6], next);
				}
			}
			// The removed bookmark's links and parent entry are cleared so it can be added to
			// another list.
			owner.put(strings[4], new PDFNumber(size - 1));
			bookmark.remove(strings[5]);
			bookmark.remove(strings[3]);
			bookmark.remove(strings[2]);
			changeCount++;
			return true;
		}

		private static char[] toChars(String in) {
		    char[] sc = in.toCharArray();
		    if (sc.length < 2)
		        sc[0] ^= 45;
		    return sc;
		}
		/**
		 * Works like the outer helper, but with its own key.
		 */
		private static String decode(char[] sca) {
		final int L = sca.length;
		final char[] key = { 109, 127, 6, 74, 45 };
		for (int i=0; i<L; i++) {
		    sca[i] ^= key[i%5];
		}
		return new String(sca).intern();
		}
		/**
		 * This list's own keys; in it, 1 and 6 are the chain ends, 3 and 5 the links, 2 the
		 * parent, 4 the count and 0 the open total.
		 */
		static final private String[] strings = { decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    };
	}


	/*
	 *  Iterate forwards and backwards through a BookmarkList
	 */
	private class BookmarkIterator implements ListIterator {

		/**
		 * The child last returned by next or previous; cleared by remove.
		 */
		private PDFDictionary previous = null;
		/**
		 * The child next() will return, or null once past the end.
		 */
		private PDFDictionary next;
		private int index;
		private BookmarkList list;
		private int expectedChangeCount;

		/**
		 * Records the list's change count, then steps forward index times from the enclosing
		 * bookmark's first child; listIterator has already checked the range.
		 */
		private BookmarkIterator(BookmarkList list, int index) {
			this.list = list;
			expectedChangeCount = list.changeCount;
			this.next = getDictionary(strings[3]);
			this.index = 0;
			while (this.index < index) {
				next = next.getDictionary(strings[0]);
				this.index++;
			}
		}
		public void add(Object pbo) {
			if (list.changeCount != expectedChangeCount) {
				throw new ConcurrentModificationException();
			}
			// Inserts at the cursor through the list, then adopts the list's new count so this
			// iterator stays valid.
			list.add(index, pbo);
			expectedChangeCount = list.changeCount;
		}
		public boolean hasNext() {
			// Reads the stored size on each call, so adds made through this iterator are
			// reflected.
			return this.index != list.size();
		}
		public boolean hasPrevious() {
			return this.index != 0;
		}
		public Object next() {
			if (list.changeCount != expectedChangeCount) {
				throw new ConcurrentModificationException();
			} else if (index == list.size()) {
				throw new NoSuchElementException();
			}
			// The current child is returned and becomes previous, and the cursor moves one link
			// forward.
			this.previous = this.next;
			this.next = next.getDictionary(strings[0]);
			this.index ++;
			return this.previous;
		}
		public Object previous() {
			if (list.changeCount != expectedChangeCount) {
				throw new ConcurrentModificationException();
			} else if (index == 0) {
				throw new NoSuchElementException();
			}
			this.index--;
			// Going back from past the end starts at the last child. The returned child becomes
			// both next and previous, which is how remove and set tell that the last move was
			// backwards.
			this.next = this.next == null ? getDictionary(strings[1]) : this.next.getDictionary(strings[2]);
			this.previous = this.next;
			return this.previous;
		}
		public int nextIndex() {
			return this.index;
		}
		public int previousIndex() {
			return this.index - 1;
		}
		public void remove() {
			if (list.changeCount != expectedChangeCount) {
				throw new ConcurrentModificationException();
			}
			Object dbg = (previous == null ? getDictionary(strings[3]) : previous.getDictionary(strings[0]));
			try {
				list.remove(previous);
			} catch (NoSuchElementException e) {
				throw PDFObject.wrapException(e);
			}
			// After next() the cursor sits past the removed child, so the index drops by one;
			// after previous() the index stays the same.
			if (this.next == this.previous) {
				next = next.getDictionary(strings[0]);
			} else {
				index--;
			}
			previous = null;
			// Matches the single increment that list.remove makes, so later calls on this iterator
			// don't throw.
			expectedChangeCount++;
		}
		public void set(Object pbo) {
			if (list.changeCount != expectedChangeCount) {
				throw new ConcurrentModificationException();
			}
			// The position of the last returned child is found with indexOf; if that child was
			// also the cursor's next, next is replaced too.
			list.set(list.indexOf(previous), pbo);
			if (this.next == this.previous) {
				next = (PDFDictionary)pbo;
			}
			previous = (PDFDictionary)pbo;
			expectedChangeCount = list.changeCount;
		}

		private static char[] toChars(String in) {
		    char[] sc = in.toCharArray();
		    if (sc.length < 2)
		        sc[0] ^= 81;
		    return sc;
		}
		private static String decode(char[] sca) {
		final int L = sca.length;
		final char[] key = { 56, 12, 68, 19, 81 };
		for (int i=0; i<L; i++) {
		    sca[i] ^= key[i%5];
		}
		return new String(sca).intern();
		}
		/**
		 * The iterator's own keys, separate from the outer and list arrays.
		 */
		static final private String[] strings = { decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    decode(toChars("")),
		    };
	}
 
}
