/*
 * Reads the resource list from the query string and hands it to the metadata helper. The helper's
 * JSON string is written back as a UTF-8 body. Failures the helper reports as LiveViewException
 * become a plain-text 400 through fail.
 */
package com.melnodor.liveview.server.core.web;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.MetadataHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Metadata export (GET) and import (POST, JSON body) over HTTP. Parameter {@code resources} is a
 * comma-separated list of exportable names (none means all); {@code policy} is the import's data
 * policy. Errors answer 400 with "ERROR_TYPE: message".
 */
public class MetadataServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final transient MetadataHelper helper;

	public MetadataServlet(MetadataHelper helper) {
		this.helper = helper;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			reply(resp, helper.exportData(resources(req)));
		} catch (LiveViewException e) {
			fail(resp, e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The body is read whole before the try, so a read failure escapes to the container as
		// IOException instead of becoming a 400.
		String json = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			reply(resp, helper.ImportData(resources(req), req.getParameter("policy"), json));
		} catch (LiveViewException e) {
			fail(resp, e);
		} catch (IllegalArgumentException e) {
			// Argument errors from the import are mapped to an UNEXPECTED LiveView error, so they
			// also answer 400.
			fail(resp, LiveViewExceptionType.UNEXPECTED.error(e.getMessage()));
		}
	}

	/**
	 * Merges every resources parameter, splitting on commas and trimming each piece. Empty pieces
	 * are dropped and the order of first appearance is kept, so resources=b, a&resources=,a gives
	 * [b, a].
	 */
	private static Set<String> resources(HttpServletRequest req) {
		Set<String> out = new LinkedHashSet<>();
		String[] values = req.getParameterValues("resources");
		if (values != null) {
			Arrays.stream(values).flatMap(v -> Arrays.stream(v.split(","))).map(String::trim)
					.filter(s -> !s.isEmpty()).forEach(out::add);
		}
		return out;
	}

	private static void reply(HttpServletResponse resp, String json) throws IOException {
		resp.setContentType("application/json;charset=UTF-8");
		resp.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
	}

	private static void fail(HttpServletResponse resp, LiveViewException e) throws IOException {
		resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getOutputStream().write((e.getErrorType() + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
	}
}
