package com.melnodor.liveview.client;

/**
 * What a field means to a client, named by its context (for example "geo:latitude").
 */
public final class SemanticInterpretation {
	private final String context;

	public SemanticInterpretation(String context) {
		this.context = context;
	}

	public String getContext() {
		return context;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SemanticInterpretation && context.equals(((SemanticInterpretation) o).context);
	}

	@Override
	public int hashCode() {
		return context.hashCode();
	}

	@Override
	public String toString() {
		return context;
	}
}
