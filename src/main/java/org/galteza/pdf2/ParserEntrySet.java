package org.galteza.pdf2;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The entries of a {@link ParserMap}. The value of an entry holding a
 * {@link JSMustangParser.ScriptProperty} is the property's current value, and setting it
 * sets the property.
 */
class ParserEntrySet extends AbstractSet<Entry<String,Object>> {
	final ParserMap map;

	ParserEntrySet(ParserMap map) {
		this.map = map;
	}

	public int size() {
		return map.delegate.size();
	}

	public Iterator<Entry<String,Object>> iterator() {
		final Iterator<Entry<String,Object>> i = map.delegate.entrySet().iterator();
		return new Iterator<Entry<String,Object>>() {
			public boolean hasNext() {
				return i.hasNext();
			}
			public Entry<String,Object> next() {
				final Entry<String,Object> e = i.next();
				return new Map.Entry<String,Object>() {
					public String getKey() {
						return e.getKey();
					}
					public Object getValue() {
						Object v = e.getValue();
						return v instanceof JSMustangParser.ScriptProperty ? ((JSMustangParser.ScriptProperty)v).get() : v;
					}
					public Object setValue(Object value) {
						return map.put(e.getKey(), value);
					}
				};
			}
			public void remove() {
				i.remove();
			}
		};
	}
}
