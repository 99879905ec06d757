/*
 * Part of the stand-in for the data grid platform's SQL query (served by no registry): parses the
 * where clause of an SQLQuery and applies it to the entries of a type.
 *
 * A clause holds comparisons of a property with '?' or a literal (= != <> < <= > >=), [NOT] LIKE,
 * IS [NOT] NULL, NOT, AND and OR with parentheses, and may end with ORDER BY p [ASC|DESC], ...
 * A quoted string compared with a time property is read as a UTC time, and with a number
 * property as a number. "rownum op N", as a term of the top-level AND, keeps the N-th entries
 * after ordering. An empty clause matches every entry. Without ORDER BY, a clause whose first
 * comparison is a range on a property returns its entries lowest value first, as an ordered index
 * on that property would.
 */
package com.torvelio.core.client;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class WhereClause {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)|([A-Za-z_$][\\w$.]*)|(<=|>=|<>|!=|[=<>?(),-]))");

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private int parameterCount;
    private final Condition condition;
    private final List<Rownum> rownums = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    private final List<Boolean> descending = new ArrayList<>();
    private String rangeProperty;

    private WhereClause(String text) {
        Matcher m = TOKEN.matcher(text == null ? "" : text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group().trim());
            end = m.end();
        }
        if (!text(end, text).isBlank()) {
            throw new IllegalArgumentException("Cannot parse query at: " + text(end, text));
        }
        condition = tokens.isEmpty() || isKeyword(0, "ORDER") ? (e, p) -> true : parseOr();
        if (isKeyword(pos, "ORDER") && isKeyword(pos + 1, "BY")) {
            pos += 2;
            do {
                orderBy.add(next());
                descending.add(isKeyword(pos, "DESC"));
                if (isKeyword(pos, "ASC") || isKeyword(pos, "DESC")) {
                    pos++;
                }
            } while (accept(","));
        }
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in query: " + text);
        }
        for (Rownum rownum : rownums) {
            if (!rownum.topLevel) {
                throw new IllegalArgumentException("rownum may only be a term of the top-level AND: " + text);
            }
        }
    }

    private static String text(int end, String text) {
        return text == null ? "" : text.substring(end);
    }

    public static WhereClause parse(String text) {
        return new WhereClause(text);
    }

    /**
     * The entries, as property maps, that the clause selects with the given parameters, in the
     * clause's order.
     */
    public <M extends Map<String, Object>> List<M> apply(Collection<M> entries, Object[] parameters) {
        if (parameterCount > 0 && (parameters == null || parameters.length < parameterCount)) {
            throw new IllegalArgumentException("Query has " + parameterCount + " parameters but "
                    + (parameters == null ? 0 : parameters.length) + " were bound");
        }
        List<M> result = entries.stream().filter(e -> condition.test(e, parameters))
                .collect(Collectors.toList());
        if (!orderBy.isEmpty()) {
            Comparator<Map<String, Object>> order = null;
            for (int i = 0; i < orderBy.size(); i++) {
                Comparator<Map<String, Object>> c = byProperty(orderBy.get(i));
                c = descending.get(i) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        } else if (rangeProperty != null) {
            result.sort(byProperty(rangeProperty));
        }
        List<M> kept = new ArrayList<>(result.size());
        for (int i = 0; i < result.size(); i++) {
            long row = i + 1;
            if (rownums.stream().allMatch(r -> r.holds(row))) {
                kept.add(result.get(i));
            }
        }
        return kept;
    }

    private static Comparator<Map<String, Object>> byProperty(String property) {
        // nulls sort after every value
        return (a, b) -> {
            Object x = a.get(property);
            Object y = b.get(property);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : 1) : -1;
            }
            Integer c = compare(x, y);
            return c == null ? 0 : c;
        };
    }

    private Condition parseOr() {
        int before = rownums.size();
        Condition left = parseAnd();
        while (acceptKeyword("OR")) {
            Condition l = left;
            Condition r = parseAnd();
            left = (e, p) -> l.test(e, p) || r.test(e, p);
            notTopLevel(before);
        }
        return left;
    }

    private void notTopLevel(int from) {
        rownums.subList(from, rownums.size()).forEach(r -> r.topLevel = false);
    }

    private Condition parseAnd() {
        Condition left = parseUnary();
        while (acceptKeyword("AND")) {
            Condition l = left;
            Condition r = parseUnary();
            left = (e, p) -> l.test(e, p) && r.test(e, p);
        }
        return left;
    }

    private Condition parseUnary() {
        if (acceptKeyword("NOT")) {
            int before = rownums.size();
            Condition c = parseUnary();
            notTopLevel(before);
            return (e, p) -> !c.test(e, p);
        }
        if (accept("(")) {
            Condition c = parseOr();
            expect(")");
            return c;
        }
        return parsePredicate();
    }

    private Condition parsePredicate() {
        String property = next();
        if (acceptKeyword("IS")) {
            boolean not = acceptKeyword("NOT");
            expectKeyword("NULL");
            return (e, p) -> (e.get(property) == null) != not;
        }
        boolean not = acceptKeyword("NOT");
        if (acceptKeyword("LIKE")) {
            Operand pattern = parseOperand();
            return (e, p) -> {
                Object value = e.get(property);
                Object like = pattern.value(p);
                return value != null && like != null && toRegex(like.toString()).matcher(value.toString()).matches() != not;
            };
        }
        if (not) {
            throw new IllegalArgumentException("Expected LIKE after NOT at '" + property + "'");
        }
        String op = next();
        BiPredicate<Integer, Boolean> test = comparison(op);
        Operand operand = parseOperand();
        if (property.equalsIgnoreCase("rownum")) {
            Rownum rownum = new Rownum(test, ((Number) operand.value(null)).longValue());
            rownums.add(rownum);
            return (e, p) -> true;
        }
        if (rangeProperty == null && !op.equals("=") && !op.equals("!=") && !op.equals("<>")) {
            rangeProperty = property;
        }
        return (e, p) -> {
            Object value = e.get(property);
            Object other = operand.value(p);
            if (value == null || other == null) {
                return false;
            }
            Integer c = compare(value, other);
            return c == null ? test.test(Objects.equals(value, other) ? 0 : null, false) : test.test(c, true);
        };
    }

    /**
     * The test takes the comparison's result, or null with false where the two cannot be ordered.
     */
    private static BiPredicate<Integer, Boolean> comparison(String op) {
        switch (op) {
            case "=":
                return (c, ordered) -> c != null && c == 0;
            case "!=":
            case "<>":
                return (c, ordered) -> c == null || c != 0;
            case "<":
                return (c, ordered) -> ordered && c < 0;
            case "<=":
                return (c, ordered) -> ordered && c <= 0;
            case ">":
                return (c, ordered) -> ordered && c > 0;
            case ">=":
                return (c, ordered) -> ordered && c >= 0;
            default:
                throw new IllegalArgumentException("Unknown operator '" + op + "'");
        }
    }

    private Operand parseOperand() {
        String token = next();
        if (token.equals("?")) {
            int index = parameterCount++;
            return p -> p[index];
        }
        boolean negative = token.equals("-");
        if (negative) {
            token = next();
        }
        Object literal;
        if (token.startsWith("'")) {
            literal = token.substring(1, token.length() - 1).replace("''", "'");
        } else if (Character.isDigit(token.charAt(0))) {
            BigDecimal number = new BigDecimal(token);
            literal = negative ? number.negate() : number;
        } else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            literal = Boolean.valueOf(token);
        } else if (token.equalsIgnoreCase("null")) {
            literal = null;
        } else {
            throw new IllegalArgumentException("Expected a value but found '" + token + "'");
        }
        return p -> literal;
    }

    private static Pattern toRegex(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * Orders a property's value against a parameter or literal, reading the other side as the
     * value's kind where it is a string; null where the two cannot be ordered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer compare(Object value, Object other) {
        if (value instanceof Number && other instanceof String) {
            other = isNumber((String) other) ? new BigDecimal((String) other) : toInstant(other).toEpochMilli();
        } else if (isTime(value) && other instanceof String) {
            other = toInstant(other);
        } else if (isTime(value) && other instanceof Number) {
            other = Instant.ofEpochMilli(((Number) other).longValue());
        } else if (value instanceof Boolean && other instanceof String) {
            other = Boolean.valueOf((String) other);
        } else if (value instanceof Enum && other instanceof String) {
            value = ((Enum<?>) value).name();
        }
        if (value instanceof Number && other instanceof Number) {
            Number a = (Number) value;
            Number b = (Number) other;
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(a.doubleValue(), b.doubleValue());
            }
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (isTime(value) && isTime(other)) {
            return toInstant(value).compareTo(toInstant(other));
        }
        if (value instanceof Comparable && value.getClass().isInstance(other)) {
            return ((Comparable) value).compareTo(other);
        }
        return null;
    }

    private static boolean isNumber(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isTime(Object o) {
        return o instanceof Date || o instanceof Calendar || o instanceof Temporal;
    }

    private static Instant toInstant(Object o) {
        if (o instanceof Date) {
            return Instant.ofEpochMilli(((Date) o).getTime());
        }
        if (o instanceof Calendar) {
            return Instant.ofEpochMilli(((Calendar) o).getTimeInMillis());
        }
        if (o instanceof Instant) {
            return (Instant) o;
        }
        if (o instanceof LocalDateTime) {
            return ((LocalDateTime) o).toInstant(ZoneOffset.UTC);
        }
        if (o instanceof LocalDate) {
            return ((LocalDate) o).atStartOfDay().toInstant(ZoneOffset.UTC);
        }
        if (o instanceof Temporal) {
            return Instant.from((Temporal) o);
        }
        String s = o.toString().trim();
        if (s.endsWith("Z")) {
            return Instant.parse(s);
        }
        return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC)
                : LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equals(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected '" + token + "'");
        }
    }

    private boolean isKeyword(int index, String keyword) {
        return index < tokens.size() && tokens.get(index).equalsIgnoreCase(keyword);
    }

    private boolean acceptKeyword(String keyword) {
        if (isKeyword(pos, keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectKeyword(String keyword) {
        if (!acceptKeyword(keyword)) {
            throw new IllegalArgumentException("Expected " + keyword);
        }
    }

    private interface Condition {
        boolean test(Map<String, Object> entry, Object[] parameters);
    }

    private interface Operand {
        Object value(Object[] parameters);
    }

    private static class Rownum {
        final BiPredicate<Integer, Boolean> test;
        final long bound;
        boolean topLevel = true;

        Rownum(BiPredicate<Integer, Boolean> test, long bound) {
            this.test = test;
            this.bound = bound;
        }

        boolean holds(long row) {
            return test.test(Long.compare(row, bound), true);
        }
    }
}
