/*
 * Pairs an int tag with an untyped payload that callers cast according to that tag.
 */
package com.cyvolio.model;

public class ObjectHolder
{
	public int type;
	public Object payload;
}
