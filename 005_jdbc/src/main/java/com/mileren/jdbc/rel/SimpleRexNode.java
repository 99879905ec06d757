/*
 * A mutable tree of predicates, where each node holds a SqlKind, a string value and child operand
 * nodes. print turns the tree into predicate text: it recurses through AND, OR and NOT down to
 * comparisons, whose operands supply column and literal text through their values. An optional
 * table name prefixes the left column of each comparison. clone makes a deep copy, while the copy
 * constructor shares the operand list.
 */
package com.mileren.jdbc.rel;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Util;

public class SimpleRexNode {
    SqlKind                  sqlKind;
    String                   value;
    /**
     * This starts as a growable list, but both constructors that take arguments replace it with
     * the given list, which can be null; addOperand needs it to be non-null.
     */
    List<SimpleRexNode> operands = new ArrayList<>(2);

    public SimpleRexNode() { }

    public SimpleRexNode(SqlKind sqlKind, String value, List<SimpleRexNode> operands) {
        this.sqlKind = sqlKind;
        this.value = value;
        this.operands = operands;
    }

    /**
     * Copies the reference to the other node's operand list, so adding an operand to either node
     * changes both; clone gives an independent copy.
     */
    public SimpleRexNode(SimpleRexNode other) {
        this.sqlKind = other.getSqlKind();
        this.value = other.getValue();
        this.operands = other.getOperands();
    }

    public SqlKind getSqlKind() {
        return sqlKind;
    }

    public void setSqlKind(SqlKind sqlKind) {
        this.sqlKind = sqlKind;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<SimpleRexNode> getOperands() {
        return operands;
    }

    public void setOperands(List<SimpleRexNode> operands) {
        this.operands = operands;
    }

    public void addOperand(SimpleRexNode operand) {
        this.operands.add(operand);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer("SimpleRexNode{");
        sb.append("sqlKind=").append(sqlKind);
        sb.append(", value='").append(value).append('\'');
        sb.append(", operands=").append(operands);
        sb.append('}');
        return sb.toString();
    }

    public String printSimpleRexNode(String tableName) {
        // The top level counts as not nested, so an outermost AND or OR is printed without
        // parentheses.
        return print(this, tableName, false);
    }

    public String print(SimpleRexNode simpleRexNode, String tableName, boolean isNested) {
        // Kinds outside this switch throw AssertionError, so every node in the tree must be one of
        // the listed kinds.
        switch (simpleRexNode.getSqlKind()) {

            case AND:
                return printAndOrNode(simpleRexNode, " AND ", tableName, isNested);
            case OR:
                return printAndOrNode(simpleRexNode, " OR ", tableName, isNested);
            case NOT:
                return printNot(simpleRexNode, tableName);
            case EQUALS:
                return printBinary(simpleRexNode, "=", tableName);
            case NOT_EQUALS:
                return printBinary(simpleRexNode, "!=", tableName);
            case LESS_THAN:
                return printBinary(simpleRexNode, "<", tableName);
            case LESS_THAN_OR_EQUAL:
                return printBinary(simpleRexNode, "<=", tableName);
            case GREATER_THAN:
                return printBinary(simpleRexNode, ">", tableName);
            case GREATER_THAN_OR_EQUAL:
                return printBinary(simpleRexNode, ">=", tableName);
            case LIKE:
                return printBinary(simpleRexNode, " LIKE ", tableName);
            case IS_NULL:
                return printUnary(simpleRexNode, " IS NULL ", tableName);
            case IS_NOT_NULL:
                return printUnary(simpleRexNode, " IS NOT NULL ", tableName);

            default:
                throw new AssertionError("cannot translate " + simpleRexNode.getSqlKind());
        }
    }

    private String printAndOrNode(SimpleRexNode simpleRexNode, String separator, String tableName, boolean isNested) {
        // For each predicate, create its string
        List<String> stringPredicates = new ArrayList<>();
        for (SimpleRexNode operand : simpleRexNode.getOperands()) {
            String stringPredicate = print(operand, tableName, true);
            stringPredicates.add(stringPredicate);
        }

        // Nested AND/OR groups are wrapped in parentheses. For example, AND(a=1, OR(b=2, c=3))
        // with table "t" prints as "t.a=1 AND (t.b=2 OR t.c=3)".
        final String start = isNested ? "(" : "";
        final String end = isNested ? ")" : "";

        return Util.toString(stringPredicates, start, separator, end);
    }

    private String printNot(SimpleRexNode simpleRexNode, String tableName) {
        // Only the first operand is used. NOT over LIKE becomes a single " NOT LIKE " comparison;
        // any other operand is printed as nested after " NOT ", so NOT(AND(...)) gives " NOT
        // (...)".
        SimpleRexNode operand = simpleRexNode.getOperands().get(0);
        switch (operand.getSqlKind()) {

            case LIKE:
                return printBinary(operand, " NOT LIKE ", tableName);

            default:
                return " NOT " + print(operand, tableName, true);
        }
    }

    private String printBinary(SimpleRexNode simpleRexNode, String operator, String tableName) {
        String leftStr = simpleRexNode.getOperands().get(0).getValue();
        final String rightStr = simpleRexNode.getOperands().get(1).getValue();
        // Only the left operand gets the table prefix, and the right value is printed as is; for
        // example, a = 5 with table "t" prints "t.a=5". A null or empty table name leaves the
        // column bare.
        if (tableName != null && !tableName.isEmpty()) {
            leftStr = tableName + "." +leftStr;
        }
        return leftStr + operator + rightStr;
    }

    private String printUnary(SimpleRexNode simpleRexNode, String operator, String tableName) {
        String strVal = simpleRexNode.getOperands().get(0).getValue();
        if (tableName != null && !tableName.isEmpty()) {
            strVal = tableName + "." + strVal;
        }

        // For example, IS_NULL on column x with table "t" prints "t.x IS NULL ", including the
        // trailing space.
        return strVal + operator;
    }

    /**
     * Each operand is cloned recursively, so the copy shares no lists with the original; null
     * operands stay null.
     */
    public SimpleRexNode clone() {
        List<SimpleRexNode> clonedOperands = null;
        if (operands != null) {
            clonedOperands = new ArrayList<>(2);
            for (SimpleRexNode operand : operands) {
                clonedOperands.add(operand.clone());
            }
        }
        return new SimpleRexNode(sqlKind, value, clonedOperands);
    }
}
