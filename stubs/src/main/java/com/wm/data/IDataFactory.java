// Stand-in for outside code: creates integration server pipeline documents.
package com.wm.data;

public class IDataFactory {

	private IDataFactory() {
	}

	public static IData create() {
		return new IData();
	}
}
