/*
 * Carries the description of one machine's operating system and host as a Gson-mapped data object,
 * with each of its fifteen fields bound to a JSON key through @SerializedName. Callers fill it
 * either by chaining the fluent methods, which store a value and return this, or by the plain
 * setters, and read it back through getters that return null for anything never set or absent from
 * the JSON. equals, hashCode and toString all cover the same fifteen fields, so adding or removing
 * a field means updating all three together.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Instances are mutable with no synchronization, and every field is a reference type that may be
 * null, including the numeric ones.
 */
public class OperatingSystemDetails {
    /**
     * Gson matches this string against the JSON key, so the Java field name can change but this
     * string must keep matching the payload.
     */
    @SerializedName("id")
    private String id = null;

    @SerializedName("name")
    private String name = null;

    /**
     * The class only stores this difference; it neither computes it nor applies it to
     * currentTimeInMillis.
     */
    @SerializedName("timeDelta")
    private Long timeDelta = null;

    @SerializedName("currentTimeInMillis")
    private Long currentTimeInMillis = null;

    @SerializedName("arch")
    private String arch = null;

    @SerializedName("version")
    private String version = null;

    /**
     * Stored as Integer, so a JSON number above 2147483647 for this key fails to deserialize,
     * while the byte sizes below are Long and hold far larger values.
     */
    @SerializedName("availableProcessors")
    private Integer availableProcessors = null;

    @SerializedName("totalSwapSpaceSizeInBytes")
    private Long totalSwapSpaceSizeInBytes = null;

    /**
     * Byte counts are kept as raw Long values with no unit conversion or range check.
     */
    @SerializedName("totalPhysicalMemorySizeInBytes")
    private Long totalPhysicalMemorySizeInBytes = null;

    @SerializedName("hostName")
    private String hostName = null;

    /**
     * Kept as a plain String; nothing here parses or checks that it is a well-formed address.
     */
    @SerializedName("hostAddress")
    private String hostAddress = null;

    @SerializedName("vendor")
    private String vendor = null;

    @SerializedName("vendorCodeName")
    private String vendorCodeName = null;

    @SerializedName("vendorName")
    private String vendorName = null;

    @SerializedName("vendorVersion")
    private String vendorVersion = null;

    /**
     * Fluent form of setId: assigns and returns this, so a chain such as new
     * OperatingSystemDetails().id("x").name("y") yields one object with both fields set; every
     * other fluent method in the class works the same way.
     */
    public OperatingSystemDetails id(String id) {
        this.id = id;
        return this;
    }

    /**
     * The uid of the operating system.
     *
     * @return id
     **/
    @ApiModelProperty(required = true, value = "The uid of the operating system.")
    public String getId() {
        // required = true on the annotation above is schema documentation only; nothing enforces
        // it, so this can still return null.
        return id;
    }

    /**
     * Plain setters take any value, null included, with no validation.
     */
    public void setId(String id) {
        this.id = id;
    }

    public OperatingSystemDetails name(String name) {
        this.name = name;
        return this;
    }

    /**
     * The name of the operating system.
     *
     * @return name
     **/
    @ApiModelProperty(required = true, value = "The name of the operating system.")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Any Long, including a negative one or null, is stored unchanged.
     */
    public OperatingSystemDetails timeDelta(Long timeDelta) {
        this.timeDelta = timeDelta;
        return this;
    }

    /**
     * The delta between a current time taken on the admin API side, and the current time assumed by the remote machine
     *
     * @return timeDelta
     **/
    @ApiModelProperty(required = true, value = "The delta between a current time taken on the admin API side, and the current time assumed by the remote machine")
    public Long getTimeDelta() {
        return timeDelta;
    }

    public void setTimeDelta(Long timeDelta) {
        this.timeDelta = timeDelta;
    }

    public OperatingSystemDetails currentTimeInMillis(Long currentTimeInMillis) {
        this.currentTimeInMillis = currentTimeInMillis;
        return this;
    }

    /**
     * Current time of the machine in millis
     *
     * @return currentTimeInMillis
     **/
    @ApiModelProperty(required = true, value = "Current time of the machine in millis")
    public Long getCurrentTimeInMillis() {
        return currentTimeInMillis;
    }

    public void setCurrentTimeInMillis(Long currentTimeInMillis) {
        this.currentTimeInMillis = currentTimeInMillis;
    }

    public OperatingSystemDetails arch(String arch) {
        this.arch = arch;
        return this;
    }

