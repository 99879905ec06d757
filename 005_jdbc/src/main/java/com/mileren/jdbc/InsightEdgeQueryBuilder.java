/*
 * Builds a document-returning space SQL query from a type name, a where clause that the `with`
 * methods grow step by step, bind parameters and optional projections. Call order matters.
 * `withWhereClause` overwrites any earlier clause, so it comes first. `withLimitOffset` then ANDs
 * its clause onto the result, and `withOrder` appends ORDER BY to the text as it stands. Only
 * after that does `build` turn the accumulated state into the query.
 */
package com.mileren.jdbc;

import com.mileren.document.SpaceDocument;
import com.mileren.query.QueryResultType;
import com.torvelio.core.client.SQLQuery;
import com.torvelio.kernel.JSpaceUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.calcite.util.Util;

public class InsightEdgeQueryBuilder implements Serializable {
    /**
     * Maps literal always-false filters to their replacement, and `filterWhereClause` applies it
     * to every incoming where clause.
     */
    public static final Map<String, String> filterWorkarounds;

    static {
        filterWorkarounds = initFilterWorkarounds();
    }

    private String spaceTypeName;
    private String whereClause;
    private List<Object> bindParameters;
    private List<String> projectionFields;
    private SQLQuery<SpaceDocument> query;
    //always-false filters in the format '0 = 1' or '1 = 0' are
    //converted to the filter: rownum = 0
    private static Map<String, String> initFilterWorkarounds() {
        Map<String, String> result = new HashMap<>();
        result.put("0 = 1", "rownum = 0");
        result.put("1 = 0", "rownum = 0");
        result.put("0=1", "rownum = 0");
        result.put("1=0", "rownum = 0");
        return result;
    }

    public InsightEdgeQueryBuilder(String spaceTypeName) {
        this.spaceTypeName = spaceTypeName;
    }

    /**
     * Combines the filtered clause with the extra clause. For example, whereClause "a > 1" with
     * addToWhereClause "t < 'X'" gives "t < 'X' AND (a > 1)". An empty extra clause leaves the
     * filtered clause alone.
     */
    public InsightEdgeQueryBuilder withWhereClause(String whereClause, String addToWhereClause) {
        // Replaces whatever clause an earlier call set, after rewriting always-false filters such
        // as "1=0".
        this.whereClause = filterWhereClause(whereClause);
        if (!JSpaceUtilities.isEmpty(addToWhereClause)) {
            if (!JSpaceUtilities.isEmpty(this.whereClause)) {
                this.whereClause = addToWhereClause + " AND (" + this.whereClause + ")";
            } else {
                this.whereClause = addToWhereClause;
            }
        }
        return this;
    }

    /**
     * Appends the clause with AND after parenthesising the existing condition, so "a > 1" with
     * clause L becomes "(a > 1) AND L". An empty clause changes nothing.
     */
    public InsightEdgeQueryBuilder withLimitOffset(String limitOffsetClause) {
        if (!JSpaceUtilities.isEmpty(limitOffsetClause)) {
            if (!JSpaceUtilities.isEmpty(whereClause))
                whereClause = "(" + whereClause + ") AND " + limitOffsetClause;
            else
                whereClause = limitOffsetClause;
        }
        return this;
    }
    /**
     * Joins the order items with ", ". For example, ["a", "b DESC"] appends " ORDER BY a, b DESC"
     * to the end of the current clause text.
     */
    public InsightEdgeQueryBuilder withOrder(List<String> order) {
        if (!order.isEmpty())
            whereClause = whereClause + " ORDER BY " + Util.toString(order, "", ", ", "");
        return this;
    }

    public InsightEdgeQueryBuilder withBindParameters(List<Object> bindParameters) {
        this.bindParameters = bindParameters;
        return this;
    }

    public InsightEdgeQueryBuilder withProjection(List<String> projectionFields) {
        this.projectionFields = projectionFields;
        return this;
    }

    /**
     * Bind parameters are numbered from 1 in list order. A null list sets none, and projections
     * are set only when the list is non-empty. The query is also kept in the `query` field.
     */
    public SQLQuery<SpaceDocument> build() {
        query = new SQLQuery<>(spaceTypeName, whereClause, QueryResultType.DOCUMENT);

        for (int i = 0; bindParameters != null && i < bindParameters.size(); i++) {
            Object param = bindParameters.get(i);
            query.setParameter(i + 1, param);
        }
        if (projectionFields != null && projectionFields.size() > 0) {
            query.setProjections(projectionFields.toArray(new String[projectionFields.size()]));
        }
        return query;
    }

    /**
     * Every key is replaced where it stands alone, not inside a name or number such as "round1=0"
     * or "10 = 1"; a null or empty clause is returned as given.
     */
    public static String filterWhereClause(String whereClause) {
        if (!JSpaceUtilities.isEmpty(whereClause)) {
            for (String key : filterWorkarounds.keySet()) {
                // The lookarounds reject a word character or dot on either side of the key, and
                // `Pattern.quote` makes the key match literally.
                whereClause = whereClause.replaceAll("(?<![\\w.])" + Pattern.quote(key) + "(?![\\w.])", filterWorkarounds.get(key));
            }
        }
        return whereClause;
    }
}
