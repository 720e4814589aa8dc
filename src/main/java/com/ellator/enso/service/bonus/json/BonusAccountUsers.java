/*
 * JSON pair linking a bonus account id to a usernumber string.
 */
package com.ellator.enso.service.bonus.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BonusAccountUsers {

	@JsonProperty
	public int accountId;
	@JsonProperty
	public String usernumber;
}
