/*
 * Holds one snapshot of operation statistics for an instance as a mutable bean that Gson fills
 * from JSON, and writes back to JSON, using the key named in each field's SerializedName
 * annotation. Counters are boxed Long values and rates are boxed Double values, and each one
 * starts as null, so a key missing from the JSON stays null instead of becoming zero. A value can
 * be set either through the chaining methods, which return this, or through the void setters; both
 * write the same field and do no checks. equals, hashCode and toString all walk the same 24 fields
 * in the same order, so a new field has to be added to all three.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Fields are plain and unsynchronized, and every setter changes the object in place, so this class
 * gives no ordering guarantee when one thread reads an instance while another sets it.
 */
public class SpaceInstanceOperationsStatistics {
  /**
   * Each JSON key here matches its field name. Renaming only the Java field keeps the wire format,
   * but changing the string changes which JSON key is read and written.
   */
  @SerializedName("adminTimestamp")
  private Long adminTimestamp = null;

  /**
   * This timestamp is stored apart from adminTimestamp, and nothing in this class converts one
   * into the other or compares them.
   */
  @SerializedName("timestamp")
  private Long timestamp = null;

  /**
   * Each count and its per-second partner are stored independently. No method here derives a rate
   * from a count, so the rate field keeps whatever value was last set or parsed, even beside a
   * count of 0.
   */
  @SerializedName("writeCount")
  private Long writeCount = null;

  /**
   * Boxed Double, so a fractional rate such as 2.5 keeps its fraction. equals compares it with
   * Double.equals, which means NaN matches NaN while 0.0 and -0.0 do not match.
   */
  @SerializedName("writePerSecond")
  private Double writePerSecond = null;

  @SerializedName("readCount")
  private Long readCount = null;

  @SerializedName("readPerSecond")
  private Double readPerSecond = null;

  @SerializedName("takeCount")
  private Long takeCount = null;

  @SerializedName("takePerSecond")
  private Double takePerSecond = null;

  @SerializedName("updateCount")
  private Long updateCount = null;

  @SerializedName("updatePerSecond")
  private Double updatePerSecond = null;

  @SerializedName("changeCount")
  private Long changeCount = null;

  @SerializedName("changePerSecond")
  private Double changePerSecond = null;

  @SerializedName("notifyRegistrationCount")
  private Long notifyRegistrationCount = null;

  @SerializedName("notifyRegistrationPerSecond")
  private Double notifyRegistrationPerSecond = null;

  @SerializedName("notifyTriggerCount")
  private Long notifyTriggerCount = null;

  @SerializedName("notifyTriggerPerSecond")
  private Double notifyTriggerPerSecond = null;

  @SerializedName("notifyAckCount")
  private Long notifyAckCount = null;

  @SerializedName("notifyAckPerSecond")
  private Double notifyAckPerSecond = null;

  @SerializedName("executeCount")
  private Long executeCount = null;

  /**
   * Both the field and the JSON key say "executes", while the matching counter is executeCount.
   * The chaining method, getter and setter use the same spelling, so code that looks for
   * executePerSecond will not find them.
   */
  @SerializedName("executesPerSecond")
  private Double executesPerSecond = null;

  /**
   * objectCount through activeTransactionCount have no per-second partner. They are plain Long
   * values, null until set.
   */
  @SerializedName("objectCount")
  private Long objectCount = null;

  @SerializedName("notifyTemplateCount")
  private Long notifyTemplateCount = null;

  @SerializedName("activeConnectionCount")
  private Long activeConnectionCount = null;

  @SerializedName("activeTransactionCount")
  private Long activeTransactionCount = null;

  /**
   * Chaining form: stores the argument, null included, and returns this same instance. A call such
   * as new SpaceInstanceOperationsStatistics().adminTimestamp(1L).timestamp(2L) therefore builds
   * one object step by step.
   */
  public SpaceInstanceOperationsStatistics adminTimestamp(Long adminTimestamp) {
    this.adminTimestamp = adminTimestamp;
    return this;
  }

