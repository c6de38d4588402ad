package com.fs.dev.risk.alert;

import com.fs.dev.parse.PersonalInterface;

/**
 * The person an alert is evaluated for: its card and, where known, its marketing and group.
 */
public interface AlertPerson extends PersonalInterface {
	String getCard();

	String getMaketing();

	String getGroup();
}
