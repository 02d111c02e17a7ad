/*
 * Alert schedule entry whose constructor takes the time before the days, the reverse of the field
 * order.
 */
package com.mm.views.model;

public class SubscribeTimeBasedAlertJsonData {

	public String alertdays, alerttime;
	public SubscribeTimeBasedAlertJsonData(String alerttime, String alertdays) {
		this.alertdays = alertdays;
		this.alerttime = alerttime;
	}
}
