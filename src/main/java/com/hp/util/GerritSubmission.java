/*
 * Holds one review submission's fields, plus free-form extra properties in props; toString shows
 * only the number and subject.
 */
package com.hp.util;

import com.google.common.base.Objects;

import java.util.HashMap;

public class GerritSubmission{
	String change;
	String branch;
	int number;
	String subject;
	String createdOn;
	String status;
	String owner_name;
	String owner_email;
	String owner_username;
	String url;
	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("number", number).add("subject", subject).toString();
	}

	public HashMap<String, String> props = new HashMap<String, String>();
}
