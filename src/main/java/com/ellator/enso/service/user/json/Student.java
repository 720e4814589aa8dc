package com.ellator.enso.service.user.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonProperty.Access;

/**
 * Jackson uses each field name as the JSON key exactly as written, so renaming a field changes the
 * key on the wire. LoginPass and Salt are read from JSON but never written to it.
 */
public class Student {
	@JsonProperty
	public String UserNumber;
	@JsonProperty
	public String LoginName;
	@JsonProperty(access = Access.WRITE_ONLY)
	public String LoginPass;
	@JsonProperty
	public String PhoneNumber;
	@JsonProperty
	public String EmailAddress;
	@JsonProperty
	public String School;
	@JsonProperty
	public String Grade;
	@JsonProperty
	public String Class;
	@JsonProperty
	public String Area;
	@JsonProperty
	public String RealName;
	@JsonProperty
	public String RICNumber;
	@JsonProperty(access = Access.WRITE_ONLY)
	public String Salt;
	@JsonProperty
	public String Version;
	@JsonProperty
	public String CreateDate;
	@JsonProperty
	public String Type;
}
