package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.server.persistence.model.ldm.Alert;

/** Alert rule bookkeeping. This server runs no alert engine, so a registered rule never fires. */
public final class ActionProcessor
{
	/** Status of one registered alert rule, a row of LVAlertRulesStatus. */
	public static class AlertStats
	{
		private final Alert alertRule;

		public AlertStats(Alert alertRule)
		{
			this.alertRule = alertRule;
		}

		public String getGuid()
		{
			return alertRule.getGuid();
		}

		public Alert getAlertRule()
		{
			return alertRule;
		}

		/** Milliseconds of the last firing; 0: never, as no engine runs the rule. */
		public long getLastFired()
		{
			return 0;
		}

		/** Firings in the last minute; 0, as no engine runs the rule. */
		public int getAlertsLastMinute()
		{
			return 0;
		}

		public boolean getEnableState()
		{
			return alertRule.isEnabled();
		}

		public String getStatus()
		{
			return alertRule.isEnabled() ? "Enabled" : "Disabled";
		}

		/** Registered with this server, which has no alert engine to run it. */
		public String getServerStatus()
		{
			return "Registered";
		}

		public String getAlertGroup()
		{
			return alertRule.getAlertGroup();
		}
	}
}
