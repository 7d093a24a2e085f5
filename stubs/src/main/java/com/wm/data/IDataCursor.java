// Stand-in for outside code: the cursor over an integration server pipeline document.
package com.wm.data;

/**
 * A position in an IData; a new cursor stands before the first pair.
 */
public class IDataCursor {

	private IData data;
	private int position = -1;

	IDataCursor(IData data) {
		this.data = data;
	}

	/** Inserts a pair after the cursor's position and moves the cursor onto it. */
	public void insertAfter(String key, Object value) {
		position++;
		data.keys.add(position, key);
		data.values.add(position, value);
	}

	/** Releases the cursor; it cannot be used afterwards. */
	public void destroy() {
		data = null;
	}
}
