/*
 * Names the types a CSV header may give a column and maps each to a Java class. deduceRowType
 * looks a type up with of, turns it into a nullable planner type with toType, and the row
 * converter parses each cell with convert.
 */
package com.mileren.jdbc.csv;

import java.sql.Timestamp;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.rel.type.RelDataType;

/**
 * The type of a CSV column, as its header names it ("duration:int").
 */
public enum CsvFieldType {
  STRING(String.class, "string"),
  BOOLEAN(Boolean.class, "boolean"),
  INT(Integer.class, "int"),
  LONG(Long.class, "long"),
  DOUBLE(Double.class, "double"),
  TIMESTAMP(Timestamp.class, "timestamp");

  private final Class<?> clazz;
  private final String simpleName;

  CsvFieldType(Class<?> clazz, String simpleName) {
    this.clazz = clazz;
    this.simpleName = simpleName;
  }

  public RelDataType toType(JavaTypeFactory typeFactory) {
    // Nullable because convert turns an empty cell into null.
    return typeFactory.createTypeWithNullability(typeFactory.createJavaType(clazz), true);
  }

  /**
   * Null when the name is no type's.
   */
  public static CsvFieldType of(String typeString) {
    for (CsvFieldType type : values()) {
      // The match ignores case, so "INT" and "int" both give INT.
      if (type.simpleName.equalsIgnoreCase(typeString)) {
        return type;
      }
    }
    return null;
  }

  /**
   * The value of a cell; an empty cell is null.
   */
  public Object convert(String string) {
    // Returning null first keeps an empty numeric cell from reaching a parser that would throw.
    if (string == null || string.isEmpty()) {
      return null;
    }
    switch (this) {
      case BOOLEAN:
        // Any text other than "true", in any case, gives false.
        return Boolean.parseBoolean(string);
      case INT:
        return Integer.parseInt(string);
      case LONG:
        return Long.parseLong(string);
      case DOUBLE:
        return Double.parseDouble(string);
      case TIMESTAMP:
        // Text not in the JDBC timestamp form (yyyy-mm-dd hh:mm:ss with optional fraction) throws
        // IllegalArgumentException.
        return Timestamp.valueOf(string);
      default:
        return string;
    }
  }
}
