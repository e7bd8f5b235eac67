package com.melnodor.liveview.server.core;

/** The settings a catalog is built from. */
public class LiveViewServerConfig {
	private final String projectHome;

	/** @param projectHome the folder that holds the project's .lvconf files */
	public LiveViewServerConfig(String projectHome) {
		this.projectHome = projectHome;
	}

	public String getProjectHome() {
		return projectHome;
	}
}
