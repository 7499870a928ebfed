package org.valvotor;

public class BackGatherTask {
	/**
	 * Package-private constructor, so only org.valvotor code creates these.
	 */
	BackGatherTask() {

	}

	public String defenseId;
	public String defenseName;
	public String taskStartTime;
	public String taskStopTime;

}
