/*
 * Reads .lvconf XML into LiveviewConfiguration objects through JAXB. One JAXBContext is built
 * lazily and shared. getUnmarshaller creates a new unmarshaller on each call, since JAXB
 * unmarshallers are not thread-safe, and both read methods use the unmarshaller the caller passes
 * in. Only unmarshal unwraps parser errors; unmarshalResource passes JAXB exceptions through as
 * they are.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;

import org.xml.sax.SAXException;

/**
 * Reads .lvconf files.
 */
public final class LVConfUnmarshalUtil {
	private static JAXBContext context;

	private LVConfUnmarshalUtil() {
	}

	/** An unmarshaller that stops at the first error. */
	public static Unmarshaller getUnmarshaller() throws JAXBException {
		synchronized (LVConfUnmarshalUtil.class) {
			if (context == null) {
				context = JAXBContext.newInstance(LiveviewConfiguration.class);
			}
		}
		Unmarshaller u = context.createUnmarshaller();
		// Returning true only for warnings makes errors and fatal errors stop the unmarshalling.
		u.setEventHandler(e -> e.getSeverity() == ValidationEvent.WARNING);
		return u;
	}

	/** Reads a file; badly formed XML gives the parser's SAXException. */
	public static LiveviewConfiguration unmarshal(Unmarshaller u, File f) throws FileNotFoundException, SAXException, JAXBException {
		// A missing path or a directory fails here, before JAXB is called.
		if (!f.isFile()) {
			throw new FileNotFoundException(f.getPath());
		}
		try {
			return (LiveviewConfiguration) u.unmarshal(f);
		} catch (UnmarshalException e) {
			if (e.getLinkedException() instanceof SAXException) {
				throw (SAXException) e.getLinkedException();
			}
			// Unmarshal failures with any other cause are rethrown as they are.
			throw e;
		}
	}

	/** Reads a resource, for example Compiler.class.getResource("LVAlerts.lvconf"). */
	public static LiveviewConfiguration unmarshalResource(Unmarshaller u, URL url) throws IOException, JAXBException {
		try (InputStream in = url.openStream()) {
			return (LiveviewConfiguration) u.unmarshal(in);
		}
	}
}
