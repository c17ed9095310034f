/*
 * Holds one process-wide node-active flag, reached through a lazily created shared instance whose
 * accessors read and write a static field.
 */
package com.torletec.utils;

public class StaticNodeData {

	private static StaticNodeData snd = null;
	
	/**
	 * Starts true; public and static, so it can also be changed without the accessors.
	 */
	public static boolean nodeActive = true;
	
	private StaticNodeData() {}
	
	public static StaticNodeData getInstance() {
		if (snd==null) {
			snd = new StaticNodeData();
		}
		return snd;
	}

	public boolean getNodeActive() {
		return nodeActive;
	}

	public void setNodeActive(boolean state) {
		nodeActive = state;
	}

	
}
