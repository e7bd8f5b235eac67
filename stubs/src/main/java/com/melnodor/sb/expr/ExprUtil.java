// Stand-in for the StreamBase expression language: parsing entry points.
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/** Parses expressions of the stand-in language (see {@link Parser}). */
public final class ExprUtil {
	private ExprUtil() {
	}

	public static Expr parse(String text, Schema schema) throws EvalException {
		return parse(text, schema, Set.of());
	}

	/** Parses, refusing calls of the given function names (compared ignoring case). */
	public static Expr parse(String text, Schema schema, Collection<String> blacklistedFunctions) throws EvalException {
		return new Parser(text, schema, blacklistedFunctions).parse();
	}

	/** Parses a boolean expression. */
	public static Expr parsePredicate(String text, Schema schema) throws EvalException {
		Expr e = parse(text, schema);
		if (e.getType() != null && !e.getType().equals(CompleteDataType.forBool())) {
			throw new EvalException("Not a predicate: " + text);
		}
		return e;
	}

	/** Joins expressions with ", ". */
	public static String toString(Iterable<?> exprs) {
		StringJoiner j = new StringJoiner(", ");
		exprs.forEach(e -> j.add(String.valueOf(e)));
		return j.toString();
	}

	/** Splits a list at the commas outside parentheses and quotes. */
	public static List<String> split(String text) {
		List<String> out = new ArrayList<>();
		int depth = 0, start = 0;
		char q = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (q != 0) {
				if (c == '\\') {
					i++;
				} else if (c == q) {
					q = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				q = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				out.add(text.substring(start, i));
				start = i + 1;
			}
		}
		out.add(text.substring(start));
		return out;
	}
}
