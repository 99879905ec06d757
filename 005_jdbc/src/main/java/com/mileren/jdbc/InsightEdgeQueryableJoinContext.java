/*
 * Bundles everything needed to run a two-sided join query against the space: the two type names,
 * each side's where clause as text and as parsed items, dynamic parameters, projections,
 * field-to-class maps, routing fields and the join condition tree. Only the projection lists can
 * be swapped after construction; every other field is fixed once the object is built.
 * collectQueryFieldNamesAndTables pairs each side's type name with the field names the inherited
 * helper derives from that side's fields and projections. clone gives a copy whose lists and maps
 * can be changed without touching the original, while the context, table, driver properties and
 * join condition stay shared.
 */
package com.mileren.jdbc;

import com.mileren.jdbc.exec.join.condition.JoinNode;
import com.mileren.jdbc.rel.DynamicParam;
import com.mileren.jdbc.rel.SimpleRexNode;
import com.mileren.utils.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.DataContext;

public class InsightEdgeQueryableJoinContext extends InsightEdgeQueryableContext {
    private final DataContext dataContext;
    /**
     * Only one table object is held; the right side is known here only by joinRightTypeName.
     */
    private final InsightEdgeTable leftTable;
    private final InsightEdgeDriverProps driverProps;
    private String joinTypeString;
    private String joinLeftTypeName;
    private String joinRightTypeName;
    private String leftRoutingField;
    private String rightRoutingField;

    private String leftWhereClause;
    /**
     * Parsed form of leftWhereClause, kept next to the text; clone copies it through its own clone
     * so edits on a copy do not reach this one.
     */
    private SimpleRexNode leftWhereItems;
    private String rightWhereClause;
    private SimpleRexNode rightWhereItems;

    /**
     * Parameters are kept per side, so each side's where clause can be bound with its own list.
     */
    private final List<DynamicParam> leftDynamicParamNames;
    private final List<DynamicParam> rightDynamicParamNames;

    private List<String> leftProjectionFields;
    private List<String> rightProjectionFields;
    /**
     * Maps field name to its Java class for the left side; clone copies it into a LinkedHashMap,
     * so the copy iterates in the same order as the source map.
     */
    private Map<String, Class> leftFields;
    private Map<String, Class> rightFields;
    /**
     * Shared as-is by every clone, so it must not be changed through one copy.
     */
    private final JoinNode joinCondition;

    /**
     * Stores every argument by reference with no copying, so changes the caller makes to the
     * passed lists or maps show through this object; the inherited extra where clause is left as
     * the superclass sets it.
     */
    public InsightEdgeQueryableJoinContext(DataContext dataContext, InsightEdgeTable leftTable, InsightEdgeDriverProps driverProps,
                                           String joinTypeString,
                                           String joinLeftTypeName, String joinRightTypeName,
                                           String leftRoutingField, String rightRoutingField,
                                           String leftWhereClause, SimpleRexNode leftWhereItems,
                                           String rightWhereClause, SimpleRexNode rightWhereItems,
                                           List<DynamicParam> leftDynamicParamNames, List<DynamicParam> rightDynamicParamNames,
                                           List<String> leftProjectionFields, List<String> rightProjectionFields,
                                           Map<String, Class> leftFields, Map<String, Class> rightFields,
                                           JoinNode joinCondition) {
        this.dataContext = dataContext;
        this.leftTable = leftTable;
        this.driverProps = driverProps;
        this.joinTypeString = joinTypeString;
        this.joinLeftTypeName = joinLeftTypeName;
        this.joinRightTypeName = joinRightTypeName;
        this.leftRoutingField = leftRoutingField;
        this.rightRoutingField = rightRoutingField;
        this.leftWhereClause = leftWhereClause;
        this.leftWhereItems = leftWhereItems;
        this.rightWhereClause = rightWhereClause;
        this.rightWhereItems = rightWhereItems;
        this.leftDynamicParamNames = leftDynamicParamNames;
        this.rightDynamicParamNames = rightDynamicParamNames;
        this.leftProjectionFields = leftProjectionFields;
        this.rightProjectionFields = rightProjectionFields;
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        this.joinCondition = joinCondition;
    }

