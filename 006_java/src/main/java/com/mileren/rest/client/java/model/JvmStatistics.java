/*
 * Holds one snapshot of JVM runtime figures as a Gson-mapped data object: each of its ten fields
 * is bound to a JSON key by @SerializedName, so Gson reads and writes them by that key rather than
 * by the Java field name. Values are set either through chained fluent methods that return this or
 * through plain setters, and getters hand back the boxed values, which stay null until set or
 * deserialized. equals, hashCode and toString all walk the same ten fields, so a field added to
 * one of them must be added to all three to keep them consistent.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Every field is boxed, so a key missing from the JSON leaves the field null rather than 0, and
 * callers must null-check before unboxing into a primitive.
 */
public class JvmStatistics {
    /**
     * The string, not the Java name, is what Gson matches against the JSON key, so the Java field
     * can be renamed freely but changing this string breaks reading and writing that value.
     */
    @SerializedName("timestamp")
    private Long timestamp = null;

    @SerializedName("uptime")
    private Long uptime = null;

    @SerializedName("memoryHeapCommittedInBytes")
    private Long memoryHeapCommittedInBytes = null;

    @SerializedName("memoryHeapUsedInBytes")
    private Long memoryHeapUsedInBytes = null;

    @SerializedName("memoryNonHeapCommittedInBytes")
    private Long memoryNonHeapCommittedInBytes = null;

    @SerializedName("memoryNonHeapUsedInBytes")
    private Long memoryNonHeapUsedInBytes = null;

    /**
     * Unlike the Long counters this is an Integer, so a JSON number above 2147483647 for this key
     * fails to deserialize instead of being stored.
     */
    @SerializedName("threadCount")
    private Integer threadCount = null;

    @SerializedName("peakThreadCount")
    private Integer peakThreadCount = null;

    @SerializedName("gcCount")
    private Long gcCount = null;

    @SerializedName("gcTime")
    private Long gcTime = null;

    /**
     * Fluent form of setTimestamp: stores the value and returns this so calls chain, for example
     * new JvmStatistics().timestamp(1L).uptime(5000L) yields one object with both fields set;
     * every field below follows the same pattern.
     */
    public JvmStatistics timestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * timestamp when the statistics were taken
     *
     * @return timestamp
     **/
    @ApiModelProperty(required = true, value = "timestamp when the statistics were taken")
    public Long getTimestamp() {
        // required = true on the annotation above only documents the schema; nothing in this class
        // checks it, so this returns null when the key was absent or never set.
        return timestamp;
    }

    /**
     * No validation is done; passing null clears the field.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public JvmStatistics uptime(Long uptime) {
        this.uptime = uptime;
        return this;
    }

    /**
     * uptime of this virtual machine (in milliseconds)
     *
     * @return uptime
     **/
    @ApiModelProperty(required = true, value = "uptime of this virtual machine (in milliseconds)")
    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    /**
     * Committed and used heap are stored independently; nothing here checks one against the other.
     */
    public JvmStatistics memoryHeapCommittedInBytes(Long memoryHeapCommittedInBytes) {
        this.memoryHeapCommittedInBytes = memoryHeapCommittedInBytes;
        return this;
    }

    /**
     * amount of committed heap memory in bytes
     *
     * @return memoryHeapCommittedInBytes
     **/
    @ApiModelProperty(required = true, value = "amount of committed heap memory in bytes")
    public Long getMemoryHeapCommittedInBytes() {
        return memoryHeapCommittedInBytes;
    }

    public void setMemoryHeapCommittedInBytes(Long memoryHeapCommittedInBytes) {
        this.memoryHeapCommittedInBytes = memoryHeapCommittedInBytes;
    }

    public JvmStatistics memoryHeapUsedInBytes(Long memoryHeapUsedInBytes) {
        this.memoryHeapUsedInBytes = memoryHeapUsedInBytes;
        return this;
    }

    /**
     * amount of used heap memory in bytes
     *
     * @return memoryHeapUsedInBytes
     **/
    @ApiModelProperty(required = true, value = "amount of used heap memory in bytes")
    public Long getMemoryHeapUsedInBytes() {
        return memoryHeapUsedInBytes;
    }

    public void setMemoryHeapUsedInBytes(Long memoryHeapUsedInBytes) {
        this.memoryHeapUsedInBytes = memoryHeapUsedInBytes;
    }

    public JvmStatistics memoryNonHeapCommittedInBytes(Long memoryNonHeapCommittedInBytes) {
        this.memoryNonHeapCommittedInBytes = memoryNonHeapCommittedInBytes;
        return this;
    }

    /**
     * amount of committed non-heap memory in bytes
     *
     * @return memoryNonHeapCommittedInBytes
     **/
    @ApiModelProperty(required = true, value = "amount of committed non-heap memory in bytes")
    public Long getMemoryNonHeapCommittedInBytes() {
        return memoryNonHeapCommittedInBytes;
    }

    public void setMemoryNonHeapCommittedInBytes(Long memoryNonHeapCommittedInBytes) {
        this.memoryNonHeapCommittedInBytes = memoryNonHeapCommittedInBytes;
    }

    public JvmStatistics memoryNonHeapUsedInBytes(Long memoryNonHeapUsedInBytes) {
        this.memoryNonHeapUsedInBytes = memoryNonHeapUsedInBytes;
        return this;
    }

    /**
     * amount of used non-heap memory in bytes
     *
     * @return memoryNonHeapUsedInBytes
     **/
    @ApiModelProperty(required = true, value = "amount of used non-heap memory in bytes")
    public Long getMemoryNonHeapUsedInBytes() {
        return memoryNonHeapUsedInBytes;
    }

