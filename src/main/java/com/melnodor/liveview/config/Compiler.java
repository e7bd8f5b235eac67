package com.melnodor.liveview.config;

/**
 * Anchor of the .lvconf resources that the server adds when a project lacks them
 * (LVAlerts.lvconf, LiveViewStatistics.lvconf), read with Compiler.class.getResource(name).
 */
public final class Compiler {
	private Compiler() {
	}
}
