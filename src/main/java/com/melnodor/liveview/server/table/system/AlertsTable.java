/*
 * Exposes alert rule status objects as rows of a system table. Each ActionProcessor.AlertStats is
 * keyed by its GUID, and map flattens it into a tuple one column at a time, in the order the
 * imported system schema expects.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.server.alert.ActionProcessor;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * A leaf table that contains the Recent Actions Alerts table.
 */
public final class AlertsTable extends AbstractObjectTable<ActionProcessor.AlertStats> {

	/** Table Column name for Primary Key */
	public static final String ALERT_RULE_GUID_NAME = "AlertRuleGUID";

	/** default constructor */
	public AlertsTable() {
		// The schema comes from the systemtables class with the same simple name, so the fully
		// qualified name is needed here.
		super(com.melnodor.liveview.server.systemtables.AlertsTable.getSchema(), "LVAlertRulesStatus");
		
		setDescription("Recent alert rules status table");
		setShortDescription("Alert rules status");
	}

	@Override
	protected String getNaturalKey(ActionProcessor.AlertStats value) {
		return value.getGuid();
	}
	
	@Override
	protected void map(int offset, Tuple tuple, ActionProcessor.AlertStats s) {
		try {
			tuple.setString(offset++, s.getGuid());
			tuple.setString(offset++, s.getAlertRule().getName() );
			// getLastFired is wrapped as a millisecond Timestamp; the column order here must match
			// the schema, because offset moves once per field.
			tuple.setTimestamp(offset++, Timestamp.msecs(0, s.getLastFired()));
			tuple.setInt(offset++, s.getAlertsLastMinute());
			tuple.setBoolean(offset++, s.getEnableState());
			tuple.setString(offset++, s.getStatus());
			tuple.setString(offset++, s.getServerStatus());
			tuple.setString(offset++, s.getAlertGroup());
		} catch (TupleException ex) {
			// TupleException is checked and the overridden map cannot declare it, so it is
			// rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public String getNaturalKeyField() {
		return ALERT_RULE_GUID_NAME;
	}

	@Override
	protected void updateMetrics(ActionProcessor.AlertStats value, callerMethod caller) {
		// no metrics to update
	}
}
