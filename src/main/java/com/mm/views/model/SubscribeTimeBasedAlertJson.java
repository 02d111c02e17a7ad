/*
 * Wraps a list of alert schedules, each of which is a pair of day and time strings.
 */
package com.mm.views.model;

import java.util.ArrayList;

public class SubscribeTimeBasedAlertJson {

	public ArrayList<SubscribeTimeBasedAlertJsonData> schedules;
}