   /**
   * Returns a timestamp that is in sync with where the admin API is running. Can return -1 if the clocks have are not sync yet
   * @return adminTimestamp
  **/
  @ApiModelProperty(required = true, value = "Returns a timestamp that is in sync with where the admin API is running. Can return -1 if the clocks have are not sync yet")
  public Long getAdminTimestamp() {
    // A null result means the value was never set, or the JSON had no such key, or the key held
    // null. Assigning that result to a primitive long unboxes it and throws NullPointerException,
    // so check for null first.
    return adminTimestamp;
  }

  /**
   * Bean-style counterpart of adminTimestamp(Long). It has the same effect on the field but
   * returns nothing, so it cannot be chained.
   */
  public void setAdminTimestamp(Long adminTimestamp) {
    this.adminTimestamp = adminTimestamp;
  }

  public SpaceInstanceOperationsStatistics timestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

   /**
   * timestamp this space statistics were taken.
   * @return timestamp
  **/
  @ApiModelProperty(required = true, value = "timestamp this space statistics were taken.")
  public Long getTimestamp() {
    // The required flag on the annotation only describes the model. No code in this class rejects
    // a null here, so callers must handle one.
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public SpaceInstanceOperationsStatistics writeCount(Long writeCount) {
    this.writeCount = writeCount;
    return this;
  }

   /**
   * number of writes
   * @return writeCount
  **/
  @ApiModelProperty(required = true, value = "number of writes")
  public Long getWriteCount() {
    // The result is a boxed Long. Comparing two results with == checks object identity, not value,
    // so use equals, or unbox after a null check.
    return writeCount;
  }

  public void setWriteCount(Long writeCount) {
    this.writeCount = writeCount;
  }

  public SpaceInstanceOperationsStatistics writePerSecond(Double writePerSecond) {
    this.writePerSecond = writePerSecond;
    return this;
  }

   /**
   * number of writes per second
   * @return writePerSecond
  **/
  @ApiModelProperty(required = true, value = "number of writes per second")
  public Double getWritePerSecond() {
    // The rate comes back exactly as stored; this class does no rounding or scaling.
    return writePerSecond;
  }

  public void setWritePerSecond(Double writePerSecond) {
    this.writePerSecond = writePerSecond;
  }

  public SpaceInstanceOperationsStatistics readCount(Long readCount) {
    this.readCount = readCount;
    return this;
  }

   /**
   * number of reads
   * @return readCount
  **/
  @ApiModelProperty(required = true, value = "number of reads")
  public Long getReadCount() {
    return readCount;
  }

  public void setReadCount(Long readCount) {
    this.readCount = readCount;
  }

  public SpaceInstanceOperationsStatistics readPerSecond(Double readPerSecond) {
    this.readPerSecond = readPerSecond;
    return this;
  }

   /**
   * number of reads per second
   * @return readPerSecond
  **/
  @ApiModelProperty(required = true, value = "number of reads per second")
  public Double getReadPerSecond() {
    return readPerSecond;
  }

  public void setReadPerSecond(Double readPerSecond) {
    this.readPerSecond = readPerSecond;
  }

  public SpaceInstanceOperationsStatistics takeCount(Long takeCount) {
    this.takeCount = takeCount;
    return this;
  }

   /**
   * number of takes
   * @return takeCount
  **/
  @ApiModelProperty(required = true, value = "number of takes")
  public Long getTakeCount() {
    return takeCount;
  }

  public void setTakeCount(Long takeCount) {
    this.takeCount = takeCount;
  }

  public SpaceInstanceOperationsStatistics takePerSecond(Double takePerSecond) {
    this.takePerSecond = takePerSecond;
    return this;
  }

   /**
   * number of takes per second
   * @return takePerSecond
  **/
  @ApiModelProperty(required = true, value = "number of takes per second")
  public Double getTakePerSecond() {
    return takePerSecond;
  }

  public void setTakePerSecond(Double takePerSecond) {
    this.takePerSecond = takePerSecond;
  }

  public SpaceInstanceOperationsStatistics updateCount(Long updateCount) {
    this.updateCount = updateCount;
    return this;
  }

   /**
   * number of updates
   * @return updateCount
  **/
  @ApiModelProperty(required = true, value = "number of updates")
  public Long getUpdateCount() {
    return updateCount;
  }

  public void setUpdateCount(Long updateCount) {
    this.updateCount = updateCount;
  }

  public SpaceInstanceOperationsStatistics updatePerSecond(Double updatePerSecond) {
    this.updatePerSecond = updatePerSecond;
    return this;
  }

   /**
   * number of updates per second
   * @return updatePerSecond
  **/
  @ApiModelProperty(required = true, value = "number of updates per second")
  public Double getUpdatePerSecond() {
    return updatePerSecond;
  }

  public void setUpdatePerSecond(Double updatePerSecond) {
    this.updatePerSecond = updatePerSecond;
  }

  public SpaceInstanceOperationsStatistics changeCount(Long changeCount) {
    this.changeCount = changeCount;
    return this;
  }

   /**
   * number of changes
   * @return changeCount
  **/
  @ApiModelProperty(required = true, value = "number of changes")
  public Long getChangeCount() {
    return changeCount;
  }

  public void setChangeCount(Long changeCount) {
    this.changeCount = changeCount;
  }

  public SpaceInstanceOperationsStatistics changePerSecond(Double changePerSecond) {
    this.changePerSecond = changePerSecond;
    return this;
  }

   /**
   * number of changes per second
   * @return changePerSecond
  **/
  @ApiModelProperty(required = true, value = "number of changes per second")
  public Double getChangePerSecond() {
    return changePerSecond;
  }

  public void setChangePerSecond(Double changePerSecond) {
    this.changePerSecond = changePerSecond;
  }

  public SpaceInstanceOperationsStatistics notifyRegistrationCount(Long notifyRegistrationCount) {
    this.notifyRegistrationCount = notifyRegistrationCount;
    return this;
  }

   /**
   * number of notify registration
   * @return notifyRegistrationCount
  **/
  @ApiModelProperty(required = true, value = "number of notify registration")
  public Long getNotifyRegistrationCount() {
    return notifyRegistrationCount;
  }

  public void setNotifyRegistrationCount(Long notifyRegistrationCount) {
    this.notifyRegistrationCount = notifyRegistrationCount;
  }

  public SpaceInstanceOperationsStatistics notifyRegistrationPerSecond(Double notifyRegistrationPerSecond) {
    this.notifyRegistrationPerSecond = notifyRegistrationPerSecond;
    return this;
  }

   /**
   * number of notify registration per second
   * @return notifyRegistrationPerSecond
  **/
  @ApiModelProperty(required = true, value = "number of notify registration per second")
  public Double getNotifyRegistrationPerSecond() {
    return notifyRegistrationPerSecond;
  }

  public void setNotifyRegistrationPerSecond(Double notifyRegistrationPerSecond) {
    this.notifyRegistrationPerSecond = notifyRegistrationPerSecond;
  }

  public SpaceInstanceOperationsStatistics notifyTriggerCount(Long notifyTriggerCount) {
    this.notifyTriggerCount = notifyTriggerCount;
    return this;
  }

   /**
   * number of notify trigger
   * @return notifyTriggerCount
  **/
  @ApiModelProperty(required = true, value = "number of notify trigger")
  public Long getNotifyTriggerCount() {
    return notifyTriggerCount;
  }

  public void setNotifyTriggerCount(Long notifyTriggerCount) {
    this.notifyTriggerCount = notifyTriggerCount;
  }

  public SpaceInstanceOperationsStatistics notifyTriggerPerSecond(Double notifyTriggerPerSecond) {
    this.notifyTriggerPerSecond = notifyTriggerPerSecond;
    return this;
  }

   /**
   * number of notify trigger per second
   * @return notifyTriggerPerSecond
  **/
  @ApiModelProperty(required = true, value = "number of notify trigger per second")
  public Double getNotifyTriggerPerSecond() {
    return notifyTriggerPerSecond;
  }

  public void setNotifyTriggerPerSecond(Double notifyTriggerPerSecond) {
    this.notifyTriggerPerSecond = notifyTriggerPerSecond;
  }

  public SpaceInstanceOperationsStatistics notifyAckCount(Long notifyAckCount) {
    this.notifyAckCount = notifyAckCount;
    return this;
  }

   /**
   * number of notify Ack
   * @return notifyAckCount
  **/
  @ApiModelProperty(required = true, value = "number of notify Ack")
  public Long getNotifyAckCount() {
    return notifyAckCount;
  }

  public void setNotifyAckCount(Long notifyAckCount) {
    this.notifyAckCount = notifyAckCount;
  }

  public SpaceInstanceOperationsStatistics notifyAckPerSecond(Double notifyAckPerSecond) {
    this.notifyAckPerSecond = notifyAckPerSecond;
    return this;
  }

   /**
   * number of notify ack per second
   * @return notifyAckPerSecond
  **/
  @ApiModelProperty(required = true, value = "number of notify ack per second")
  public Double getNotifyAckPerSecond() {
    return notifyAckPerSecond;
  }

  public void setNotifyAckPerSecond(Double notifyAckPerSecond) {
    this.notifyAckPerSecond = notifyAckPerSecond;
  }

  public SpaceInstanceOperationsStatistics executeCount(Long executeCount) {
    this.executeCount = executeCount;
    return this;
  }

   /**
   * number of executes
   * @return executeCount
  **/
  @ApiModelProperty(required = true, value = "number of executes")
  public Long getExecuteCount() {
    return executeCount;
  }

  public void setExecuteCount(Long executeCount) {
    this.executeCount = executeCount;
  }

  public SpaceInstanceOperationsStatistics executesPerSecond(Double executesPerSecond) {
    this.executesPerSecond = executesPerSecond;
    return this;
  }

   /**
   * number of executes per second
   * @return executesPerSecond
  **/
  @ApiModelProperty(required = true, value = "number of executes per second")
  public Double getExecutesPerSecond() {
    return executesPerSecond;
  }

  public void setExecutesPerSecond(Double executesPerSecond) {
    this.executesPerSecond = executesPerSecond;
  }

  /**
   * As with every chaining method here, there is no range check, so a negative count or a null is
   * stored exactly as given.
   */
  public SpaceInstanceOperationsStatistics objectCount(Long objectCount) {
    this.objectCount = objectCount;
    return this;
  }

   /**
   * count of all the objects in this Space instance
   * @return objectCount
  **/
  @ApiModelProperty(required = true, value = "count of all the objects in this Space instance")
  public Long getObjectCount() {
    // The getter returns the field as is. Missing JSON and a never-called setter both show up here
    // as null.
    return objectCount;
  }

  public void setObjectCount(Long objectCount) {
    this.objectCount = objectCount;
  }

  public SpaceInstanceOperationsStatistics notifyTemplateCount(Long notifyTemplateCount) {
    this.notifyTemplateCount = notifyTemplateCount;
    return this;
  }

   /**
   * count of all the notify templates this Space instance
   * @return notifyTemplateCount
  **/
  @ApiModelProperty(required = true, value = "count of all the notify templates this Space instance")
  public Long getNotifyTemplateCount() {
    return notifyTemplateCount;
  }

  public void setNotifyTemplateCount(Long notifyTemplateCount) {
    this.notifyTemplateCount = notifyTemplateCount;
  }

  public SpaceInstanceOperationsStatistics activeConnectionCount(Long activeConnectionCount) {
    this.activeConnectionCount = activeConnectionCount;
    return this;
  }

   /**
   * count of all the active connections to this Space instance
   * @return activeConnectionCount
  **/
  @ApiModelProperty(required = true, value = "count of all the active connections to this Space instance")
  public Long getActiveConnectionCount() {
    return activeConnectionCount;
  }

  public void setActiveConnectionCount(Long activeConnectionCount) {
    this.activeConnectionCount = activeConnectionCount;
  }

  /**
   * Setting this field, like any other, changes what equals and hashCode report for the instance
   * from then on.
   */
  public SpaceInstanceOperationsStatistics activeTransactionCount(Long activeTransactionCount) {
    this.activeTransactionCount = activeTransactionCount;
    return this;
  }

   /**
   * count of all the active transactions (of all types) in this Space instance.
   * @return activeTransactionCount
  **/
  @ApiModelProperty(required = true, value = "count of all the active transactions (of all types) in this Space instance.")
  public Long getActiveTransactionCount() {
    return activeTransactionCount;
  }

  public void setActiveTransactionCount(Long activeTransactionCount) {
    this.activeTransactionCount = activeTransactionCount;
  }


  /**
   * Two instances are equal only when they have the same runtime class and every one of the 24
   * fields matches its counterpart.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    // Shortcut for comparing an object with itself, which skips the field-by-field walk.
    if (this == o) {
      return true;
    }
    // getClass is used rather than instanceof, so a subclass instance never equals a plain one
    // even when all fields are identical. This keeps a.equals(b) and b.equals(a) in agreement.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The cast cannot fail, because the class check above has already passed.
    SpaceInstanceOperationsStatistics spaceInstanceOperationsStatistics = (SpaceInstanceOperationsStatistics) o;
    // Objects.equals treats two nulls as equal, so two freshly built instances with nothing set
    // compare equal. The && chain stops at the first field that differs.
    return Objects.equals(this.adminTimestamp, spaceInstanceOperationsStatistics.adminTimestamp) &&
        Objects.equals(this.timestamp, spaceInstanceOperationsStatistics.timestamp) &&
        Objects.equals(this.writeCount, spaceInstanceOperationsStatistics.writeCount) &&
        Objects.equals(this.writePerSecond, spaceInstanceOperationsStatistics.writePerSecond) &&
        Objects.equals(this.readCount, spaceInstanceOperationsStatistics.readCount) &&
        Objects.equals(this.readPerSecond, spaceInstanceOperationsStatistics.readPerSecond) &&
        Objects.equals(this.takeCount, spaceInstanceOperationsStatistics.takeCount) &&
        Objects.equals(this.takePerSecond, spaceInstanceOperationsStatistics.takePerSecond) &&
        Objects.equals(this.updateCount, spaceInstanceOperationsStatistics.updateCount) &&
        Objects.equals(this.updatePerSecond, spaceInstanceOperationsStatistics.updatePerSecond) &&
        Objects.equals(this.changeCount, spaceInstanceOperationsStatistics.changeCount) &&
        Objects.equals(this.changePerSecond, spaceInstanceOperationsStatistics.changePerSecond) &&
        Objects.equals(this.notifyRegistrationCount, spaceInstanceOperationsStatistics.notifyRegistrationCount) &&
        Objects.equals(this.notifyRegistrationPerSecond, spaceInstanceOperationsStatistics.notifyRegistrationPerSecond) &&
        Objects.equals(this.notifyTriggerCount, spaceInstanceOperationsStatistics.notifyTriggerCount) &&
        Objects.equals(this.notifyTriggerPerSecond, spaceInstanceOperationsStatistics.notifyTriggerPerSecond) &&
        Objects.equals(this.notifyAckCount, spaceInstanceOperationsStatistics.notifyAckCount) &&
        Objects.equals(this.notifyAckPerSecond, spaceInstanceOperationsStatistics.notifyAckPerSecond) &&
        Objects.equals(this.executeCount, spaceInstanceOperationsStatistics.executeCount) &&
        Objects.equals(this.executesPerSecond, spaceInstanceOperationsStatistics.executesPerSecond) &&
        Objects.equals(this.objectCount, spaceInstanceOperationsStatistics.objectCount) &&
        Objects.equals(this.notifyTemplateCount, spaceInstanceOperationsStatistics.notifyTemplateCount) &&
        Objects.equals(this.activeConnectionCount, spaceInstanceOperationsStatistics.activeConnectionCount) &&
        Objects.equals(this.activeTransactionCount, spaceInstanceOperationsStatistics.activeTransactionCount);
  }

  /**
   * Hashes exactly the fields that equals compares, so equal instances always produce equal hash
   * codes.
   */
  @Override
  public int hashCode() {
    // Objects.hash puts the 24 values into an array and combines them in order, with each null
    // contributing 0. Because the setters change fields, changing one after the instance is put
    // into a HashSet, or used as a HashMap key, changes its hash, and the entry can no longer be
    // found.
    return Objects.hash(adminTimestamp, timestamp, writeCount, writePerSecond, readCount, readPerSecond, takeCount, takePerSecond, updateCount, updatePerSecond, changeCount, changePerSecond, notifyRegistrationCount, notifyRegistrationPerSecond, notifyTriggerCount, notifyTriggerPerSecond, notifyAckCount, notifyAckPerSecond, executeCount, executesPerSecond, objectCount, notifyTemplateCount, activeConnectionCount, activeTransactionCount);
  }


  /**
   * Builds a multi-line description: a header line, one "name: value" line per field indented by
   * four spaces, then a closing brace.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The header text is hard-coded, so renaming the class does not change it.
    sb.append("class SpaceInstanceOperationsStatistics {\n");
    
    // For an instance with only adminTimestamp set to 7, this line adds "    adminTimestamp: 7",
    // and each of the remaining 23 lines shows null.
    sb.append("    adminTimestamp: ").append(toIndentedString(adminTimestamp)).append("\n");
    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("    writeCount: ").append(toIndentedString(writeCount)).append("\n");
    sb.append("    writePerSecond: ").append(toIndentedString(writePerSecond)).append("\n");
    sb.append("    readCount: ").append(toIndentedString(readCount)).append("\n");
    sb.append("    readPerSecond: ").append(toIndentedString(readPerSecond)).append("\n");
    sb.append("    takeCount: ").append(toIndentedString(takeCount)).append("\n");
    sb.append("    takePerSecond: ").append(toIndentedString(takePerSecond)).append("\n");
    sb.append("    updateCount: ").append(toIndentedString(updateCount)).append("\n");
    sb.append("    updatePerSecond: ").append(toIndentedString(updatePerSecond)).append("\n");
    sb.append("    changeCount: ").append(toIndentedString(changeCount)).append("\n");
    sb.append("    changePerSecond: ").append(toIndentedString(changePerSecond)).append("\n");
    sb.append("    notifyRegistrationCount: ").append(toIndentedString(notifyRegistrationCount)).append("\n");
    sb.append("    notifyRegistrationPerSecond: ").append(toIndentedString(notifyRegistrationPerSecond)).append("\n");
    sb.append("    notifyTriggerCount: ").append(toIndentedString(notifyTriggerCount)).append("\n");
    sb.append("    notifyTriggerPerSecond: ").append(toIndentedString(notifyTriggerPerSecond)).append("\n");
    sb.append("    notifyAckCount: ").append(toIndentedString(notifyAckCount)).append("\n");
    sb.append("    notifyAckPerSecond: ").append(toIndentedString(notifyAckPerSecond)).append("\n");
    sb.append("    executeCount: ").append(toIndentedString(executeCount)).append("\n");
    sb.append("    executesPerSecond: ").append(toIndentedString(executesPerSecond)).append("\n");
    sb.append("    objectCount: ").append(toIndentedString(objectCount)).append("\n");
    sb.append("    notifyTemplateCount: ").append(toIndentedString(notifyTemplateCount)).append("\n");
    sb.append("    activeConnectionCount: ").append(toIndentedString(activeConnectionCount)).append("\n");
    sb.append("    activeTransactionCount: ").append(toIndentedString(activeTransactionCount)).append("\n");
    // The closing brace is appended without a trailing newline, so the whole result ends with "}".
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null is written as the text "null", so unset values still appear in the output and
    // o.toString() is never called on null.
    if (o == null) {
      return "null";
    }
    // Each newline in the value's text is followed by four added spaces, so a value printing
    // "a\nb" appears as "a\n    b" and lines up under its field name. The Long and Double values
    // held here print without newlines and come back unchanged.
    return o.toString().replace("\n", "\n    ");
  }

}
