package com.melnodor.liveview.server.systemtables;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/** Field makers for the system table schemas. */
final class Fields {
	private Fields() {
	}

	static Schema.Field s(String name) {
		return new Schema.Field(name, CompleteDataType.forString());
	}

	static Schema.Field i(String name) {
		return new Schema.Field(name, CompleteDataType.forInt());
	}

	static Schema.Field l(String name) {
		return new Schema.Field(name, CompleteDataType.forLong());
	}

	static Schema.Field d(String name) {
		return new Schema.Field(name, CompleteDataType.forDouble());
	}

	static Schema.Field b(String name) {
		return new Schema.Field(name, CompleteDataType.forBool());
	}

	static Schema.Field t(String name) {
		return new Schema.Field(name, CompleteDataType.forTimestamp());
	}
}
