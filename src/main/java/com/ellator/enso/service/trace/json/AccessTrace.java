/*
 * JSON view of one access_traces row as filled by AccessTraceDBI.AccessTraceMapper; each field is
 * serialized under its own name, and accessTime is already formatted text.
 */
package com.ellator.enso.service.trace.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AccessTrace
{
    @JsonProperty
    public long     id;
    
    @JsonProperty
    public String userId;

    @JsonProperty
    public String userAddress;
    
    @JsonProperty
    public String userAgent;
    
    @JsonProperty
    public String accessTime;
    
    @JsonProperty
    public String accessUri;

    @JsonProperty
    public String accessStatus;
    
    @JsonProperty
    public String accessSource;
}
