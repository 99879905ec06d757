/*
 * The leaf of an InsightEdge plan. When registered, it adds the InsightEdge planner rules chosen
 * by the table's driver properties. When implemented, it records the table and its
 * InsightEdgeTable on the Implementor and visits no further nodes.
 */
package com.mileren.jdbc.rel;

import com.mileren.jdbc.InsightEdgeTable;
import com.mileren.jdbc.rules.InsightEdgeRules;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;

public class InsightEdgeTableScan extends TableScan implements InsightEdgeRel {
    private final InsightEdgeTable insightEdgeTable;

    public InsightEdgeTableScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table, InsightEdgeTable insightEdgeTable, RelDataType projectRowType) {
        super(cluster, traitSet, table);
        this.insightEdgeTable = insightEdgeTable;
    }

    @Override
    public void register(RelOptPlanner planner) {
        // The driver's flag is passed straight to allRules, which picks the rule list, and every
        // rule returned is added to the planner.
        boolean disableServerSideJoins = insightEdgeTable.getInsightEdgeDriverProps().isDisableServerSideJoins();
        List<RelOptRule> relOptRules = InsightEdgeRules.allRules(disableServerSideJoins);
        for (RelOptRule rule : relOptRules) {
            planner.addRule(rule);
        }
    }

    @Override
    public void implement(Implementor implementor) {
        // A scan has no inputs, so this is where the recursion through implement stops.
        implementor.setInsightEdgeTable(insightEdgeTable);
        implementor.setTable(table);
    }
}
