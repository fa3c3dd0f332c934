/*
 * Base type for modules, each of which supplies its own create.
 */
package com.talnelix.module;

public abstract class Module {
		
	public abstract void create();
	
}