    /**
     * Same as the constructor above, plus the inherited extra where clause; clone uses this form
     * so that value survives copying.
     */
    public InsightEdgeQueryableJoinContext(DataContext dataContext, InsightEdgeTable leftTable, InsightEdgeDriverProps driverProps,
                                           String joinTypeString,
                                           String joinLeftTypeName, String joinRightTypeName,
                                           String leftRoutingField, String rightRoutingField,
                                           String leftWhereClause, SimpleRexNode leftWhereItems,
                                           String rightWhereClause, SimpleRexNode rightWhereItems,
                                           List<DynamicParam> leftDynamicParamNames, List<DynamicParam> rightDynamicParamNames,
                                           List<String> leftProjectionFields, List<String> rightProjectionFields,
                                           Map<String, Class> leftFields, Map<String, Class> rightFields,
                                           JoinNode joinCondition,
                                           String addToWhereClause) {
        this.dataContext = dataContext;
        this.leftTable = leftTable;
        this.driverProps = driverProps;
        this.joinTypeString = joinTypeString;
        this.joinLeftTypeName = joinLeftTypeName;
        this.joinRightTypeName = joinRightTypeName;
        this.leftRoutingField = leftRoutingField;
        this.rightRoutingField = rightRoutingField;
        this.leftWhereClause = leftWhereClause;
        this.leftWhereItems = leftWhereItems;
        this.rightWhereClause = rightWhereClause;
        this.rightWhereItems = rightWhereItems;
        this.leftDynamicParamNames = leftDynamicParamNames;
        this.rightDynamicParamNames = rightDynamicParamNames;
        this.leftProjectionFields = leftProjectionFields;
        this.rightProjectionFields = rightProjectionFields;
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        this.joinCondition = joinCondition;
        setAddToWhereClause(addToWhereClause);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public InsightEdgeTable getLeftTable() {
        return leftTable;
    }

    public InsightEdgeDriverProps getDriverProps() {
        return driverProps;
    }

    public String getJoinTypeString() {
        return joinTypeString;
    }

    public String getJoinLeftTypeName() {
        return joinLeftTypeName;
    }

    public String getJoinRightTypeName() {
        return joinRightTypeName;
    }

    public String getLeftRoutingField() {
        return leftRoutingField;
    }

    public String getRightRoutingField() {
        return rightRoutingField;
    }

    public String getLeftWhereClause() {
        return leftWhereClause;
    }

    public String getRightWhereClause() {
        return rightWhereClause;
    }

    public SimpleRexNode getLeftWhereItems() {
        return leftWhereItems;
    }

    public SimpleRexNode getRightWhereItems() {
        return rightWhereItems;
    }

    public List<DynamicParam> getLeftDynamicParamNames() {
        return leftDynamicParamNames;
    }

    public List<DynamicParam> getRightDynamicParamNames() {
        return rightDynamicParamNames;
    }

    public List<String> getLeftProjectionFields() {
        return leftProjectionFields;
    }

    public List<String> getRightProjectionFields() {
        return rightProjectionFields;
    }

    /**
     * Replaces the whole list rather than editing it, so any other holder of the old list keeps
     * seeing the old fields.
     */
    public void setLeftProjectionFields(List<String> leftProjectionFields) {
        this.leftProjectionFields = leftProjectionFields;
    }

    public void setRightProjectionFields(List<String> rightProjectionFields) {
        this.rightProjectionFields = rightProjectionFields;
    }

    public Map<String, Class> getLeftFields() {
        return leftFields;
    }

    public Map<String, Class> getRightFields() {
        return rightFields;
    }

    public JoinNode getJoinCondition() {
        return joinCondition;
    }

    /**
     * Always returns exactly two entries, left first and right second; with left type "Order" and
     * right type "Customer" the result is [("Order", left names), ("Customer", right names)], and
     * callers can rely on that order.
     */
    public List<Pair<String, List<String>>> collectQueryFieldNamesAndTables() {
        List<Pair<String, List<String>>> results = new ArrayList<>();
        List<String> leftQueryFieldNames = collectQueryFieldNames(leftFields, leftProjectionFields);
        Pair<String, List<String>> leftPair = new Pair<>(joinLeftTypeName, leftQueryFieldNames);
        results.add(leftPair);
        List<String> rightQueryFieldNames = collectQueryFieldNames(rightFields, rightProjectionFields);
        Pair<String, List<String>> rightPair = new Pair<>(joinRightTypeName, rightQueryFieldNames);
        results.add(rightPair);
        return results;
    }

    /**
     * A join context never carries aggregation data, so this is fixed at false whatever the fields
     * hold.
     */
    @Override
    public boolean hasAggregations() {
        return false;
    }

    @Override
    public boolean hasProjectionFields() {
        // True when at least one side has a projection; a null list and an empty list both count
        // as no projection, so a left side of ["id"] with a null right side still gives true.
        return (leftProjectionFields!=null && !leftProjectionFields.isEmpty()) ||
                (rightProjectionFields!=null && !rightProjectionFields.isEmpty());
    }

    @Override
    public InsightEdgeQueryableJoinContext clone() {
        // Copies the dynamic parameter lists, projection lists and field maps with new ArrayList
        // and new LinkedHashMap, which need them non-null; the where items may be null and stay
        // null in the copy.
        return new InsightEdgeQueryableJoinContext(dataContext, leftTable, driverProps, joinTypeString,
                joinLeftTypeName, joinRightTypeName, leftRoutingField, rightRoutingField, leftWhereClause,
                leftWhereItems != null ? leftWhereItems.clone() : null, rightWhereClause,
                rightWhereItems != null ? rightWhereItems.clone() : null, new ArrayList<>(leftDynamicParamNames),
                new ArrayList<>(rightDynamicParamNames), new ArrayList<>(leftProjectionFields),
                new ArrayList<>(rightProjectionFields), new LinkedHashMap<>(leftFields),
                new LinkedHashMap<>(rightFields), joinCondition, getAddToWhereClause()
                );
    }
}