    /**
     * The architecture of the operating system
     *
     * @return arch
     **/
    @ApiModelProperty(required = true, value = "The architecture of the operating system")
    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public OperatingSystemDetails version(String version) {
        this.version = version;
        return this;
    }

    /**
     * The version of the operating system
     *
     * @return version
     **/
    @ApiModelProperty(required = true, value = "The version of the operating system")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * No check rejects zero or negative counts; the value is kept as given.
     */
    public OperatingSystemDetails availableProcessors(Integer availableProcessors) {
        this.availableProcessors = availableProcessors;
        return this;
    }

    /**
     * The number of available processors
     *
     * @return availableProcessors
     **/
    @ApiModelProperty(required = true, value = "The number of available processors")
    public Integer getAvailableProcessors() {
        return availableProcessors;
    }

    public void setAvailableProcessors(Integer availableProcessors) {
        this.availableProcessors = availableProcessors;
    }

    /**
     * Swap and physical memory sizes are independent fields with no relation enforced between
     * them.
     */
    public OperatingSystemDetails totalSwapSpaceSizeInBytes(Long totalSwapSpaceSizeInBytes) {
        this.totalSwapSpaceSizeInBytes = totalSwapSpaceSizeInBytes;
        return this;
    }

    /**
     * The total swap space size (in Bytes)
     *
     * @return totalSwapSpaceSizeInBytes
     **/
    @ApiModelProperty(required = true, value = "The total swap space size (in Bytes)")
    public Long getTotalSwapSpaceSizeInBytes() {
        return totalSwapSpaceSizeInBytes;
    }

    public void setTotalSwapSpaceSizeInBytes(Long totalSwapSpaceSizeInBytes) {
        this.totalSwapSpaceSizeInBytes = totalSwapSpaceSizeInBytes;
    }

    public OperatingSystemDetails totalPhysicalMemorySizeInBytes(Long totalPhysicalMemorySizeInBytes) {
        this.totalPhysicalMemorySizeInBytes = totalPhysicalMemorySizeInBytes;
        return this;
    }

    /**
     * The total physical memory size (in Bytes)
     *
     * @return totalPhysicalMemorySizeInBytes
     **/
    @ApiModelProperty(required = true, value = "The total physical memory size (in Bytes)")
    public Long getTotalPhysicalMemorySizeInBytes() {
        return totalPhysicalMemorySizeInBytes;
    }

    public void setTotalPhysicalMemorySizeInBytes(Long totalPhysicalMemorySizeInBytes) {
        this.totalPhysicalMemorySizeInBytes = totalPhysicalMemorySizeInBytes;
    }

