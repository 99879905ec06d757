/*
 * Holds the placement constraints for a processing unit: whether instances need an isolated
 * container, the zones it may use, preferred zones for primaries, and per-VM and per-machine
 * instance caps, mapped to JSON keys by Gson. The two list fields are set up differently: zones
 * starts as an empty list, while primaryZones starts null and is created on the first
 * addPrimaryZonesItem. Fluent methods return this for chaining, and equals, hashCode and toString
 * cover all five fields.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProcessingUnitSLA {
  @SerializedName("requiresIsolation")
  private Boolean requiresIsolation = null;

  /**
   * Starts as an empty ArrayList so addZonesItem can append without a null check; an unset zones
   * therefore compares and prints as an empty list, not null.
   */
  @SerializedName("zones")
  private List<String> zones = new ArrayList<String>();

  /**
   * Left null until needed, so under equals an SLA with no primary zones differs from one holding
   * an empty list.
   */
  @SerializedName("primaryZones")
  private List<String> primaryZones = null;

  @SerializedName("maxInstancesPerVM")
  private Integer maxInstancesPerVM = null;

  @SerializedName("maxInstancesPerMachine")
  private Integer maxInstancesPerMachine = null;

  public ProcessingUnitSLA requiresIsolation(Boolean requiresIsolation) {
    this.requiresIsolation = requiresIsolation;
    return this;
  }

   /**
   * Indicates instances of this processing unit should be provisioned in an isolated container, i.e. without any other instances at the same container.
   * @return requiresIsolation
  **/
  @ApiModelProperty(required = true, value = "Indicates instances of this processing unit should be provisioned in an isolated container, i.e. without any other instances at the same container.")
  public Boolean isRequiresIsolation() {
    // Boolean, not boolean, so this may return null when isolation was never set; unboxing the
    // result directly into a boolean would then throw.
    return requiresIsolation;
  }

  public void setRequiresIsolation(Boolean requiresIsolation) {
    this.requiresIsolation = requiresIsolation;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes to that list show through here.
   * A null argument replaces the initial empty list.
   */
  public ProcessingUnitSLA zones(List<String> zones) {
    this.zones = zones;
    return this;
  }

  /**
   * Appends to whatever list zones holds, with no null check, so it requires zones to be non-null;
   * after zones(null) or setZones(null) this call throws NullPointerException.
   */
  public ProcessingUnitSLA addZonesItem(String zonesItem) {
    this.zones.add(zonesItem);
    return this;
  }

   /**
   * List of zones this processing unit can be provisioned within
   * @return zones
  **/
  @ApiModelProperty(required = true, value = "List of zones this processing unit can be provisioned within")
  public List<String> getZones() {
    return zones;
  }

  public void setZones(List<String> zones) {
    this.zones = zones;
  }

  public ProcessingUnitSLA primaryZones(List<String> primaryZones) {
    this.primaryZones = primaryZones;
    return this;
  }

  public ProcessingUnitSLA addPrimaryZonesItem(String primaryZonesItem) {
    // Lazily creates the list, so the first call works even when primaryZones was never set or was
    // set to null. For example, calls with a and then b leave the list [a, b].
    if (this.primaryZones == null) {
      this.primaryZones = new ArrayList<String>();
    }
    this.primaryZones.add(primaryZonesItem);
    return this;
  }

   /**
   * List of preferred zones for primary instances (applies only when Deterministic Deployment is configured)
   * @return primaryZones
  **/
  @ApiModelProperty(value = "List of preferred zones for primary instances (applies only when Deterministic Deployment is configured)")
  public List<String> getPrimaryZones() {
    return primaryZones;
  }

  public void setPrimaryZones(List<String> primaryZones) {
    this.primaryZones = primaryZones;
  }

  public ProcessingUnitSLA maxInstancesPerVM(Integer maxInstancesPerVM) {
    this.maxInstancesPerVM = maxInstancesPerVM;
    return this;
  }

   /**
   * Maximum instances that can be deployed per VM
   * @return maxInstancesPerVM
  **/
  @ApiModelProperty(value = "Maximum instances that can be deployed per VM")
  public Integer getMaxInstancesPerVM() {
    return maxInstancesPerVM;
  }

  public void setMaxInstancesPerVM(Integer maxInstancesPerVM) {
    this.maxInstancesPerVM = maxInstancesPerVM;
  }

  public ProcessingUnitSLA maxInstancesPerMachine(Integer maxInstancesPerMachine) {
    this.maxInstancesPerMachine = maxInstancesPerMachine;
    return this;
  }

   /**
   * Maximum instances that can be deployed per machine
   * @return maxInstancesPerMachine
  **/
  @ApiModelProperty(value = "Maximum instances that can be deployed per machine")
  public Integer getMaxInstancesPerMachine() {
    return maxInstancesPerMachine;
  }

  public void setMaxInstancesPerMachine(Integer maxInstancesPerMachine) {
    this.maxInstancesPerMachine = maxInstancesPerMachine;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProcessingUnitSLA processingUnitSLA = (ProcessingUnitSLA) o;
    // Lists compare element by element in order, so zones [a, b] and [b, a] make two SLAs unequal.
    return Objects.equals(this.requiresIsolation, processingUnitSLA.requiresIsolation) &&
        Objects.equals(this.zones, processingUnitSLA.zones) &&
        Objects.equals(this.primaryZones, processingUnitSLA.primaryZones) &&
        Objects.equals(this.maxInstancesPerVM, processingUnitSLA.maxInstancesPerVM) &&
        Objects.equals(this.maxInstancesPerMachine, processingUnitSLA.maxInstancesPerMachine);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields, including the list contents, so appending a zone after storing
    // the SLA in a hash-based collection changes its hash.
    return Objects.hash(requiresIsolation, zones, primaryZones, maxInstancesPerVM, maxInstancesPerMachine);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ProcessingUnitSLA {\n");
    
    sb.append("    requiresIsolation: ").append(toIndentedString(requiresIsolation)).append("\n");
    sb.append("    zones: ").append(toIndentedString(zones)).append("\n");
    sb.append("    primaryZones: ").append(toIndentedString(primaryZones)).append("\n");
    sb.append("    maxInstancesPerVM: ").append(toIndentedString(maxInstancesPerVM)).append("\n");
    sb.append("    maxInstancesPerMachine: ").append(toIndentedString(maxInstancesPerMachine)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
