/*
 * Describes one running instance of a processing unit: its own id, the processing unit name, the
 * host and container running it, and its partition and backup ids, each mapped to a JSON key by
 * Gson's @SerializedName. Every field can be set either by a fluent method that returns this or by
 * a void setter, and read by a getter. equals, hashCode and toString all walk the same six fields,
 * so two instances with matching values are interchangeable in sets and maps.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * No field is checked or derived from another; the ids are stored exactly as received, and a field
 * stays null until it is set or present in the JSON.
 */
public class ProcessingUnitInstance {
  @SerializedName("id")
  private String id = null;

  @SerializedName("processingUnitName")
  private String processingUnitName = null;

  @SerializedName("hostId")
  private String hostId = null;

  @SerializedName("containerId")
  private String containerId = null;

  /**
   * Integer rather than int, so an absent partition can be told apart from partition 0.
   */
  @SerializedName("partitionId")
  private Integer partitionId = null;

  @SerializedName("backupId")
  private Integer backupId = null;

  /**
   * Returns this after storing the id, letting a caller build an instance in one expression such
   * as new ProcessingUnitInstance().id(x).hostId(h).
   */
  public ProcessingUnitInstance id(String id) {
    this.id = id;
    return this;
  }

   /**
   * Processing unit instance unique identifier
   * @return id
  **/
  @ApiModelProperty(required = true, value = "Processing unit instance unique identifier")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public ProcessingUnitInstance processingUnitName(String processingUnitName) {
    this.processingUnitName = processingUnitName;
    return this;
  }

   /**
   * The name of the processing unit this instance belongs to
   * @return processingUnitName
  **/
  @ApiModelProperty(required = true, value = "The name of the processing unit this instance belongs to")
  public String getProcessingUnitName() {
    return processingUnitName;
  }

  public void setProcessingUnitName(String processingUnitName) {
    this.processingUnitName = processingUnitName;
  }

  public ProcessingUnitInstance hostId(String hostId) {
    this.hostId = hostId;
    return this;
  }

   /**
   * The id of the host which is currently running this instance
   * @return hostId
  **/
  @ApiModelProperty(required = true, value = "The id of the host which is currently running this instance")
  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public ProcessingUnitInstance containerId(String containerId) {
    this.containerId = containerId;
    return this;
  }

   /**
   * The id of the container which is currently running this instance
   * @return containerId
  **/
  @ApiModelProperty(required = true, value = "The id of the container which is currently running this instance")
  public String getContainerId() {
    return containerId;
  }

  public void setContainerId(String containerId) {
    this.containerId = containerId;
  }

  public ProcessingUnitInstance partitionId(Integer partitionId) {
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

  public ProcessingUnitInstance backupId(Integer backupId) {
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


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison rejects null and subclasses before the cast below, so that cast
    // cannot fail.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProcessingUnitInstance processingUnitInstance = (ProcessingUnitInstance) o;
    // Objects.equals treats two nulls as equal, so two instances whose ids are both null but whose
    // other fields match are equal.
    return Objects.equals(this.id, processingUnitInstance.id) &&
        Objects.equals(this.processingUnitName, processingUnitInstance.processingUnitName) &&
        Objects.equals(this.hostId, processingUnitInstance.hostId) &&
        Objects.equals(this.containerId, processingUnitInstance.containerId) &&
        Objects.equals(this.partitionId, processingUnitInstance.partitionId) &&
        Objects.equals(this.backupId, processingUnitInstance.backupId);
  }

  @Override
  public int hashCode() {
    // Uses the same six fields as equals, so equal instances hash alike. Mutating any of them
    // while the object sits in a hash-based collection leaves it under a stale hash.
    return Objects.hash(id, processingUnitName, hostId, containerId, partitionId, backupId);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ProcessingUnitInstance {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    processingUnitName: ").append(toIndentedString(processingUnitName)).append("\n");
    sb.append("    hostId: ").append(toIndentedString(hostId)).append("\n");
    sb.append("    containerId: ").append(toIndentedString(containerId)).append("\n");
    sb.append("    partitionId: ").append(toIndentedString(partitionId)).append("\n");
    sb.append("    backupId: ").append(toIndentedString(backupId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns the literal text null instead of calling toString on a missing value, which would
    // throw.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
