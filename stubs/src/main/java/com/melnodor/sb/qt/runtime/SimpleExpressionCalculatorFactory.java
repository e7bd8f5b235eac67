// Stand-in for the StreamBase runtime: calculator factory.
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.Expr;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Builds calculators from projection text, keeping the most recently used ones. */
public final class SimpleExpressionCalculatorFactory {
	private static final Pattern ALIAS = Pattern.compile("(?is)(.*\\S)\\s+as\\s+(\\w+|`[^`]+`)\\s*");
	private static final Map<String, SimpleExprsCalculator> CACHE = new LinkedHashMap<>(16, 0.75f, true);

	private SimpleExpressionCalculatorFactory() {
	}

	/**
	 * A calculator for the projection: items separated by commas, each {@code *} (every input field
	 * not starting with "_") or {@code expr [AS name]}. An unnamed plain field keeps its name, other
	 * unnamed items are named col&lt;position&gt;.
	 * @param cacheSize how many calculators the cache keeps
	 * @param blacklist comma-separated function names that may not be called
	 */
	public static synchronized SimpleExprsCalculator createCacheCalculator(String projection, Schema input, int cacheSize,
			String blacklist) throws EvalException {
		String key = projection + '\0' + input.toHumanString() + '\0' + blacklist;
		SimpleExprsCalculator c = CACHE.get(key);
		if (c == null) {
			c = build(projection, input, blacklist == null ? Set.of()
					: Arrays.stream(blacklist.split(",")).map(String::trim).collect(Collectors.toSet()));
			CACHE.put(key, c);
			while (CACHE.size() > Math.max(1, cacheSize)) {
				CACHE.remove(CACHE.keySet().iterator().next());
			}
		}
		return c;
	}

	private static SimpleExprsCalculator build(String projection, Schema input, Set<String> blacklist) {
		List<Schema.Field> fields = new ArrayList<>();
		List<Expr> exprs = new ArrayList<>();
		List<String> items = ExprUtil.split(projection);
		for (int i = 0; i < items.size(); i++) {
			String item = items.get(i).trim();
			if (item.equals("*")) {
				for (Schema.Field f : input) {
					if (!f.getName().startsWith("_")) {
						fields.add(new Schema.Field(f.getName(), f.getCompleteDataType()));
						exprs.add(ExprUtil.parse("`" + f.getName() + "`", input));
					}
				}
				continue;
			}
			Matcher m = ALIAS.matcher(item);
			String name = m.matches() ? m.group(2).replace("`", "") : null;
			Expr e = ExprUtil.parse(name == null ? item : m.group(1), input, blacklist);
			String plain = item.replace("`", "");
			if (name == null) {
				name = input.hasField(plain) ? plain : "col" + i;
			}
			String n = name;
			if (fields.stream().anyMatch(f -> f.getName().equals(n))) {
				throw new EvalException("Duplicate column " + n + " in '" + projection + "'");
			}
			fields.add(new Schema.Field(name, e.getType() == null ? CompleteDataType.forString() : e.getType()));
			exprs.add(e);
		}
		return new SimpleExprsCalculator(new Schema(null, fields), exprs.toArray(new Expr[0]));
	}
}
