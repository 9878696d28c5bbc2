/*
 * Stand-in for the compare-merge core: the statuses that an operation ends with.
 */
package com.ibm.xtools.comparemerge.core.utils;

public enum MergeStatusType {
	COMPLETED, FAILED
}
