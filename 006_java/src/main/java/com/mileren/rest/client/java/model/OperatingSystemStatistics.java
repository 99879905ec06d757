/*
 * Holds one snapshot of operating-system figures as nine nullable boxed fields: two timestamps,
 * swap and physical memory sizes, memory and CPU usage percentages, and a preformatted CPU string.
 * Gson fills these fields from, or writes them to, the JSON keys named in each @SerializedName.
 * Each field has a fluent method that sets it and returns this for chaining, plus a plain getter
 * and a void setter; both setter styles write the same field, so either can be used. equals and
 * hashCode both cover all nine fields, so instances compare by value, and toString prints one
 * field per line through toIndentedString.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Nothing here validates values or ties fields together: actualMemoryUsed, the free-memory sizes
 * and physicalMemoryUsedPerc are stored as given, with no check that they agree.
 */
public class OperatingSystemStatistics {
  @SerializedName("timestamp")
  private Long timestamp = null;

  /**
   * Like every Long here, this stays null if the JSON omits it, which is distinct from the -1
   * value described on its getter.
   */
  @SerializedName("adminTimestamp")
  private Long adminTimestamp = null;

  @SerializedName("freeSwapSpaceSizeInBytes")
  private Long freeSwapSpaceSizeInBytes = null;

  @SerializedName("freePhysicalMemorySizeInBytes")
  private Long freePhysicalMemorySizeInBytes = null;

  @SerializedName("actualFreePhysicalMemorySizeInBytes")
  private Long actualFreePhysicalMemorySizeInBytes = null;

  /**
   * Kept as Double, not Long like the byte counts, so fractional percentages survive. In equals,
   * Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0.
   */
  @SerializedName("physicalMemoryUsedPerc")
  private Double physicalMemoryUsedPerc = null;

  @SerializedName("cpuPerc")
  private Double cpuPerc = null;

  /**
   * A string carried alongside cpuPerc; nothing in this class derives one from the other, so
   * setting cpuPerc leaves this field unchanged.
   */
  @SerializedName("cpuPercFormatted")
  private String cpuPercFormatted = null;

  @SerializedName("actualMemoryUsed")
  private Long actualMemoryUsed = null;

  /**
   * Fluent form of setTimestamp: it stores the value and returns this, so calls chain. For
   * example, new OperatingSystemStatistics().timestamp(1L).cpuPerc(0.5) yields one object with
   * those two fields set and the rest null.
   */
  public OperatingSystemStatistics timestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

   /**
   * The timestamp when the statistics were take
   * @return timestamp
  **/
  @ApiModelProperty(required = true, value = "The timestamp when the statistics were take")
  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public OperatingSystemStatistics adminTimestamp(Long adminTimestamp) {
    this.adminTimestamp = adminTimestamp;
    return this;
  }

   /**
   * The timestamp that is in sync with where the admin API is running. Can return -1 if the clocks have not sync yet
   * @return adminTimestamp
  **/
  @ApiModelProperty(required = true, value = "The timestamp that is in sync with where the admin API is running. Can return -1 if the clocks have not sync yet")
  public Long getAdminTimestamp() {
    return adminTimestamp;
  }

  public void setAdminTimestamp(Long adminTimestamp) {
    this.adminTimestamp = adminTimestamp;
  }

  public OperatingSystemStatistics freeSwapSpaceSizeInBytes(Long freeSwapSpaceSizeInBytes) {
    this.freeSwapSpaceSizeInBytes = freeSwapSpaceSizeInBytes;
    return this;
  }

   /**
   * Free swap space in bytes
   * @return freeSwapSpaceSizeInBytes
  **/
  @ApiModelProperty(required = true, value = "Free swap space in bytes")
  public Long getFreeSwapSpaceSizeInBytes() {
    return freeSwapSpaceSizeInBytes;
  }

  public void setFreeSwapSpaceSizeInBytes(Long freeSwapSpaceSizeInBytes) {
    this.freeSwapSpaceSizeInBytes = freeSwapSpaceSizeInBytes;
  }

  public OperatingSystemStatistics freePhysicalMemorySizeInBytes(Long freePhysicalMemorySizeInBytes) {
    this.freePhysicalMemorySizeInBytes = freePhysicalMemorySizeInBytes;
    return this;
  }

   /**
   * Free physical memory in bytes
   * @return freePhysicalMemorySizeInBytes
  **/
  @ApiModelProperty(required = true, value = "Free physical memory in bytes")
  public Long getFreePhysicalMemorySizeInBytes() {
    return freePhysicalMemorySizeInBytes;
  }

  public void setFreePhysicalMemorySizeInBytes(Long freePhysicalMemorySizeInBytes) {
    this.freePhysicalMemorySizeInBytes = freePhysicalMemorySizeInBytes;
  }

  public OperatingSystemStatistics actualFreePhysicalMemorySizeInBytes(Long actualFreePhysicalMemorySizeInBytes) {
    this.actualFreePhysicalMemorySizeInBytes = actualFreePhysicalMemorySizeInBytes;
    return this;
  }

   /**
   * Actual free physical memory in bytes
   * @return actualFreePhysicalMemorySizeInBytes
  **/
  @ApiModelProperty(required = true, value = "Actual free physical memory in bytes")
  public Long getActualFreePhysicalMemorySizeInBytes() {
    return actualFreePhysicalMemorySizeInBytes;
  }

  public void setActualFreePhysicalMemorySizeInBytes(Long actualFreePhysicalMemorySizeInBytes) {
    this.actualFreePhysicalMemorySizeInBytes = actualFreePhysicalMemorySizeInBytes;
  }

