/*
 * Holds one version string, set and read through a plain getter and setter.
 */
package com.briremex.weiboicons;

/**
 * What the update feed tells of the current release.
 */
public class Sysinfo {
	private String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
