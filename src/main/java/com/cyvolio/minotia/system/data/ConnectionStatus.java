/*
 * Five public int counters labelled stun, fallback, attach, call and floor; toString renders them
 * as comma-separated label:value pairs, for example stun:1,fallback:0,attach:2,call:0,flr:3.
 */
package com.cyvolio.minotia.system.data;

public class ConnectionStatus{
	public int stunCount;
	public int fallbackCount;
	public int attachCount;
	public int callCount;
	public int floorCount;

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("stun:");
		sb.append(stunCount);
		sb.append(",fallback:");
		sb.append(fallbackCount);
		sb.append(",attach:");
		sb.append(attachCount);
		sb.append(",call:");
		sb.append(callCount);
		sb.append(",flr:");
		sb.append(floorCount);
		return sb.toString();
	}
}
