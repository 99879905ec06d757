/*
 * Reads a CSV file row by row as an enumerator. The static deduceRowType reads only the header to
 * build the row type and fill the column types, and a RowConverter such as ArrayRowConverter later
 * uses those types to turn cells into values. The constructor opens the file and skips the header,
 * and each moveNext reads ahead until a row passes the filter, the cancel flag is set or the file
 * ends. current is only meaningful after moveNext returns true, the file can be read only once,
 * and close releases the reader.
 */
package com.mileren.jdbc.csv;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.Pair;

/**
 * Reads the rows of a CSV file whose header names each column and its type ("name:type", string
 * when no type is given), keeping the rows whose cells equal the filter values that are set.
 */
public class CsvEnumerator<E> implements Enumerator<E> {
  private final CSVReader reader;
  /**
   * Checked before every read, so setting it from another thread ends the enumeration at the next
   * moveNext.
   */
  private final AtomicBoolean cancelFlag;
  /**
   * Indexed by column position; a null entry leaves that column unfiltered.
   */
  private final String[] filterValues;
  private final RowConverter<E> rowConverter;
  /**
   * Null until the first successful moveNext and again after the end is reached.
   */
  private E current;

  public CsvEnumerator(File file, AtomicBoolean cancelFlag, String[] filterValues, RowConverter<E> rowConverter) {
    this.cancelFlag = cancelFlag;
    this.filterValues = filterValues;
    this.rowConverter = rowConverter;
    try {
      this.reader = new CSVReader(new FileReader(file));
      // The header is skipped here, so the first moveNext sees data; the column types come from
      // deduceRowType instead.
      reader.readNext();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The row type the header gives; the column types are added to fieldTypes when it is not null.
   */
  public static RelDataType deduceRowType(JavaTypeFactory typeFactory, File file, List<CsvFieldType> fieldTypes) {
    List<RelDataType> types = new ArrayList<>();
    List<String> names = new ArrayList<>();
    try (CSVReader reader = new CSVReader(new FileReader(file))) {
      String[] header = reader.readNext();
      // A file with no header line gives no columns and so an empty row type.
      for (String column : header == null ? new String[0] : header) {
        int colon = column.indexOf(':');
        // For example "duration:int" has its colon at 8, so "int" gives INT, while "name" with no
        // colon is a STRING column.
        CsvFieldType type = colon < 0 ? CsvFieldType.STRING : CsvFieldType.of(column.substring(colon + 1).trim());
        if (type == null) {
          throw new IllegalArgumentException("Unknown type of column " + column + " in " + file);
        }
        names.add(colon < 0 ? column.trim() : column.substring(0, colon).trim());
        types.add(type.toType(typeFactory));
        if (fieldTypes != null) {
          fieldTypes.add(type);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return typeFactory.createStructType(Pair.zip(names, types));
  }

  /**
   * For example count 3 gives {0, 1, 2}, which selects every column in header order.
   */
  public static int[] identityList(int count) {
    int[] fields = new int[count];
    for (int i = 0; i < count; i++) {
      fields[i] = i;
    }
    return fields;
  }

  @Override
  public E current() {
    return current;
  }

  @Override
  public boolean moveNext() {
    try {
      String[] row;
      while (!cancelFlag.get() && (row = reader.readNext()) != null) {
        if (matches(row)) {
          current = rowConverter.convertRow(row);
          return true;
        }
      }
      // Clearing current keeps a stale row from being returned after the end or a cancel.
      current = null;
      return false;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private boolean matches(String[] row) {
    for (int i = 0; i < filterValues.length; i++) {
      // Comparison is exact and case-sensitive; for example filterValues {null, "x"} keeps only
      // rows whose second cell is "x", and rejects rows that have no second cell.
      if (filterValues[i] != null && (i >= row.length || !filterValues[i].equals(row[i]))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void reset() {
    throw new UnsupportedOperationException("A CSV file is read once");
  }

  @Override
  public void close() {
    try {
      reader.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Turns the cells of a row into a row of the enumerator.
   */
  public abstract static class RowConverter<E> {
    public abstract E convertRow(String[] row);
  }

  /**
   * A row of the chosen fields, each converted to its column's type.
   */
  public static class ArrayRowConverter extends RowConverter<Object[]> {
    private final List<CsvFieldType> fieldTypes;
    private final int[] fields;

    public ArrayRowConverter(List<CsvFieldType> fieldTypes, int[] fields) {
      this.fieldTypes = fieldTypes;
      this.fields = fields;
    }

    @Override
    public Object[] convertRow(String[] row) {
      Object[] values = new Object[fields.length];
      for (int i = 0; i < fields.length; i++) {
        // fields[i] indexes both the row and fieldTypes; for example fields {2, 0} on row
        // {"a","b","c"} gives the converted "c" then "a", and a cell past the row's end becomes
        // null.
        values[i] = fields[i] < row.length ? fieldTypes.get(fields[i]).convert(row[fields[i]]) : null;
      }
      return values;
    }
  }
}
