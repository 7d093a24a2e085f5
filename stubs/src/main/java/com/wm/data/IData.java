// Stand-in for outside code: the integration server client's pipeline document.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of key/value pairs (keys may repeat), read and written through a cursor.
 */
public class IData {

	/**
	 * In the client library IData is an interface; in this stub it is a class that holds the pairs
	 * itself.
	 */
	final List<String> keys = new ArrayList<>();
	final List<Object> values = new ArrayList<>();

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}
}
