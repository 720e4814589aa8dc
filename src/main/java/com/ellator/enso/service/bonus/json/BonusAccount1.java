package com.ellator.enso.service.bonus.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

/**
 * Bonus account record like BonusAccount plus the owner's user name and user type, bound to JSON
 * through public Jackson fields, with type and status validated as non-null.
 */
public class BonusAccount1 {
	@JsonProperty
	public int id;
	@NotNull
	@JsonProperty
	public String type;
	@NotNull
	@JsonProperty
	public String status;
	@JsonProperty
	public int balance;
	@JsonProperty
	public String userName;
	@JsonProperty
	public String userType;
}
