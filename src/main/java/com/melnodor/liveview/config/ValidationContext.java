package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.sbd.SBDConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Resolves the import-schema of data tables. The file named by "from" is looked up as an absolute
 * path, else in the directories of the server configuration's operator-resource-search elements,
 * the working directory, and the server's resources (project folder, then classpath).
 */
public class ValidationContext {
	private final SBDConf sbdConf;
	private final boolean strict;

	/** @param strict a declared field named like an imported one is an error instead of replacing it */
	public ValidationContext(SBDConf sbdConf, boolean strict) {
		this.sbdConf = sbdConf;
		this.strict = strict;
	}

	/**
	 * Puts the fields of the imported table (itself resolved first) in front of the table's own
	 * fields, and takes its primary key when the table has none.
	 */
	public void resolveImportedFields(TableType tt) throws IOException, JAXBException, SAXException {
		resolve(tt, LVConfUnmarshalUtil.getUnmarshaller());
	}

	private void resolve(TableType tt, Unmarshaller u) throws IOException, JAXBException, SAXException {
		if (tt.getImportSchema() == null) {
			return;
		}
		String from = tt.getImportSchema().getFrom();
		LiveviewConfiguration c;
		try (InputStream in = open(from)) {
			c = (LiveviewConfiguration) u.unmarshal(in);
		}
		TableType imported = c.getDataTable();
		if (imported == null) {
			throw new IllegalArgumentException(from + " has no data-table to import from " + tt.getId());
		}
		resolve(imported, u);
		List<FieldType> fields = new ArrayList<>(imported.getFields().getField());
		for (FieldType own : tt.getFields().getField()) {
			int i = indexOf(fields, own.getName());
			if (i < 0) {
				fields.add(own);
			} else if (strict) {
				throw new IllegalArgumentException("Table " + tt.getId() + " declares field " + own.getName() + " imported from " + from);
			} else {
				fields.set(i, own);
			}
		}
		tt.getFields().getField().clear();
		tt.getFields().getField().addAll(fields);
		if (tt.getPrimaryKey() == null || tt.getPrimaryKey().isBlank()) {
			tt.setPrimaryKey(imported.getPrimaryKey());
		}
	}

	private static int indexOf(List<FieldType> fields, String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private InputStream open(String from) throws IOException {
		File file = new File(from);
		if (!file.isAbsolute() && sbdConf.getDocument() != null) {
			NodeList dirs = sbdConf.getDocument().getElementsByTagName("operator-resource-search");
			for (int i = 0; i < dirs.getLength(); i++) {
				File f = new File(((Element) dirs.item(i)).getAttribute("directory"), from);
				if (f.isFile()) {
					return new FileInputStream(f);
				}
			}
		}
		LiveViewServer server = SpringUtil.get(LiveViewServer.class, SpringUtil.LIVEVIEW_SERVER);
		if (server != null && !file.isAbsolute() && !file.isFile()) {
			try {
				return server.readResourceStream(from);
			} catch (ResourceNotFoundException e) {
				throw new FileNotFoundException("import-schema file " + from + " not found");
			}
		}
		return new FileInputStream(file);
	}
}
