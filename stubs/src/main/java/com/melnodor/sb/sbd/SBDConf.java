// Stand-in for the StreamBase server configuration (sbd.sbconf).
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** A server configuration: the defaults, or an sbconf XML file. */
public class SBDConf {
	private final Document document;

	public SBDConf() {
		this.document = null;
	}

	public SBDConf(File file) throws StreamBaseException {
		try {
			this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new StreamBaseException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	/** The parsed file, null for the defaults. */
	public Document getDocument() {
		return document;
	}
}
