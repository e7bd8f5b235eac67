// Stand-in for the StreamBase expression language: the parser and evaluator.
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Recursive descent over: or, and, not, comparison (== = != < <= > >=), + - (+ also joins strings),
 * * / %, unary -, and literals, fields, function calls (now, lower, strlen) and parentheses.
 * A null operand gives null, except that == and != compare nulls.
 */
final class Parser {
	private static final CompleteDataType BOOL = CompleteDataType.forBool(), INT = CompleteDataType.forInt(),
			LONG = CompleteDataType.forLong(), DOUBLE = CompleteDataType.forDouble(), STRING = CompleteDataType.forString();
	private static final List<String> TWO = List.of("==", "!=", "<=", ">=");
	/**
	 * Only now, lower and strlen can be called in this stub, and any other name fails as an
	 * unknown function, whereas the StreamBase expression language has many more built-in
	 * functions, such as upper and substr.
	 */
	private static final List<String> FUNCTIONS = List.of("now", "lower", "strlen");
	private static final List<String> CMP = List.of("==", "=", "!=", "<=", ">=", "<", ">");
	private final String text;
	private final Schema schema;
	private final Collection<String> blacklist;
	private final List<String> toks = new ArrayList<>();
	private int p;

	Parser(String text, Schema schema, Collection<String> blacklist) {
		this.text = text;
		this.schema = schema;
		this.blacklist = blacklist.stream().map(String::toLowerCase).collect(Collectors.toSet());
		int n = text.length();
		for (int i = 0; i < n;) {
			char c = text.charAt(i);
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'' || c == '"') {
				StringBuilder b = new StringBuilder("'");
				while (j < n && text.charAt(j) != c) {
					char d = text.charAt(j++);
					if (d == '\\' && j < n) {
						d = text.charAt(j++);
						d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
					}
					b.append(d);
				}
				check(j < n, "unterminated string");
				toks.add(b.toString());
				i = j + 1;
				continue;
			}
			if (c == '`') {
				j = text.indexOf('`', j);
				check(j > 0, "unterminated name");
				toks.add(text.substring(i, j));
				i = j + 1;
				continue;
			}
			if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(text.charAt(j))) {
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '.'
						|| "+-".indexOf(text.charAt(j)) >= 0 && "eE".indexOf(text.charAt(j - 1)) >= 0)) {
					j++;
				}
			} else if (Character.isJavaIdentifierStart(c)) {
				while (j < n && Character.isJavaIdentifierPart(text.charAt(j))) {
					j++;
				}
			} else if (j < n && TWO.contains(text.substring(i, j + 1))) {
				j++;
			}
			toks.add(text.substring(i, j));
			i = j;
		}
	}

	Expr parse() {
		Expr e = or();
		check(p == toks.size(), "unexpected " + (p < toks.size() ? toks.get(p) : ""));
		return e;
	}

	private void check(boolean ok, String what) {
		if (!ok) {
			throw new EvalException(what + " in expression '" + text + "'");
		}
	}

	private boolean eat(String t) {
		if (p < toks.size() && toks.get(p).equalsIgnoreCase(t)) {
			p++;
			return true;
		}
		return false;
	}

	private void is(Expr e, CompleteDataType t) {
		check(e.getType() == null || e.getType().equals(t), "a " + t + " is needed");
	}

	private void num(Expr e) {
		check(e.getType() == null || e.getType().isNumeric(), "a number is needed");
	}

	private Expr or() {
		Expr l = and();
		while (eat("or")) {
			l = logic(l, and(), false);
		}
		return l;
	}

	private Expr and() {
		Expr l = not();
		while (eat("and")) {
			l = logic(l, not(), true);
		}
		return l;
	}

	/** Three-valued and/or: the deciding value (false for and, true for or) wins over null. */
	private Expr logic(Expr a, Expr b, boolean and) {
		is(a, BOOL);
		is(b, BOOL);
		Boolean decide = !and;
		return new Expr(BOOL, t -> {
			Object x = a.eval(t);
			if (decide.equals(x)) {
				return decide;
			}
			Object y = b.eval(t);
			return decide.equals(y) ? decide : x == null || y == null ? null : and;
		});
	}

	private Expr not() {
		if (eat("not")) {
			Expr e = not();
			is(e, BOOL);
			return map(e, BOOL, v -> !(Boolean) v);
		}
		Expr l = add();
		for (String op : CMP) {
			if (eat(op)) {
				return compare(op, l, add());
			}
		}
		return l;
	}

	private Expr compare(String op, Expr a, Expr b) {
		CompleteDataType x = a.getType(), y = b.getType();
		boolean eq = op.startsWith("=");
		boolean ne = op.equals("!=");
		check(x == null || y == null || x.equals(y) || x.isNumeric() && y.isNumeric(), "cannot compare " + x + " with " + y);
		check(eq || ne || x == null || x.getSchema() == null && !x.equals(CompleteDataType.forBlob()), "cannot order " + x);
		return new Expr(BOOL, t -> {
			Object u = a.eval(t), v = b.eval(t);
			if (u == null || v == null) {
				return eq ? (Object) (u == v) : ne ? (Object) (u != v) : null;
			}
			int c = u instanceof Number ? cmp((Number) u, (Number) v) : eq || ne ? (Objects.deepEquals(u, v) ? 0 : 1)
					: compareTo(u, v);
			return eq ? c == 0 : ne ? c != 0 : op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
		});
	}

	@SuppressWarnings("unchecked")
	private static int compareTo(Object u, Object v) {
		return ((Comparable<Object>) u).compareTo(v);
	}

	private static int cmp(Number u, Number v) {
		return u instanceof Double || v instanceof Double ? Double.compare(u.doubleValue(), v.doubleValue())
				: Long.compare(u.longValue(), v.longValue());
	}

	private Expr add() {
		Expr l = mul();
		for (char op; (op = eat("+") ? '+' : eat("-") ? '-' : 0) != 0;) {
			l = arith(op, l, mul());
		}
		return l;
	}

	private Expr mul() {
		Expr l = unary();
		for (char op; (op = eat("*") ? '*' : eat("/") ? '/' : eat("%") ? '%' : 0) != 0;) {
			l = arith(op, l, unary());
		}
		return l;
	}

	private Expr unary() {
		if (eat("-")) {
			Expr e = unary();
			num(e);
			return map(e, e.getType(), v -> v instanceof Integer ? (Object) (-(Integer) v)
					: v instanceof Long ? (Object) (-(Long) v) : (Object) (-(Double) v));
		}
		return primary();
	}

	private Expr arith(char op, Expr a, Expr b) {
		if (op == '+' && (STRING.equals(a.getType()) || STRING.equals(b.getType()))) {
			return new Expr(STRING, t -> {
				Object u = a.eval(t), v = b.eval(t);
				return u == null || v == null ? null : String.valueOf(u) + v;
			});
		}
		num(a);
		num(b);
		CompleteDataType type = DOUBLE.equals(a.getType()) || DOUBLE.equals(b.getType()) ? DOUBLE
				: LONG.equals(a.getType()) || LONG.equals(b.getType()) ? LONG : INT;
		return new Expr(type, t -> {
			Object x = a.eval(t), y = b.eval(t);
			if (x == null || y == null) {
				return null;
			}
			if (type == DOUBLE) {
				double u = ((Number) x).doubleValue(), v = ((Number) y).doubleValue();
				return op == '+' ? u + v : op == '-' ? u - v : op == '*' ? u * v : op == '/' ? u / v : u % v;
			}
			long u = ((Number) x).longValue(), v = ((Number) y).longValue();
			if (v == 0 && (op == '/' || op == '%')) {
				throw new EvalException("Division by zero in expression '" + text + "'");
			}
			long r = op == '+' ? u + v : op == '-' ? u - v : op == '*' ? u * v : op == '/' ? u / v : u % v;
			return type == INT ? (Object) (int) r : (Object) r;
		});
	}

	private static Expr constant(CompleteDataType type, Object v) {
		return new Expr(type, t -> v);
	}

	/** Applies f to non-null values. */
	private static Expr map(Expr a, CompleteDataType type, Function<Object, Object> f) {
		return new Expr(type, t -> {
			Object v = a.eval(t);
			return v == null ? null : f.apply(v);
		});
	}

	private Expr primary() {
		check(p < toks.size(), "unexpected end");
		String tok = toks.get(p++);
		char c = tok.charAt(0);
		if (c == '\'') {
			return constant(STRING, tok.substring(1));
		}
		if (c == '`') {
			return field(tok.substring(1));
		}
		if (tok.equals("(")) {
			Expr e = or();
			check(eat(")"), "missing )");
			return e;
		}
		if (Character.isDigit(c) || c == '.') {
			try {
				if (tok.endsWith("L") || tok.endsWith("l")) {
					return constant(LONG, Long.parseLong(tok.substring(0, tok.length() - 1)));
				}
				if (tok.chars().allMatch(Character::isDigit)) {
					long v = Long.parseLong(tok);
					return v == (int) v ? constant(INT, (int) v) : constant(LONG, v);
				}
				return constant(DOUBLE, Double.parseDouble(tok));
			} catch (NumberFormatException e) {
				check(false, "bad number " + tok);
			}
		}
		check(Character.isJavaIdentifierStart(c), "unexpected " + tok);
		switch (tok.toLowerCase()) {
		case "true":
		case "false":
			return constant(BOOL, Boolean.parseBoolean(tok));
		case "null":
			return constant(null, null);
		default:
		}
		if (!eat("(")) {
			return field(tok);
		}
		List<Expr> args = new ArrayList<>();
		if (!eat(")")) {
			do {
				args.add(or());
			} while (eat(","));
			check(eat(")"), "missing )");
		}
		return call(tok, args);
	}

	private Expr field(String name) {
		int i = schema.getFieldIndex(name);
		check(i >= 0, "unknown field " + name);
		return new Expr(schema.getFields().get(i).getCompleteDataType(), t -> {
			try {
				return t.getField(i);
			} catch (TupleException e) {
				throw new EvalException(e.getMessage());
			}
		});
	}

	private Expr call(String name, List<Expr> args) {
		String n = name.toLowerCase();
		check(!blacklist.contains(n), "function " + name + " is not allowed");
		check(FUNCTIONS.contains(n), "unknown function " + name);
		check(args.size() == (n.equals("now") ? 0 : 1), "wrong argument count for " + name);
		if (n.equals("now")) {
			return new Expr(CompleteDataType.forTimestamp(), t -> Timestamp.now());
		}
		Expr a = args.get(0);
		is(a, STRING);
		return n.equals("lower") ? map(a, STRING, v -> ((String) v).toLowerCase()) : map(a, INT, v -> ((String) v).length());
	}
}