  public OperatingSystemStatistics physicalMemoryUsedPerc(Double physicalMemoryUsedPerc) {
    this.physicalMemoryUsedPerc = physicalMemoryUsedPerc;
    return this;
  }

   /**
   * The percentage used of physical memory out of the total physical memory space. Uses the total free memory e.g. e.g. Linux plus cached
   * @return physicalMemoryUsedPerc
  **/
  @ApiModelProperty(required = true, value = "The percentage used of physical memory out of the total physical memory space. Uses the total free memory e.g. e.g. Linux plus cached")
  public Double getPhysicalMemoryUsedPerc() {
    return physicalMemoryUsedPerc;
  }

  public void setPhysicalMemoryUsedPerc(Double physicalMemoryUsedPerc) {
    this.physicalMemoryUsedPerc = physicalMemoryUsedPerc;
  }

  public OperatingSystemStatistics cpuPerc(Double cpuPerc) {
    this.cpuPerc = cpuPerc;
    return this;
  }

   /**
   * The combined cpu perc (User + Sys + Nice + Wait)
   * @return cpuPerc
  **/
  @ApiModelProperty(required = true, value = "The combined cpu perc (User + Sys + Nice + Wait)")
  public Double getCpuPerc() {
    return cpuPerc;
  }

  public void setCpuPerc(Double cpuPerc) {
    this.cpuPerc = cpuPerc;
  }

  public OperatingSystemStatistics cpuPercFormatted(String cpuPercFormatted) {
    this.cpuPercFormatted = cpuPercFormatted;
    return this;
  }

   /**
   * The combined cpu formatted
   * @return cpuPercFormatted
  **/
  @ApiModelProperty(required = true, value = "The combined cpu formatted")
  public String getCpuPercFormatted() {
    return cpuPercFormatted;
  }

  public void setCpuPercFormatted(String cpuPercFormatted) {
    this.cpuPercFormatted = cpuPercFormatted;
  }

  public OperatingSystemStatistics actualMemoryUsed(Long actualMemoryUsed) {
    this.actualMemoryUsed = actualMemoryUsed;
    return this;
  }

   /**
   * Actual Memory Used, in bytes
   * @return actualMemoryUsed
  **/
  @ApiModelProperty(required = true, value = "Actual Memory Used, in bytes")
  public Long getActualMemoryUsed() {
    return actualMemoryUsed;
  }

  public void setActualMemoryUsed(Long actualMemoryUsed) {
    this.actualMemoryUsed = actualMemoryUsed;
  }


  /**
   * Two objects are equal only when they are the same runtime class and every field matches under
   * the null-safe Objects.equals, so two freshly constructed instances with all fields null are
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals an
    // OperatingSystemStatistics, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OperatingSystemStatistics operatingSystemStatistics = (OperatingSystemStatistics) o;
    return Objects.equals(this.timestamp, operatingSystemStatistics.timestamp) &&
        Objects.equals(this.adminTimestamp, operatingSystemStatistics.adminTimestamp) &&
        Objects.equals(this.freeSwapSpaceSizeInBytes, operatingSystemStatistics.freeSwapSpaceSizeInBytes) &&
        Objects.equals(this.freePhysicalMemorySizeInBytes, operatingSystemStatistics.freePhysicalMemorySizeInBytes) &&
        Objects.equals(this.actualFreePhysicalMemorySizeInBytes, operatingSystemStatistics.actualFreePhysicalMemorySizeInBytes) &&
        Objects.equals(this.physicalMemoryUsedPerc, operatingSystemStatistics.physicalMemoryUsedPerc) &&
        Objects.equals(this.cpuPerc, operatingSystemStatistics.cpuPerc) &&
        Objects.equals(this.cpuPercFormatted, operatingSystemStatistics.cpuPercFormatted) &&
        Objects.equals(this.actualMemoryUsed, operatingSystemStatistics.actualMemoryUsed);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects give equal hash codes. Changing
    // a field after using the object in a HashSet or as a HashMap key changes its hash and makes
    // it unfindable.
    return Objects.hash(timestamp, adminTimestamp, freeSwapSpaceSizeInBytes, freePhysicalMemorySizeInBytes, actualFreePhysicalMemorySizeInBytes, physicalMemoryUsedPerc, cpuPerc, cpuPercFormatted, actualMemoryUsed);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class OperatingSystemStatistics {\n");
    
    // Each value goes through toIndentedString, so null prints as the word null and multi-line
    // values stay indented under their label.
    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("    adminTimestamp: ").append(toIndentedString(adminTimestamp)).append("\n");
    sb.append("    freeSwapSpaceSizeInBytes: ").append(toIndentedString(freeSwapSpaceSizeInBytes)).append("\n");
    sb.append("    freePhysicalMemorySizeInBytes: ").append(toIndentedString(freePhysicalMemorySizeInBytes)).append("\n");
    sb.append("    actualFreePhysicalMemorySizeInBytes: ").append(toIndentedString(actualFreePhysicalMemorySizeInBytes)).append("\n");
    sb.append("    physicalMemoryUsedPerc: ").append(toIndentedString(physicalMemoryUsedPerc)).append("\n");
    sb.append("    cpuPerc: ").append(toIndentedString(cpuPerc)).append("\n");
    sb.append("    cpuPercFormatted: ").append(toIndentedString(cpuPercFormatted)).append("\n");
    sb.append("    actualMemoryUsed: ").append(toIndentedString(actualMemoryUsed)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Checked first because calling toString on null would throw. For example, the text a,
    // newline, b comes back as a, newline, four spaces, b.
    if (o == null) {
      return "null";
    }
    // Only lines after the first get the four extra spaces, because the caller has already placed
    // the first line after its label.
    return o.toString().replace("\n", "\n    ");
  }

}
