/*
 * JSON record carrying a string id and an integer balance.
 */
package com.ellator.enso.service.bonus.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BonusAmount {

	@JsonProperty
	public String id;
	@JsonProperty
	public int balance;
}
