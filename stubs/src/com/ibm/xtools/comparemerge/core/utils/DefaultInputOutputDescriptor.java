/*
 * Stand-in for the compare-merge core: a descriptor of a file. Only the path is used here.
 */
package com.ibm.xtools.comparemerge.core.utils;

public class DefaultInputOutputDescriptor implements IInputOutputDescriptor {

	private final String path;

	public DefaultInputOutputDescriptor(String type, String path, String caption, String tooltip) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
