/*
 * String-keyed map backed by a HashMap, with iteration through ParserEntrySet.
 */
package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ParserMap extends AbstractMap<String,Object>{
	final Map<String,Object> delegate = new HashMap();
	final JSMustangParser parser;
	
	ParserMap(JSMustangParser parser){
		this.parser = parser;
	}
	
	public Set<Entry<String,Object>> entrySet(){
		return new ParserEntrySet(this);
	}
	
	public Object put(String key, Object value){
		Object v = delegate.get(key);
		// A ScriptProperty entry is not replaced: its set receives the value and its result is
		// returned, so the stored property stays in the map.
		if(v instanceof JSMustangParser.ScriptProperty)
			return ((JSMustangParser.ScriptProperty)v).set(value);
		return delegate.put(key, value);
	}

}
