package com.melnodor.liveview.server.table.plugin;

import java.util.List;

/** The configured properties of one provider table: the filtered aliases to catalog with it. */
public class TablePropertiesConfigurationWrapper {
	/** A table that shows the rows of the provider table that match a predicate. */
	public static final class FilterdAlias {
		private final String aliasNameFormatter;
		private final String predicateFilter;

		/**
		 * @param aliasNameFormatter format string of the alias name; its argument is the table name
		 * @param predicateFilter the predicate of the alias
		 */
		public FilterdAlias(String aliasNameFormatter, String predicateFilter) {
			this.aliasNameFormatter = aliasNameFormatter;
			this.predicateFilter = predicateFilter;
		}

		public String getAliasNameFormatter() {
			return aliasNameFormatter;
		}

		public String getPredicateFilter() {
			return predicateFilter;
		}
	}

	private final List<FilterdAlias> filteredAliases;

	public TablePropertiesConfigurationWrapper(List<FilterdAlias> filteredAliases) {
		this.filteredAliases = filteredAliases;
	}

	public List<FilterdAlias> getFilteredAliases() {
		return filteredAliases;
	}
}
