/*
 * Stand-in for the team bundle's logical and closure merge provider: prints each notification
 * that it receives and answers 0.
 */
package com.ibm.xtools.comparemerge.team.internal;

public class LogicalModelAndClosureMergeProviderProxyImpl {

	private static final LogicalModelAndClosureMergeProviderProxyImpl INSTANCE = new LogicalModelAndClosureMergeProviderProxyImpl();

	public static LogicalModelAndClosureMergeProviderProxyImpl getLogicalModelAndClosureMergeProviderFacadeProxy() {
		return INSTANCE;
	}

	public int logicalOrClosureMergeProgress(String description) {
		System.out.println("team: logical or closure merge progress: " + description); //$NON-NLS-1$
		return 0;
	}

	public int logicalOrClosureMergeCompleted(int result) {
		System.out.println("team: logical or closure merge completed: " + result); //$NON-NLS-1$
		return 0;
	}
}
