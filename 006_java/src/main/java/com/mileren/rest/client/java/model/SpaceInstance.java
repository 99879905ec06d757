/*
 * Records one deployed instance of a space: its id, mode string, partition and backup ids, the
 * host and container it runs in, and a nested SuspendInfo, each bound to a JSON key by Gson.
 * Fields are filled either through fluent methods that return this or through void setters. equals
 * and hashCode include suspendInfo, so they rely on SuspendInfo's own equals and hashCode, and
 * toString indents that nested object's text under its label.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class SpaceInstance {
  @SerializedName("id")
  private String id = null;

  /**
   * Held as a free-form String; nothing here limits it to the values listed on its getter, so any
   * text is stored and compared as is.
   */
  @SerializedName("mode")
  private String mode = null;

  @SerializedName("partitionId")
  private Integer partitionId = null;

  @SerializedName("backupId")
  private Integer backupId = null;

  @SerializedName("hostId")
  private String hostId = null;

  @SerializedName("containerId")
  private String containerId = null;

  /**
   * Holds a reference to the nested object, not a copy, so later changes to that SuspendInfo are
   * visible through this instance and affect its equals and hashCode.
   */
  @SerializedName("suspendInfo")
  private SuspendInfo suspendInfo = null;

  public SpaceInstance id(String id) {
    this.id = id;
    return this;
  }

   /**
   * Space Instance unique identifier
   * @return id
  **/
  @ApiModelProperty(required = true, value = "Space Instance unique identifier")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public SpaceInstance mode(String mode) {
    this.mode = mode;
    return this;
  }

   /**
   * space mode (primary, backup, none)
   * @return mode
  **/
  @ApiModelProperty(required = true, value = "space mode (primary, backup, none)")
  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public SpaceInstance partitionId(Integer partitionId) {
    this.partitionId = partitionId;
    return this;
  }

   /**
   * Partition Id
   * @return partitionId
  **/
  @ApiModelProperty(required = true, value = "Partition Id")
  public Integer getPartitionId() {
    return partitionId;
  }

  public void setPartitionId(Integer partitionId) {
    this.partitionId = partitionId;
  }

  public SpaceInstance backupId(Integer backupId) {
    this.backupId = backupId;
    return this;
  }

   /**
   * Backup id of instance within its partition
   * @return backupId
  **/
  @ApiModelProperty(required = true, value = "Backup id of instance within its partition")
  public Integer getBackupId() {
    return backupId;
  }

  public void setBackupId(Integer backupId) {
    this.backupId = backupId;
  }

  public SpaceInstance hostId(String hostId) {
    this.hostId = hostId;
    return this;
  }

   /**
   * The host id which the space deployed in
   * @return hostId
  **/
  @ApiModelProperty(required = true, value = "The host id which the space deployed in")
  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public SpaceInstance containerId(String containerId) {
    this.containerId = containerId;
    return this;
  }

   /**
   * The container(gsc) id which the space deployed in
   * @return containerId
  **/
  @ApiModelProperty(required = true, value = "The container(gsc) id which the space deployed in")
  public String getContainerId() {
    return containerId;
  }

  public void setContainerId(String containerId) {
    this.containerId = containerId;
  }

  /**
   * Stores the given reference and returns this; passing null clears the suspension info, which
   * toString then shows as null.
   */
  public SpaceInstance suspendInfo(SuspendInfo suspendInfo) {
    this.suspendInfo = suspendInfo;
    return this;
  }

   /**
   * The space suspension info
   * @return suspendInfo
  **/
  @ApiModelProperty(required = true, value = "The space suspension info")
  public SuspendInfo getSuspendInfo() {
    return suspendInfo;
  }

  public void setSuspendInfo(SuspendInfo suspendInfo) {
    this.suspendInfo = suspendInfo;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SpaceInstance spaceInstance = (SpaceInstance) o;
    // All seven fields must match under Objects.equals; for suspendInfo this delegates to
    // SuspendInfo.equals when both values are non-null.
    return Objects.equals(this.id, spaceInstance.id) &&
        Objects.equals(this.mode, spaceInstance.mode) &&
        Objects.equals(this.partitionId, spaceInstance.partitionId) &&
        Objects.equals(this.backupId, spaceInstance.backupId) &&
        Objects.equals(this.hostId, spaceInstance.hostId) &&
        Objects.equals(this.containerId, spaceInstance.containerId) &&
        Objects.equals(this.suspendInfo, spaceInstance.suspendInfo);
  }

  @Override
  public int hashCode() {
    // Built from the same seven fields as equals, so equal instances keep equal hash codes.
    return Objects.hash(id, mode, partitionId, backupId, hostId, containerId, suspendInfo);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SpaceInstance {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    mode: ").append(toIndentedString(mode)).append("\n");
    sb.append("    partitionId: ").append(toIndentedString(partitionId)).append("\n");
    sb.append("    backupId: ").append(toIndentedString(backupId)).append("\n");
    sb.append("    hostId: ").append(toIndentedString(hostId)).append("\n");
    sb.append("    containerId: ").append(toIndentedString(containerId)).append("\n");
    // If the SuspendInfo text spans several lines, every line after the first is shifted four
    // spaces, keeping it nested inside this block. For example, text A, newline, B prints as A,
    // newline, four spaces, B.
    sb.append("    suspendInfo: ").append(toIndentedString(suspendInfo)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // The null check comes first because calling toString on a missing field would throw
    // NullPointerException.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
