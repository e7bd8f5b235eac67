package com.melnodor.liveview.server.table.plugin;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a provider's table names to the names they are cataloged under. The first rule whose pattern
 * matches the whole name decides: a null replacement leaves the table out, otherwise the name is
 * rewritten (groups as $1). A name no rule matches keeps its name.
 */
public class TableNameMapper {
	/** One mapping rule. */
	public static final class Rule {
		private final Pattern pattern;
		private final String replacement;

		public Rule(String regex, String replacement) {
			this.pattern = Pattern.compile(regex);
			this.replacement = replacement;
		}
	}

	private final List<Rule> rules;
	private final Map<String, TablePropertiesConfigurationWrapper> tableProperties;

	/**
	 * @param rules the rules in order
	 * @param tableProperties per provider table name, its filtered aliases
	 */
	public TableNameMapper(List<Rule> rules, Map<String, TablePropertiesConfigurationWrapper> tableProperties) {
		this.rules = rules;
		this.tableProperties = tableProperties;
	}

	/** The cataloged name of the provider's table, null when it is left out. */
	public String remap(String name) {
		for (Rule r : rules) {
			Matcher m = r.pattern.matcher(name);
			if (m.matches()) {
				if (r.replacement == null) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				m.appendReplacement(sb, r.replacement);
				return sb.toString();
			}
		}
		return name;
	}

	/** The filtered aliases of the provider's table, null when it has none. */
	public TablePropertiesConfigurationWrapper getTableFilteredAliases(String origName) {
		return tableProperties.get(origName);
	}
}
