/*
 * Resolves reflective Method handles for InsightEdgeQueryable's findFlatOrAggregated and findJoin
 * once, during enum initialization, and exposes each handle through the constant's method field.
 * Types.lookupMethod matches the listed parameter types in order. If a target method's signature
 * changes without updating its list here, the lookup fails.
 */
package com.mileren.jdbc;

import com.mileren.jdbc.exec.join.condition.JoinNode;
import com.mileren.jdbc.rel.SimpleRexNode;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.calcite.DataContext;
import org.apache.calcite.linq4j.tree.Types;

public enum InsightEdgeMethod {
    /**
     * Eleven parameter types, which must stay in the same order as findFlatOrAggregated's declared
     * parameters.
     */
    INSIGHTEDGE_QUERYABLE_FIND(InsightEdgeQueryable.class, "findFlatOrAggregated",
            DataContext.class,
            List.class,
            List.class,
            String.class,
            SimpleRexNode.class,
            String.class,
            List.class,
            List.class,
            List.class,
            List.class,
            List.class
    ),
    /**
     * Fifteen parameter types ending with JoinNode, which must mirror findJoin's parameter list
     * exactly.
     */
    INSIGHTEDGE_QUERYABLE_FIND_JOIN(InsightEdgeQueryable.class, "findJoin", DataContext.class, String.class,
            String.class,
            String.class,
            String.class,
            SimpleRexNode.class,
            String.class,
            SimpleRexNode.class,
            List.class,
            List.class,
            List.class,
            List.class,
            List.class,
            List.class,
            JoinNode.class);

    public final Method method;

    InsightEdgeMethod(Class clazz, String methodName, Class... argumentTypes) {
        // Runs once per constant when the enum class initializes, so a lookup failure surfaces on
        // first use of InsightEdgeMethod.
        this.method = Types.lookupMethod(clazz, methodName, argumentTypes);
    }
}
