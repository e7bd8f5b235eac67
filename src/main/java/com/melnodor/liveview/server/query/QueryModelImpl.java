/*
 * Takes the clauses ParsedQuery reads from the text and works out, against the table's schema, the
 * combined predicate, the aggregate and calculated flags and the result schema. Any EvalException
 * or StreamBase exception raised while building is rethrown as an invalid-query error. Calculated
 * projections get their schema from an expression calculator, and other projections are typed item
 * by item.
 */
package com.melnodor.liveview.server.query;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.Filter;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.qt.runtime.SimpleExpressionCalculatorFactory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A query parsed against a cataloged table's schema. */
public class QueryModelImpl extends ParsedQuery implements QueryModel {
	/** Function names refused in calculated columns. */
	private static final String CALC_BLACKLIST = Util.getSystemProperty("liveview.calccolumn.blacklist",
			"getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep");
	private static final String AGGS = "count|count_distinct|sum|avg|min|max|firstval|lastval|stdev|stdevp|variance|variancep|median";
	/**
	 * The match is case-insensitive and needs a word boundary and an opening parenthesis. 'SUM
	 * (qty)' matches, but a field named 'summary' or a call 'mysum(' does not.
	 */
	private static final Pattern AGG = Pattern.compile("(?i)\\b(" + AGGS + ")\\s*\\(");
	/**
	 * With matches() the whole item must fit. 'price * 2 as total' gives expression 'price * 2'
	 * and name 'total'.
	 */
	private static final Pattern ALIAS = Pattern.compile("(?is)(.*?\\S)\\s+as\\s+(\\w+)");
	private static final Pattern NOW = Pattern.compile("(?i)\\bnow\\s*\\(");

	private final CatalogedTable catalogedTable;
	private final LiveViewQueryType type;
	private final String fullPredicate;
	private final boolean agg;
	private final boolean calc;
	private final Schema schema;

	/**
	 * Parses query text (through the registered ParsedQuery parser) against a cataloged table.
	 * @param includeInternal whether * shows the internal CQS fields
	 * @param additionalPredicate and-ed to the query's predicate, may be null
	 */
	public QueryModelImpl(CatalogedTable catalogedTable, String query, LiveViewQueryType type, boolean includeInternal,
			String additionalPredicate) throws LiveViewException {
		super(ParsedQuery.Factory.parse(query));
		this.catalogedTable = catalogedTable;
		this.type = type;
		fullPredicate = QueryParser.and(predicate, additionalPredicate);
		Schema full = catalogedTable.getSchema(true);
		Schema visible = catalogedTable.getSchema(includeInternal);
		List<String> items = QueryParser.split(projection);
		// A single aggregate call anywhere in the projection, or a pivot or group-by, makes the
		// whole query aggregate.
		agg = hasPivot() || hasGroupBy() || AGG.matcher(projection).find();
		// For a query that is not aggregate, any item that is neither * nor a field of the full
		// schema, such as 'price * 2', makes it calculated.
		calc = !agg && items.stream().anyMatch(i -> !i.equals("*") && !full.hasField(i));
		try {
			if (fullPredicate != null) {
				// The Filter is built only to check the combined predicate against the full
				// schema; the object is not kept.
				new Filter(fullPredicate, full);
			}
			if (calc) {
				schema = SimpleExpressionCalculatorFactory.createCacheCalculator(projection, visible, visible.getFieldCount(),
						CALC_BLACKLIST).getOutputSchema();
				// Returning here leaves the calculator's output as the schema and skips the
				// item-by-item typing below.
				return;
			}
			List<Schema.Field> fields = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				String item = items.get(i);
				if (item.equals("*")) {
					// * brings in the visible fields, which include internal ones only with
					// includeInternal. Named items are looked up in the full schema.
					fields.addAll(visible.getFields());
				} else if (full.hasField(item)) {
					fields.add(full.getField(item));
				} else {
					// an aggregate query's expression, which no table serves: typed as a plain expression, so an
					// aggregate function there is an invalid query
					Matcher m = ALIAS.matcher(item);
					// An item without an alias is named by its position, so the third item becomes
					// col2.
					String name = m.matches() ? m.group(2) : "col" + i;
					fields.add(new Schema.Field(name, ExprUtil.parse(m.matches() ? m.group(1) : item, full).getType()));
				}
			}
			schema = new Schema(null, fields);
		} catch (EvalException | com.melnodor.sb.StreamBaseException e) {
			throw QueryParser.invalid(e.getMessage());
		}
	}

	/** Sets the queried table name, e.g. the remote name of a proxied table. */
	public void setTable(String table) {
		this.table = table;
	}

	@Override
	public LiveViewQueryType getQueryType() {
		return type;
	}

	@Override
	public CatalogedTable getCatalogedTable() {
		return catalogedTable;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}

	@Override
	public boolean hasPredicate() {
		// This checks the combined predicate, so it is true even when only an additional predicate
		// was given.
		return fullPredicate != null;
	}

	@Override
	public String getPredicate() {
		return fullPredicate;
	}

	@Override
	public String getDisplayablePredicate() {
		return predicate;
	}

	@Override
	public boolean isAggQuery() {
		return agg;
	}

	@Override
	public boolean isCalcColumnQuery() {
		return calc;
	}

	@Override
	public boolean hasTemporalPredicate() {
		// A now( call in either the user's predicate or the additional one counts, as does any
		// window clause.
		return window != null || (fullPredicate != null && NOW.matcher(fullPredicate).find());
	}
}