    public void setMemoryNonHeapUsedInBytes(Long memoryNonHeapUsedInBytes) {
        this.memoryNonHeapUsedInBytes = memoryNonHeapUsedInBytes;
    }

    /**
     * Accepts any Integer, including null or a negative value, without checks.
     */
    public JvmStatistics threadCount(Integer threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    /**
     * current number of live threads in this virtual machine (including both daemon and non-daemon threads)
     *
     * @return threadCount
     **/
    @ApiModelProperty(required = true, value = "current number of live threads in this virtual machine (including both daemon and non-daemon threads)")
    public Integer getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(Integer threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * No rule ties this to threadCount; each is stored exactly as given.
     */
    public JvmStatistics peakThreadCount(Integer peakThreadCount) {
        this.peakThreadCount = peakThreadCount;
        return this;
    }

    /**
     * peak live thread count since this virtual machine started (or peak was reset)
     *
     * @return peakThreadCount
     **/
    @ApiModelProperty(required = true, value = "peak live thread count since this virtual machine started (or peak was reset)")
    public Integer getPeakThreadCount() {
        return peakThreadCount;
    }

    public void setPeakThreadCount(Integer peakThreadCount) {
        this.peakThreadCount = peakThreadCount;
    }

    /**
     * gcCount and gcTime are separate counters, so updating one leaves the other unchanged.
     */
    public JvmStatistics gcCount(Long gcCount) {
        this.gcCount = gcCount;
        return this;
    }

    /**
     * total number of garbage collections that have occurred in this virtual machine
     *
     * @return gcCount
     **/
    @ApiModelProperty(required = true, value = "total number of garbage collections that have occurred in this virtual machine")
    public Long getGcCount() {
        return gcCount;
    }

    public void setGcCount(Long gcCount) {
        this.gcCount = gcCount;
    }

    public JvmStatistics gcTime(Long gcTime) {
        this.gcTime = gcTime;
        return this;
    }

    /**
     * approximate accumulated garbage collection elapsed time (in milliseconds) in this virtual machine
     *
     * @return gcTime
     **/
    @ApiModelProperty(required = true, value = "approximate accumulated garbage collection elapsed time (in milliseconds) in this virtual machine")
    public Long getGcTime() {
        return gcTime;
    }

    public void setGcTime(Long gcTime) {
        this.gcTime = gcTime;
    }


    /**
     * Two instances are equal only when their runtime classes match exactly and every field pairs
     * up under Objects.equals, where two nulls count as equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain JvmStatistics, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JvmStatistics jvmStatistics = (JvmStatistics) o;
        // The && chain stops at the first field that differs, so the later fields are not
        // compared.
        return Objects.equals(this.timestamp, jvmStatistics.timestamp) &&
                Objects.equals(this.uptime, jvmStatistics.uptime) &&
                Objects.equals(this.memoryHeapCommittedInBytes, jvmStatistics.memoryHeapCommittedInBytes) &&
                Objects.equals(this.memoryHeapUsedInBytes, jvmStatistics.memoryHeapUsedInBytes) &&
                Objects.equals(this.memoryNonHeapCommittedInBytes, jvmStatistics.memoryNonHeapCommittedInBytes) &&
                Objects.equals(this.memoryNonHeapUsedInBytes, jvmStatistics.memoryNonHeapUsedInBytes) &&
                Objects.equals(this.threadCount, jvmStatistics.threadCount) &&
                Objects.equals(this.peakThreadCount, jvmStatistics.peakThreadCount) &&
                Objects.equals(this.gcCount, jvmStatistics.gcCount) &&
                Objects.equals(this.gcTime, jvmStatistics.gcTime);
    }

    /**
     * Because every field is mutable, changing one after the object is used as a HashMap key or
     * HashSet element changes its hash and the entry can no longer be found.
     */
    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal objects always hash equally;
        // Objects.hash puts 0 in the position of any null field.
        return Objects.hash(timestamp, uptime, memoryHeapCommittedInBytes, memoryHeapUsedInBytes, memoryNonHeapCommittedInBytes, memoryNonHeapUsedInBytes, threadCount, peakThreadCount, gcCount, gcTime);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Produces a multi-line debug view with one "name: value" line per field, each indented by
        // four spaces inside the braces.
        sb.append("class JvmStatistics {\n");

        // Each value goes through toIndentedString so a null prints as the word null and a
        // multi-line value stays aligned under its label.
        sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
        sb.append("    uptime: ").append(toIndentedString(uptime)).append("\n");
        sb.append("    memoryHeapCommittedInBytes: ").append(toIndentedString(memoryHeapCommittedInBytes)).append("\n");
        sb.append("    memoryHeapUsedInBytes: ").append(toIndentedString(memoryHeapUsedInBytes)).append("\n");
        sb.append("    memoryNonHeapCommittedInBytes: ").append(toIndentedString(memoryNonHeapCommittedInBytes)).append("\n");
        sb.append("    memoryNonHeapUsedInBytes: ").append(toIndentedString(memoryNonHeapUsedInBytes)).append("\n");
        sb.append("    threadCount: ").append(toIndentedString(threadCount)).append("\n");
        sb.append("    peakThreadCount: ").append(toIndentedString(peakThreadCount)).append("\n");
        sb.append("    gcCount: ").append(toIndentedString(gcCount)).append("\n");
        sb.append("    gcTime: ").append(toIndentedString(gcTime)).append("\n");
        // The closing brace gets no trailing newline, so the text ends exactly at the brace.
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // Returning the literal text keeps null fields printable instead of throwing on
        // o.toString().
        if (o == null) {
            return "null";
        }
        // Every newline inside the value gains four spaces after it, so "a\nb" becomes "a\n    b";
        // the first line is not indented because its label already sits before it.
        return o.toString().replace("\n", "\n    ");
    }

}
