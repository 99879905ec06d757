/*
 * Holds one snapshot of six communication-level statistics as nullable boxed values that Gson maps
 * to and from JSON under the keys in each SerializedName. Each value can be set in two ways: a
 * fluent method that returns this, so calls can be chained, and a void bean setter. Neither form
 * validates its input. The getters carry Swagger metadata only. equals and hashCode both use all
 * six fields. toString prints one field per line and indents any nested multi-line text.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * communication level statistics
 */
public class TransportStatistics {
  /**
   * Every field is boxed and starts as null, so "not reported" stays distinct from zero. Under
   * Gson's default settings a null field is left out of the serialized JSON.
   */
  @SerializedName("timestamp")
  private Long timestamp = null;

  @SerializedName("completedTaskCount")
  private Long completedTaskCount = null;

  @SerializedName("completedTaskPerSecond")
  private Double completedTaskPerSecond = null;

  @SerializedName("activeThreadsCount")
  private Integer activeThreadsCount = null;

  @SerializedName("activeThreadsPerc")
  private Double activeThreadsPerc = null;

  @SerializedName("queueSize")
  private Integer queueSize = null;

  /**
   * Returns this so a caller can build an instance in one expression, e.g. new
   * TransportStatistics().timestamp(t).queueSize(3), unlike the void setTimestamp.
   */
  public TransportStatistics timestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

   /**
   * timestamp when the statistics were taken
   * @return timestamp
  **/
  @ApiModelProperty(required = true, value = "timestamp when the statistics were taken")
  public Long getTimestamp() {
    return timestamp;
  }

  /**
   * Performs the same plain assignment as the fluent form for bean-style callers. It accepts null
   * and performs no check.
   */
  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public TransportStatistics completedTaskCount(Long completedTaskCount) {
    this.completedTaskCount = completedTaskCount;
    return this;
  }

   /**
   * number of communication level tasks that were completed
   * @return completedTaskCount
  **/
  @ApiModelProperty(required = true, value = "number of communication level tasks that were completed")
  public Long getCompletedTaskCount() {
    return completedTaskCount;
  }

  public void setCompletedTaskCount(Long completedTaskCount) {
    this.completedTaskCount = completedTaskCount;
  }

  public TransportStatistics completedTaskPerSecond(Double completedTaskPerSecond) {
    this.completedTaskPerSecond = completedTaskPerSecond;
    return this;
  }

   /**
   * number of completed communication level tasks per second
   * @return completedTaskPerSecond
  **/
  @ApiModelProperty(required = true, value = "number of completed communication level tasks per second")
  public Double getCompletedTaskPerSecond() {
    return completedTaskPerSecond;
  }

  public void setCompletedTaskPerSecond(Double completedTaskPerSecond) {
    this.completedTaskPerSecond = completedTaskPerSecond;
  }

  public TransportStatistics activeThreadsCount(Integer activeThreadsCount) {
    this.activeThreadsCount = activeThreadsCount;
    return this;
  }

   /**
   * number of active threads currently processing a communication task
   * @return activeThreadsCount
  **/
  @ApiModelProperty(required = true, value = "number of active threads currently processing a communication task")
  public Integer getActiveThreadsCount() {
    return activeThreadsCount;
  }

  public void setActiveThreadsCount(Integer activeThreadsCount) {
    this.activeThreadsCount = activeThreadsCount;
  }

  /**
   * The value is stored exactly as given. Nothing here derives it from activeThreadsCount or
   * checks its range.
   */
  public TransportStatistics activeThreadsPerc(Double activeThreadsPerc) {
    this.activeThreadsPerc = activeThreadsPerc;
    return this;
  }

   /**
   * percentage of active threads out of the maximum threads
   * @return activeThreadsPerc
  **/
  @ApiModelProperty(required = true, value = "percentage of active threads out of the maximum threads")
  public Double getActiveThreadsPerc() {
    return activeThreadsPerc;
  }

  public void setActiveThreadsPerc(Double activeThreadsPerc) {
    this.activeThreadsPerc = activeThreadsPerc;
  }

  public TransportStatistics queueSize(Integer queueSize) {
    this.queueSize = queueSize;
    return this;
  }

   /**
   * number of currently waiting communication tasks to be executed
   * @return queueSize
  **/
  @ApiModelProperty(required = true, value = "number of currently waiting communication tasks to be executed")
  public Integer getQueueSize() {
    return queueSize;
  }

  public void setQueueSize(Integer queueSize) {
    this.queueSize = queueSize;
  }


  /**
   * The getClass comparison, rather than instanceof, means an instance of a subclass never equals
   * a plain TransportStatistics, which keeps equals symmetric.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TransportStatistics transportStatistics = (TransportStatistics) o;
    // Objects.equals treats two nulls as equal. For the Double fields it uses Double.equals, so
    // NaN equals NaN while 0.0 and -0.0 are unequal.
    return Objects.equals(this.timestamp, transportStatistics.timestamp) &&
        Objects.equals(this.completedTaskCount, transportStatistics.completedTaskCount) &&
        Objects.equals(this.completedTaskPerSecond, transportStatistics.completedTaskPerSecond) &&
        Objects.equals(this.activeThreadsCount, transportStatistics.activeThreadsCount) &&
        Objects.equals(this.activeThreadsPerc, transportStatistics.activeThreadsPerc) &&
        Objects.equals(this.queueSize, transportStatistics.queueSize);
  }

  /**
   * Hashes the same six fields that equals compares, so equal objects get equal hashes. A field
   * added to one method must be added to the other.
   */
  @Override
  public int hashCode() {
    return Objects.hash(timestamp, completedTaskCount, completedTaskPerSecond, activeThreadsCount, activeThreadsPerc, queueSize);
  }

  @Override
  public String toString() {
    // For a fresh instance with only queueSize(3) set, each other line reads like "    timestamp:
    // null" and the queue line reads "    queueSize: 3". The output ends with "}" and no trailing
    // newline.
    StringBuilder sb = new StringBuilder();
    sb.append("class TransportStatistics {\n");

    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("    completedTaskCount: ").append(toIndentedString(completedTaskCount)).append("\n");
    sb.append("    completedTaskPerSecond: ").append(toIndentedString(completedTaskPerSecond)).append("\n");
    sb.append("    activeThreadsCount: ").append(toIndentedString(activeThreadsCount)).append("\n");
    sb.append("    activeThreadsPerc: ").append(toIndentedString(activeThreadsPerc)).append("\n");
    sb.append("    queueSize: ").append(toIndentedString(queueSize)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null value becomes the text "null" instead of causing a NullPointerException from
    // o.toString().
    if (o == null) {
      return "null";
    }
    // Every line after the first gets four extra spaces, so "a\nb" becomes "a\n    b". The first
    // line is left alone because the caller already wrote the field label before it.
    return o.toString().replace("\n", "\n    ");
  }
}
