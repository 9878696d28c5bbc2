/*
 * Stand-in for the compare-merge core: how an operation reports its end.
 */
package com.ibm.xtools.comparemerge.core.controller;

import com.ibm.xtools.comparemerge.core.utils.MergeStatusType;

public interface IMergeStatusCallback {

	public void operationCompleted(MergeStatusType status, Object info);
}
