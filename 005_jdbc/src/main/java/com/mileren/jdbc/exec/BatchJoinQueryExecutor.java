/*
 * Builds one SQL string for a two-table join from a join context, runs it through the batch data
 * source's joinQuery and returns the rows as a linq4j Enumerable. getEnumerableObjectsFromQuery
 * calls toSql, which combines the projection, the join condition translated from the context's
 * JoinNode tree and any per-side filters. It records the result on the context and then sends it
 * to the data source. Every clause shortens type names with StringUtils.getSuffix on ".", so the
 * projection, FROM list and conditions name the tables the same way. The raw rows are reshaped by
 * BatchQueryExecutorUtils using the number of projected fields.
 */
package com.mileren.jdbc.exec;

import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.internal.utils.StringUtils;
import com.mileren.jdbc.InsightEdgeQueryableJoinContext;
import com.mileren.jdbc.InsightEdgeTable;
import com.mileren.jdbc.exec.join.condition.JoinConditionTranslator;
import com.mileren.jdbc.exec.join.condition.JoinNode;
import com.mileren.utils.Pair;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchJoinQueryExecutor implements InsightEdgeJoinQueryExecutor {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private final BatchDataSource dataSource;

    public BatchJoinQueryExecutor(BatchDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Enumerable<Object> execute(InsightEdgeQueryableJoinContext context) {
        return getEnumerableObjectsFromQuery(context);
    }

    private Enumerable<Object> getEnumerableObjectsFromQuery(InsightEdgeQueryableJoinContext context) {
        String sql = toSql(context);

        // The SQL is stored on the context before the data source is called, so it is recorded
        // even if joinQuery throws.
        context.setModifiedQuery(sql);
        if (logger.isDebugEnabled()) {
            logger.debug("Query: " + sql);
        }
        Collection<Object[]> collectionResults = dataSource.joinQuery(sql);

        // The count comes from the same field list that getProjection walks; when that list is
        // empty the projection is "*" and the count passed on is 0.
        int queryFieldCount = context.collectQueryFieldNamesAndTables().size();

        Collection results = BatchQueryExecutorUtils.getResultsCollectionForEdgeScenarios(collectionResults, queryFieldCount);

        return Linq4j.asEnumerable(results);
    }

    private String toSql(InsightEdgeQueryableJoinContext context) {
        String projection = getProjection(context);
        String joinCondition = getJoinCondition(context);

        String whereClause;
        // With no filter on either side, the clause becomes " WHERE (J) AND A", where J is the
        // translated join and A is getAddToWhereClause; A is appended in both branches.
        if (context.getLeftWhereClause().isEmpty() && context.getRightWhereClause().isEmpty()) {
            whereClause = " WHERE (" + joinCondition + ") AND " + context.getAddToWhereClause();
        } else {
            whereClause = getWhereClause(context, joinCondition);
        }
        // The FROM list uses these short names so it matches the names used by the projection and
        // the join translator.
        String leftTableName = StringUtils.getSuffix(context.getJoinLeftTypeName(), ".");
        String rightTableName = StringUtils.getSuffix(context.getJoinRightTypeName(), ".");
        return "SELECT " + projection
                + " FROM " + leftTableName + "," + rightTableName
                + whereClause;
    }

    private String getJoinCondition(InsightEdgeQueryableJoinContext context) {
        JoinNode joinNode = context.getJoinCondition();
        // The translator gets the same short names as the FROM list, so the column references it
        // writes match those tables.
        JoinConditionTranslator joinConditionTranslator = new JoinConditionTranslator(StringUtils.getSuffix(context.getJoinLeftTypeName(), "."), StringUtils.getSuffix(context.getJoinRightTypeName(), "."));
        joinNode.accept(joinConditionTranslator);
        return joinConditionTranslator.getTranslatedJoin();
    }

    /**
     * With left items printed as L and right items as R, this produces " WHERE A AND ((L) AND (R)
     * AND (J))"; a missing side drops its part along with the joining " AND ".
     */
    private String getWhereClause(InsightEdgeQueryableJoinContext context, String joinCondition) {
        String whereClause = "";
        if (!context.getLeftWhereClause().isEmpty()) {
            whereClause = "(" + context.getLeftWhereItems().printSimpleRexNode(StringUtils.getSuffix(context.getJoinLeftTypeName(), ".")) + ")";
        }
        if (!context.getRightWhereClause().isEmpty()) {
            if (!whereClause.isEmpty()) {
                whereClause += " AND ";
            }
            whereClause = whereClause.concat("(" + context.getRightWhereItems().printSimpleRexNode(StringUtils.getSuffix(context.getJoinRightTypeName(), ".")) + ")");
        }

        return " WHERE " + context.getAddToWhereClause() + " AND (" + whereClause + " AND (" + joinCondition + "))";
    }

    private String getProjection(InsightEdgeQueryableJoinContext context) {
        List<String> stringList = new LinkedList<>();

        List<Pair<String, List<String>>> queryFieldNames = context.collectQueryFieldNamesAndTables();
        for (Pair<String, List<String>> pair : queryFieldNames) {
            InsightEdgeTable table;
            // The left table is matched by name; any other name is resolved through the left
            // table's schema, which must return an InsightEdgeTable or the cast fails.
            if (context.getLeftTable().getName().equals(pair.getFirst())) {
                table = context.getLeftTable();
            } else {
                table = (InsightEdgeTable) context.getLeftTable().getSchema().getTable(pair.getFirst());
            }

            String autoGeneratedIdColumnName = BatchQueryExecutorUtils.getAutoGeneratedIdColumnName(table.getTypeDescriptor());

            for (String queryFieldName : pair.getSecond()) {
                if (queryFieldName.equals(autoGeneratedIdColumnName)) {
                    stringList.add("'' AS " + queryFieldName);
                } else {
                    // Every other field is qualified with its table's short name, so a column
                    // present in both tables stays unambiguous.
                    String shortTypeName = StringUtils.getSuffix(pair.getFirst(), ".");
                    stringList.add(shortTypeName + "." + queryFieldName);
                }
            }

        }
        // With no fields requested, "*" is projected so the statement is still valid SQL.
        if (stringList.isEmpty()) {
            stringList.add("*");
        }
        return String.join(",", stringList);
    }
}
