package com.melnodor.liveview.client;

/**
 * Parts of the permission strings "type:action:target" checked for a subject.
 */
public final class LiveViewPermission {
	private LiveViewPermission() {
	}

	public enum Type {
		TABLE
	}

	public enum Action {
		LIST
	}
}
