/*
 * Holds one Gson-mapped field, suspendType, kept under the same JSON key. The fluent
 * suspendType(...) and the plain setter both write it, and equals, hashCode and toString all
 * derive from that one value.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Gson-mapped suspension state of a space instance.
 */
public class SuspendInfo {
  @SerializedName("suspendType")
  private String suspendType = null;

  /**
   * Returns this so calls chain, as in new SuspendInfo().suspendType("NONE").
   */
  public SuspendInfo suspendType(String suspendType) {
    this.suspendType = suspendType;
    return this;
  }

   /**
   * The suspend type of the space instance
   * @return suspendType
  **/
  @ApiModelProperty(required = true, value = "The suspend type of the space instance")
  public String getSuspendType() {
    return suspendType;
  }

  public void setSuspendType(String suspendType) {
    this.suspendType = suspendType;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes, not instanceof, means an instance of a subclass never equals a
    // SuspendInfo, even with the same type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SuspendInfo suspendInfo = (SuspendInfo) o;
    return Objects.equals(this.suspendType, suspendInfo.suspendType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(suspendType);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SuspendInfo {\n");
    sb.append("    suspendType: ").append(suspendType).append("\n");
    sb.append("}");
    return sb.toString();
  }

}
