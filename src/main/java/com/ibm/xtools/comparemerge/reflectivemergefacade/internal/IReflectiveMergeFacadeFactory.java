package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import com.ibm.xtools.comparemerge.reflectivemergefacade.proxy.IReflectiveMergeFacadeProxy;

/**
 * Implemented to create {@link IReflectiveMergeFacadeProxy} instances
 * 
 */
public interface IReflectiveMergeFacadeFactory {
	
	/**
	 * Creates and returns {@link IReflectiveMergeFacadeProxy} instance
	 * 
	 * @return A {@link IReflectiveMergeFacadeProxy} instance
	 */
	IReflectiveMergeFacadeProxy createReflectiveMergeFacade();
}
