package com.melnodor.liveview.client.internal;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Xml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers shared by the client and the server.
 */
public final class Util {
	private static final Pattern USER_INFO = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*://)([^@/?#]*)@");
	private static final Pattern GUID = Pattern.compile("[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}");

	private Util() {
	}

	/** This machine's host name, "localhost" when it cannot be found. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * The URI with its credentials hidden: "lv://user:secret@h:1" gives "lv://user:****@h:1" and
	 * "lv://token@h:1" gives "lv://****@h:1".
	 */
	public static String declassifyURI(String uri) {
		if (uri == null) {
			return null;
		}
		Matcher m = USER_INFO.matcher(uri);
		if (!m.find()) {
			return uri;
		}
		String info = m.group(2);
		int colon = info.indexOf(':');
		String hidden = colon < 0 ? "****" : info.substring(0, colon + 1) + "****";
		return m.group(1) + hidden + "@" + uri.substring(m.end());
	}

	/** Checks that the GUID has the form 8-4-4-4-12 of hexadecimal digits. */
	public static void validateGUID(String guid) throws LiveViewException {
		if (guid == null || !GUID.matcher(guid).matches()) {
			throw LiveViewExceptionType.INVALID_GUID.error(guid);
		}
	}

	/**
	 * The schema as XML text (see Schema.as_xml), named by name when given, with a key element per
	 * key field for clients that have FULL_SCHEMA.
	 */
	public static String toSchemaXmlType(Schema schema, List<String> keyFields, String name, Set<LiveViewClientCapability> capabilities) {
		try {
			Document d = schema.as_xml();
			Element root = d.getDocumentElement();
			if (name != null) {
				root.setAttribute("name", name);
			}
			if (keyFields != null && capabilities != null && capabilities.contains(LiveViewClientCapability.FULL_SCHEMA)) {
				for (String k : keyFields) {
					Element key = d.createElement("key");
					key.setAttribute("field", k);
					root.appendChild(key);
				}
			}
			return Xml.serialize(d, false);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write the schema of " + schema.getName() + " as XML", e);
		}
	}
}
