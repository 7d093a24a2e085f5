/*
 * Typed getters over java.util.Properties, inherited by the engine's configuration singletons.
 * Each numeric getter parses the stored string and returns the caller's default when the key is
 * missing or the text does not parse.
 */
package com.talrero.ccs.engine.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BaseProperties extends Properties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	
	public int intValue(String prop, int def) {
		int val = def;
		// A missing key gives null, which parseInt rejects just as it rejects "12a", so both
		// return def; "42" returns 42.
		try {val = Integer.parseInt(getProperty(prop));} catch (Exception e) {}
		return val;
	}
	public long longValue(String prop, long def) {
		long val = def;
		try {val = Long.parseLong(getProperty(prop));} catch (Exception e) {}
		return val;
	}
	public float floatValue(String prop, float def) {
		float val = def;
		try {val = Float.parseFloat(getProperty(prop));} catch (Exception e) {}
		return val;
	}
	public double doubleValue(String prop, double def) {
		double val = def;
		try {val = Double.parseDouble(getProperty(prop));} catch (Exception e) {}
		return val;
	}
	public List<String> listValue(String prop) {
		ArrayList<String> list = new ArrayList<String>();
		String val = getProperty(prop, null);
		if (null == val)
			return list;
		// Splits on each single whitespace character, so "a  b" with two spaces gives "a", "",
		// "b", and an empty value gives one empty element.
		String[] values = val.split("\\s");
		for (int i = 0; i < values.length; i++) {
			list.add(values[i]);
		}
		return list;
	}
	public boolean booleanValue(String prop, boolean def) {
		boolean val = def;
		try {
			// parseBoolean never throws, so a missing property must fall back to def explicitly
			String str = getProperty(prop);
			// Any text other than "true", in any letter case, gives false rather than def.
			if (str != null) val = Boolean.parseBoolean(str);
		} catch (Exception e) {}
		return val;
	}
}
