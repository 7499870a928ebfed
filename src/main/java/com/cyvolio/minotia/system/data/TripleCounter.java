/*
 * Three public int fields, first to third, each starting at zero with no bounds checks.
 */
package com.cyvolio.minotia.system.data;

public class TripleCounter {
	public int first;
	public int second;
	public int third;
}
