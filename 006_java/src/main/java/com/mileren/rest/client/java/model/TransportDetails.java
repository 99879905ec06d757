/*
 * Holds the settings of one transport (host address, host name, bind host, port, thread pool
 * bounds and SSL flag) as a model that Gson maps to and from JSON. Each field has a getter, a
 * setter and a fluent setter that returns this so calls can chain. equals and hashCode both use
 * all seven fields, and toString prints them as an indented block.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class TransportDetails {
  
  /**
   * Every field starts as null to mean unset. The required flag in ApiModelProperty only documents
   * the field, and no check in this class rejects a null.
   */
  @SerializedName("hostAddress")
  private String hostAddress = null;
  
  @SerializedName("hostName")
  private String hostName = null;
  
  @SerializedName("bindHost")
  private String bindHost = null;
  
  @SerializedName("port")
  private Integer port = null;
  
  @SerializedName("minThreads")
  private Integer minThreads = null;
  
  @SerializedName("maxThreads")
  private Integer maxThreads = null;
  
  /**
   * The JSON key keeps the "is" prefix. Because the field name already starts with "is", the
   * getter below becomes isIsSslEnabled.
   */
  @SerializedName("isSslEnabled")
  private Boolean isSslEnabled = null;

  /**
   * local host address of the transport
   **/
  @ApiModelProperty(required = true, value = "local host address of the transport")
  public String getHostAddress() {
    return hostAddress;
  }
  public void setHostAddress(String hostAddress) {
    this.hostAddress = hostAddress;
  }
  /**
   * Sets the same field as setHostAddress but returns this, so a value can be built in one
   * expression, e.g. new TransportDetails().hostAddress(a).port(8080).
   */
  public TransportDetails hostAddress(String hostAddress) {
    this.hostAddress = hostAddress;
    return this;
  }

  /**
   * local host address of the transport
   **/
  @ApiModelProperty(required = true, value = "local host address of the transport")
  public String getHostName() {
    return hostName;
  }
  public void setHostName(String hostName) {
    this.hostName = hostName;
  }
  public TransportDetails hostName(String hostName) {
    this.hostName = hostName;
    return this;
  }

  /**
   * host name or address the communication layer bounded on
   **/
  @ApiModelProperty(required = true, value = "host name or address the communication layer bounded on")
  public String getBindHost() {
    return bindHost;
  }
  public void setBindHost(String bindHost) {
    this.bindHost = bindHost;
  }
  public TransportDetails bindHost(String bindHost) {
    this.bindHost = bindHost;
    return this;
  }

  /**
   * port the communication layer bounded on
   **/
  @ApiModelProperty(required = true, value = "port the communication layer bounded on")
  public Integer getPort() {
    // May return null when no port was set, and unboxing that null into an int throws
    // NullPointerException.
    return port;
  }
  public void setPort(Integer port) {
    this.port = port;
  }
  public TransportDetails port(Integer port) {
    this.port = port;
    return this;
  }

  /**
   * minimum number of threads configured for the transport communication layer thread pool
   **/
  @ApiModelProperty(required = true, value = "minimum number of threads configured for the transport communication layer thread pool")
  public Integer getMinThreads() {
    return minThreads;
  }
  public void setMinThreads(Integer minThreads) {
    this.minThreads = minThreads;
  }
  /**
   * Nothing compares minThreads with maxThreads, so a minimum above the maximum is stored as
   * given.
   */
  public TransportDetails minThreads(Integer minThreads) {
    this.minThreads = minThreads;
    return this;
  }

  /**
   * maximum number of threads configured for the transport communication layer thread pool
   **/
  @ApiModelProperty(required = true, value = "maximum number of threads configured for the transport communication layer thread pool")
  public Integer getMaxThreads() {
    return maxThreads;
  }
  public void setMaxThreads(Integer maxThreads) {
    this.maxThreads = maxThreads;
  }
  public TransportDetails maxThreads(Integer maxThreads) {
    this.maxThreads = maxThreads;
    return this;
  }

  /**
   * if ssl is enabled for the transport
   **/
  @ApiModelProperty(required = true, value = "if ssl is enabled for the transport")
  public Boolean isIsSslEnabled() {
    return isSslEnabled;
  }
  public void setIsSslEnabled(Boolean isSslEnabled) {
    this.isSslEnabled = isSslEnabled;
  }
  public TransportDetails isSslEnabled(Boolean isSslEnabled) {
    this.isSslEnabled = isSslEnabled;
    return this;
  }

  

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes rather than using instanceof, so a subclass instance never equals a
    // TransportDetails and equals stays symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TransportDetails transportDetails = (TransportDetails) o;
    // Objects.equals treats two nulls as equal, so two freshly built instances with no fields set
    // compare equal.
    return Objects.equals(this.hostAddress, transportDetails.hostAddress) &&
        Objects.equals(this.hostName, transportDetails.hostName) &&
        Objects.equals(this.bindHost, transportDetails.bindHost) &&
        Objects.equals(this.port, transportDetails.port) &&
        Objects.equals(this.minThreads, transportDetails.minThreads) &&
        Objects.equals(this.maxThreads, transportDetails.maxThreads) &&
        Objects.equals(this.isSslEnabled, transportDetails.isSslEnabled);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal objects get equal hashes. A new
    // field must be added to both methods.
    return Objects.hash(hostAddress, hostName, bindHost, port, minThreads, maxThreads, isSslEnabled);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class TransportDetails {\n");
    
    // Each value goes through toIndentedString, so a value whose own text spans several lines
    // stays indented inside this block, and an unset field prints as null.
    sb.append("    hostAddress: ").append(toIndentedString(hostAddress)).append("\n");
    sb.append("    hostName: ").append(toIndentedString(hostName)).append("\n");
    sb.append("    bindHost: ").append(toIndentedString(bindHost)).append("\n");
    sb.append("    port: ").append(toIndentedString(port)).append("\n");
    sb.append("    minThreads: ").append(toIndentedString(minThreads)).append("\n");
    sb.append("    maxThreads: ").append(toIndentedString(maxThreads)).append("\n");
    sb.append("    isSslEnabled: ").append(toIndentedString(isSslEnabled)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, e.g. "a\nb" becomes "a\n    b", so
    // continuation lines line up under the field labels.
    return o.toString().replace("\n", "\n    ");
  }
}
