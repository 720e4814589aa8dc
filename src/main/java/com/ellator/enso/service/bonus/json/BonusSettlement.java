/*
 * JSON record of one bonus settlement against an account, pairing the settled amount with a
 * balance, a timestamp string, a title and a comment. Bean Validation checks the annotated fields.
 */
package com.ellator.enso.service.bonus.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class BonusSettlement {
	@NotNull
	@JsonProperty
	public int id;
	@NotNull
	@JsonProperty
	public int accountId;
	@NotNull
	@JsonProperty
	public String createTime;
	@NotNull
	@JsonProperty
	public String accountType;
	@JsonProperty
	public int accountAmount;
	@JsonProperty
	public int balance;
	@NotNull
	@JsonProperty
	public String title;
	@NotNull
	@JsonProperty
	public String comment;
}
