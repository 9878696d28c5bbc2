/*
 * Stand-in for the compare-merge core: one input or output of an operation.
 */
package com.ibm.xtools.comparemerge.core.utils;

public interface IInputOutputDescriptor {

	public String getPath();
}
