/*
 * Static helpers that turn space results into Calcite row arrays and prepare query parameters. Row
 * conversion pulls each requested field, in list order, from a SpaceDocument or an aggregator
 * context and passes it through adjustValueIfNeeded, which shifts values of exactly java.util.Date
 * or java.sql.Date by the calendar's zone offset. Dynamic parameters go the opposite way:
 * date-typed values arrive as day counts, become milliseconds and are shifted back by the offset.
 * Number narrowing and a short random identifier are also provided.
 */
package com.mileren.jdbc;

import com.mileren.document.SpaceDocument;
import com.mileren.jdbc.rel.DynamicParam;
import com.mileren.query.aggregators.SpaceEntriesAggregatorContext;
import com.torvelio.kernel.CommonsLangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.calcite.DataContext;

public class Utils implements Serializable {

    /**
     * The value must be a Number or a ClassCastException follows; narrowing follows Java primitive
     * conversion, e.g. 3.9 to int gives 3 and 300 to byte gives 44 (300 minus 256).
     */
    public static Object castToNumberType(Object value, Class targetType) {
        Number valueNum = (Number) value;
        if (targetType == Integer.class || targetType == int.class)
            return valueNum.intValue();
        if (targetType == Long.class || targetType == long.class)
            return valueNum.longValue();
        if (targetType == Float.class || targetType == float.class)
            return valueNum.floatValue();
        if (targetType == Byte.class || targetType == byte.class)
            return valueNum.byteValue();
        if (targetType == Double.class || targetType == double.class)
            return valueNum.doubleValue();
        if (targetType == Short.class || targetType == short.class)
            return valueNum.shortValue();
        // Reached for any target outside the six numeric kinds, such as BigDecimal; a null value
        // also lands here when no target matches.
        throw new IllegalArgumentException("Unexpected type, value = " + value + ", targetType = " + targetType);
    }

    public static Object[] convertSpaceDocToArray(SpaceDocument document, List<String> useFields, Calendar calendar) {
        // Slot i holds the value for useFields.get(i), so the array lines up with the requested
        // column order.
        Object[] arr = new Object[useFields.size()];
        for (int i = 0; i < useFields.size(); i++) {
            String fieldName = useFields.get(i);
            Object value = document.getProperty(fieldName);
            arr[i] = adjustValueIfNeeded(value, calendar);
        }
        return arr;
    }

    public static Object adjustValueIfNeeded(Object value, Calendar calendar) {
        if (value == null) {
            return null;
        } else if (Date.class.equals(value.getClass())) {
            Date date = (Date) value;
            // A new Date is built, so the caller's object is left unmodified.
            return new Date(toUtc(date.getTime(), calendar));
        } else if (java.sql.Date.class.equals(value.getClass())) {
            java.sql.Date date = (java.sql.Date) value;
            return new java.sql.Date(toUtc(date.getTime(), calendar));
        } else {
            return value;
        }
    }

    private static long toUtc(long time, Calendar calendar) {
        // The offset is taken for that very instant, so daylight saving is respected; e.g. in a
        // zone at UTC+2, 7,200,000 ms is added.
        return time + calendar.getTimeZone().getOffset(time);
    }

    public static Object[] convertEntryToArray(SpaceEntriesAggregatorContext context, List<String> useFields, Calendar calendar) {
        Object[] arr = new Object[useFields.size()];
        for (int i = 0; i < useFields.size(); i++) {
            String fieldName = useFields.get(i);
            // Values come by path from the aggregator context instead of by property name, but get
            // the same date adjustment.
            Object value = context.getPathValue(fieldName);
            arr[i] = adjustValueIfNeeded(value, calendar);
        }
        return arr;
    }

    public static List<Object[]> convertSpaceDocsToArray(List<SpaceDocument> documents, List<String> useFields, Calendar calendar) {
        List<Object[]> list = new ArrayList<>(documents.size());
        for (SpaceDocument document : documents) {
            list.add(convertSpaceDocToArray(document, useFields, calendar));
        }
        return list;
    }

    public static List<Object> getDocumentFields(SpaceDocument doc, List<String> fields) {
        // Unlike the array converters, values here are returned raw with no date adjustment.
        List<Object> result = new ArrayList<>(fields.size());
        for (String field : fields) {
            Object fieldVal = doc.getProperty(field);
            result.add(fieldVal);
        }
        return result;
    }

    public static List<Object> extractDynamicParams(DataContext dataContext, List<DynamicParam> dynamicParamNames, Calendar calendar) {
        List<Object> dynamicParams = new ArrayList<>(dynamicParamNames.size());
        for (DynamicParam dynamicParam : dynamicParamNames) {
            // Each value is looked up by the parameter's name in Calcite's DataContext, and the
            // output list keeps the input order.
            Object paramValue = dataContext.get(dynamicParam.getName());
            dynamicParams.add(adjustDynamicParamValueIfNeeded(paramValue, dynamicParam.getType(), calendar));
        }
        return dynamicParams;
    }

    private static Object adjustDynamicParamValueIfNeeded(Object paramValue, Class paramType, Calendar calendar) {
        // Only the declared parameter type picks the conversion; for the two date types the value
        // must be a Number, otherwise toMillis throws ClassCastException.
        if (java.sql.Date.class.equals(paramType)) {
            return new java.sql.Date(toMillis(paramValue, calendar));
        } else if (Date.class.equals(paramType)) {
            return new Date(toMillis(paramValue, calendar));
        } else {
            return paramValue;
        }
    }

    // value is a number of days since the epoch
    private static long toMillis(Object value, Calendar calendar) {
        long days = ((Number) value).longValue();
        // One day is 86,400,000 ms; because days is a long, the whole product is computed in long
        // arithmetic.
        long millis = days * 24 * 60 * 60 * 1000;
        return fromUtc(millis, calendar);
    }

    private static long fromUtc(long time, Calendar calendar) {
        // Inverse of toUtc: e.g. day 1 in a UTC+2 zone gives 86,400,000 minus 7,200,000, that is
        // 79,200,000 ms; the offset is looked up at the unshifted time.
        return time - calendar.getTimeZone().getOffset(time);
    }

    public static String shortUUID() {
        // Asks the helper for a random string with a count of 8, drawn from the hexadecimal digits
        // given as the character set.
        return CommonsLangUtils.random(8, "0123456789abcdef");
    }

}
