/*
 * Renders a join condition tree as SQL-like text, with each field prefixed by its table name. A
 * visit fills joinType and translatedJoin for the visited node, and callers read them back through
 * getJoinType and getTranslatedJoin after calling accept. A comparison yields text such as
 * A.x=B.y, with no spaces around the operator. AND and OR join their children's text with the
 * keyword between spaces.
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinConditionTranslator implements JoinNodeVisitor{
    /**
     * Result of the most recent visit; both are null until accept has run on this translator.
     */
    JoinType joinType;
    String translatedJoin;

    String leftTableName;
    String rightTableName;
    /**
     * Each constant carries the operator text that toString returns and that is spliced into the
     * output.
     */
    public enum JoinType{
        EQ("="),
        OR("OR"),
        AND("AND"),
        GT(">"),
        GTEQ(">="),
        LT("<"),
        LTEQ("<=");

        String translate;
        JoinType (String translate) {
            this.translate = translate;
        }
        public String toString() {
            return translate;
        }
    }

    public JoinConditionTranslator(String leftTableName, String rightTableName) {
        this.leftTableName = leftTableName;
        this.rightTableName = rightTableName;
    }

    @Override
    public void visit(JoinEqNode eq) {
        joinType = JoinType.EQ;
        // Left fields always take leftTableName and right fields take rightTableName, whatever the
        // operator.
        translatedJoin  = leftTableName + "." + eq.leftField()
                        + joinType.toString()
                        + rightTableName + "." + eq.rightField();
    }

    @Override
    public void visit(JoinOrNode or) {
        joinType = JoinType.OR;
        getBinaryJoinNodeTranslation(or.left(), or.right());
    }

    @Override
    public void visit(JoinAndNode and) {
        joinType = JoinType.AND;
        getBinaryJoinNodeTranslation(and.left(), and.right());
    }
    /**
     * Each child gets its own translator, so its joinType does not overwrite this node's. Children
     * are joined without parentheses. Example: OR(a=b, c<d) over tables T1 and T2 gives "T1.a=T2.b
     * OR T1.c<T2.d".
     */
    private void getBinaryJoinNodeTranslation(JoinNode left, JoinNode right){
        JoinConditionTranslator leftVisitor = new JoinConditionTranslator(leftTableName, rightTableName);
        JoinConditionTranslator rightVisitor = new JoinConditionTranslator(leftTableName, rightTableName);

        left.accept(leftVisitor);
        right.accept(rightVisitor);

        String leftTranslation = leftVisitor.getTranslatedJoin();
        String rightTranslation = rightVisitor.getTranslatedJoin();
        translatedJoin = (leftTranslation + " " + joinType.toString() + " " + rightTranslation);
    }

    @Override
    public void visit(JoinGtNode gt) {
        joinType = JoinType.GT;
        translatedJoin  = leftTableName + "." + gt.leftField()
                + joinType.toString()
                + rightTableName + "." + gt.rightField();
    }

    @Override
    public void visit(JoinGtEqNode gtEq) {
        joinType = JoinType.GTEQ;
        translatedJoin  = leftTableName + "." + gtEq.leftField()
                + joinType.toString()
                + rightTableName + "." + gtEq.rightField();
    }

    @Override
    public void visit(JoinLessNode less) {
        joinType = JoinType.LT;
        translatedJoin = leftTableName + "." + less.leftField()
                + joinType.toString()
                + rightTableName + "." + less.rightField();
    }

    @Override
    public void visit(JoinLessEqNode lessEq) {
        joinType = JoinType.LTEQ;
        translatedJoin  = leftTableName + "." + lessEq.leftField()
                + joinType.toString()
                + rightTableName + "." + lessEq.rightField();
    }

    /**
     * Reports the operator of the root node only; the children's types stay in their own
     * translators.
     */
    public JoinType getJoinType(){
        return joinType;
    }
    public String getTranslatedJoin() {
        return translatedJoin;
    }
}