    public OperatingSystemDetails hostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    /**
     * The (local) host name of the OS
     *
     * @return hostName
     **/
    @ApiModelProperty(required = true, value = "The (local) host name of the OS")
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public OperatingSystemDetails hostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
        return this;
    }

    /**
     * The (local) host address of the OS
     *
     * @return hostAddress
     **/
    @ApiModelProperty(required = true, value = "The (local) host address of the OS")
    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * The four vendor fields are separate strings; setting one never derives or changes another.
     */
    public OperatingSystemDetails vendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    /**
     * The vendor (e.g. Microsoft)
     *
     * @return vendor
     **/
    @ApiModelProperty(required = true, value = "The vendor (e.g. Microsoft)")
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public OperatingSystemDetails vendorCodeName(String vendorCodeName) {
        this.vendorCodeName = vendorCodeName;
        return this;
    }

    /**
     * The vendor code-name (e.g. Whistler)
     *
     * @return vendorCodeName
     **/
    @ApiModelProperty(required = true, value = "The vendor code-name (e.g. Whistler)")
    public String getVendorCodeName() {
        return vendorCodeName;
    }

    public void setVendorCodeName(String vendorCodeName) {
        this.vendorCodeName = vendorCodeName;
    }

    public OperatingSystemDetails vendorName(String vendorName) {
        this.vendorName = vendorName;
        return this;
    }

    /**
     * The vendor name (e.g. Microsoft XP)
     *
     * @return vendorName
     **/
    @ApiModelProperty(required = true, value = "The vendor name (e.g. Microsoft XP)")
    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public OperatingSystemDetails vendorVersion(String vendorVersion) {
        this.vendorVersion = vendorVersion;
        return this;
    }

    /**
     * vendor version (e.g. XP)
     *
     * @return vendorVersion
     **/
    @ApiModelProperty(required = true, value = "vendor version (e.g. XP)")
    public String getVendorVersion() {
        return vendorVersion;
    }

    public void setVendorVersion(String vendorVersion) {
        this.vendorVersion = vendorVersion;
    }


    /**
     * Two instances are equal only when both are exactly this runtime class and all fifteen fields
     * match under Objects.equals, which treats two nulls as equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass instead of instanceof stops a subclass instance from ever equalling a
        // plain OperatingSystemDetails, keeping equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OperatingSystemDetails operatingSystemDetails = (OperatingSystemDetails) o;
        // The && chain returns false at the first differing field without comparing the rest.
        return Objects.equals(this.id, operatingSystemDetails.id) &&
                Objects.equals(this.name, operatingSystemDetails.name) &&
                Objects.equals(this.timeDelta, operatingSystemDetails.timeDelta) &&
                Objects.equals(this.currentTimeInMillis, operatingSystemDetails.currentTimeInMillis) &&
                Objects.equals(this.arch, operatingSystemDetails.arch) &&
                Objects.equals(this.version, operatingSystemDetails.version) &&
                Objects.equals(this.availableProcessors, operatingSystemDetails.availableProcessors) &&
                Objects.equals(this.totalSwapSpaceSizeInBytes, operatingSystemDetails.totalSwapSpaceSizeInBytes) &&
                Objects.equals(this.totalPhysicalMemorySizeInBytes, operatingSystemDetails.totalPhysicalMemorySizeInBytes) &&
                Objects.equals(this.hostName, operatingSystemDetails.hostName) &&
                Objects.equals(this.hostAddress, operatingSystemDetails.hostAddress) &&
                Objects.equals(this.vendor, operatingSystemDetails.vendor) &&
                Objects.equals(this.vendorCodeName, operatingSystemDetails.vendorCodeName) &&
                Objects.equals(this.vendorName, operatingSystemDetails.vendorName) &&
                Objects.equals(this.vendorVersion, operatingSystemDetails.vendorVersion);
    }

    /**
     * Since fields can change after construction, mutating an instance already stored as a HashMap
     * key or HashSet element changes its hash and leaves the entry unreachable.
     */
    @Override
    public int hashCode() {
        // Covers the same fifteen fields as equals, so objects that compare equal always hash
        // equally; a null field adds 0 for its position in Objects.hash.
        return Objects.hash(id, name, timeDelta, currentTimeInMillis, arch, version, availableProcessors, totalSwapSpaceSizeInBytes, totalPhysicalMemorySizeInBytes, hostName, hostAddress, vendor, vendorCodeName, vendorName, vendorVersion);
    }

    @Override
    public String toString() {

        // Builds a multi-line debug listing with one indented "name: value" line per field between
        // braces.
        StringBuilder sb = new StringBuilder();
        sb.append("class OperatingSystemDetails {\n");

        // Values go through toIndentedString so null prints as text and any value spanning lines
        // stays indented under its label.
        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
        sb.append("    timeDelta: ").append(toIndentedString(timeDelta)).append("\n");
        sb.append("    currentTimeInMillis: ").append(toIndentedString(currentTimeInMillis)).append("\n");
        sb.append("    arch: ").append(toIndentedString(arch)).append("\n");
        sb.append("    version: ").append(toIndentedString(version)).append("\n");
        sb.append("    availableProcessors: ").append(toIndentedString(availableProcessors)).append("\n");
        sb.append("    totalSwapSpaceSizeInBytes: ").append(toIndentedString(totalSwapSpaceSizeInBytes)).append("\n");
        sb.append("    totalPhysicalMemorySizeInBytes: ").append(toIndentedString(totalPhysicalMemorySizeInBytes)).append("\n");
        sb.append("    hostName: ").append(toIndentedString(hostName)).append("\n");
        sb.append("    hostAddress: ").append(toIndentedString(hostAddress)).append("\n");
        sb.append("    vendor: ").append(toIndentedString(vendor)).append("\n");
        sb.append("    vendorCodeName: ").append(toIndentedString(vendorCodeName)).append("\n");
        sb.append("    vendorName: ").append(toIndentedString(vendorName)).append("\n");
        sb.append("    vendorVersion: ").append(toIndentedString(vendorVersion)).append("\n");
        // No newline follows the closing brace, so the output ends at the brace.
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // Returning the text "null" avoids calling toString on a null reference.
        if (o == null) {
            return "null";
        }
        // Each embedded newline is followed by four spaces, so a value "a\nb" prints as "a\n
        // b"; the first line needs no indent because the label already precedes it.
        return o.toString().replace("\n", "\n    ");
    }

}
