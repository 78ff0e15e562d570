/*
 * Keeps a form field's list of widget annotations in step with the field and its pages. set and
 * add first check the object: null or a non-widget throws, and a widget already in the list makes
 * the call do nothing. All three calls then bind or unbind widgets from the owner field and mark
 * the owner dirty. They also handle a first entry that is a merged field-widget.
 */
package org.galteza.pdf2;

final class WidgetAnnotationList extends PDFArrayList {
	WidgetAnnotationList(FormElement element, Object obj, PDFArray kids) {
		super(obj, kids);
		owner = element;
	}

	public Object set(int i, Object o) {
		if (isValidAnnotation(o)) return null;
		PDFArray kids = (PDFArray) owner.get(strings[0]);
		// If the first entry is a merged field-widget, its widget entries are removed from the
		// field dictionary before it is replaced.
		if (i == 0 && kids.get(0) instanceof WidgetAnnotationVariant) ((WidgetAnnotationVariant) kids.get(0)).detach();
		WidgetAnnotation rv = (WidgetAnnotation) super.set(i, o);
		// The replaced widget is taken off its page and unbound from the field before the new
		// widget is bound to the owner.
		if (rv.getPage() != null) rv.getPage().getAnnotations().remove(rv);
		rv.setField((FormElement) null);
		((WidgetAnnotation) o).setField(owner);
		owner.markDirty();
		return rv;
	}

	public void add(int i, Object o) {
		if (isValidAnnotation(o)) return;
		PDFArray kids = (PDFArray) owner.get(strings[0]);
		if (o instanceof WidgetAnnotationVariant) throw new IllegalArgumentException(strings[1]);
		// Stores the kids array in the owner directly when the owner's raw entry differs from the
		// resolved array.
		if (owner.getRaw(strings[0]) != kids) owner.put(strings[0], kids);
		// Before a widget is added, a merged first entry is split into an annotation of its own,
		// so the field dictionary stops doubling as that widget.
		if (kids.size() > 0 && kids.get(0) instanceof WidgetAnnotationVariant) kids.set(0, ((WidgetAnnotationVariant) kids.get(0)).toAnnotation());
		owner.markDirty();
		((WidgetAnnotation) o).setField(owner);
		super.add(i, o);
	}

	public Object remove(int i) {
		WidgetAnnotation rv = (WidgetAnnotation) get(i);
		if (rv.getPage() != null) rv.getPage().getAnnotations().remove(rv);
		if (i == 0 && rv instanceof WidgetAnnotationVariant) ((WidgetAnnotationVariant) rv).detach();
		rv.setField((FormElement) null);
		owner.markDirty();
		return super.remove(i);
	}

	private boolean isValidAnnotation(Object o) {
		if (o == null) throw new NullPointerException(strings[4]);
		if (!(o instanceof WidgetAnnotation)) throw new ClassCastException(strings[2]);
		if (contains((PDFObject) o)) return true;
		FormElement ff = ((WidgetAnnotation) o).getField();
		// Throws when the widget is already bound to a field other than parent.
		if (ff != null && ff != parent) throw new IllegalArgumentException(strings[3]);
		return false;
	}

	private final FormElement owner;

	// Strings are stored obfuscated and decoded when the class is loaded.
	private final static java.lang.String[] strings = {
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars(""))
	};

	private static char[] encodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x25;
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 37;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
