/*
 * Stand-in for the compare-merge core: the merge manager of a file type.
 */
package com.ibm.xtools.comparemerge.core.controller;

public abstract class AbstractMergeManager {

	/**
	 * @return true when files of this manager's type must be merged in Eclipse only
	 */
	public abstract boolean isMyFileMustBeMergeByMeInEclipseOnly();
}
