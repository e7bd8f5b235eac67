package com.melnodor.liveview.server.persistence.model.ldm;

import com.melnodor.liveview.server.persistence.model.BaseModel;

/** An alert rule; its condition and actions stay among the model's other JSON members. */
public class Alert extends BaseModel
{
	private boolean enabled = true;
	private String alertGroup;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getAlertGroup()
	{
		return alertGroup;
	}

	public void setAlertGroup(String alertGroup)
	{
		this.alertGroup = alertGroup;
	}
}
