package com.melnodor.liveview.config.util;

import com.melnodor.liveview.client.LiveViewException;

import java.util.List;

/**
 * A LiveView query text split into its clauses, by the parser that the server registers.
 */
public class ParsedQuery {
	/** Splits query text into a ParsedQuery. */
	public interface Parser {
		/** @return the clauses of the query text */
		ParsedQuery parse(String query) throws LiveViewException;
	}

	/** Holds the registered parser class. */
	public static final class Factory {
		private static volatile Class<? extends Parser> parserClass;

		private Factory() {
		}

		public static void setQueryParser(Class<? extends Parser> parser) {
			parserClass = parser;
		}

		/** Parses query text with a new instance of the registered parser. */
		public static ParsedQuery parse(String query) throws LiveViewException {
			if (parserClass == null) {
				throw new IllegalStateException("No query parser registered");
			}
			try {
				return parserClass.getDeclaredConstructor().newInstance().parse(query);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create query parser " + parserClass.getName(), e);
			}
		}
	}

	protected final String text;
	protected String table;
	protected final String projection;
	protected final String predicate;
	protected final List<String> groupBy;
	protected final String having;
	protected final String orderBy;
	protected final int limit;
	/** aggregate expression, FOR field and VALUES list of a pivot, or null. */
	protected final String[] pivot;
	/** timestamp field, start and end of a time window, or null. */
	protected final String[] window;

	/**
	 * @param limit -1 for none; absent clauses are null (groupBy: empty)
	 */
	public ParsedQuery(String text, String table, String projection, String predicate, List<String> groupBy,
			String having, String orderBy, int limit, String[] pivot, String[] window) {
		this.text = text;
		this.table = table;
		this.projection = projection;
		this.predicate = predicate;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
		this.limit = limit;
		this.pivot = pivot;
		this.window = window;
	}

	/** Copies the clauses of another parsed query. */
	protected ParsedQuery(ParsedQuery p) {
		this(p.text, p.table, p.projection, p.predicate, p.groupBy, p.having, p.orderBy, p.limit, p.pivot, p.window);
	}

	public String getTable() {
		return table;
	}

	public String getProjection() {
		return projection;
	}

	public boolean hasLimit() {
		return limit >= 0;
	}

	/** @return the limit, -1 when there is none */
	public int getLimit() {
		return limit;
	}

	public boolean hasGroupBy() {
		return !groupBy.isEmpty();
	}

	public List<String> getGroupBy() {
		return groupBy;
	}

	public boolean hasHaving() {
		return having != null;
	}

	public String getHaving() {
		return having;
	}

	public boolean hasOrderBy() {
		return orderBy != null;
	}

	public String getOrderDefinition() {
		return orderBy;
	}

	public boolean hasPivot() {
		return pivot != null;
	}

	public String getPivotAggExpression() {
		return pivot == null ? null : pivot[0];
	}

	/** @return the FOR field of the pivot, "" when absent */
	public String getPivotField() {
		return pivot == null ? null : pivot[1];
	}

	public String getPivotValues() {
		return pivot == null ? null : pivot[2];
	}

	public String getTimestampField() {
		return window == null ? null : window[0];
	}

	public String getWindowStartExpr() {
		return window == null ? null : window[1];
	}

	public String getWindowEndExpr() {
		return window == null ? null : window[2];
	}

	/** @return the query text */
	@Override
	public String toString() {
		return text;
	}
}
