/*
 * Exposes a CSV file as a Calcite table that can push equality filters into its scan. getRowType
 * sets up the column type list that scan uses to size its arrays. scan then hands the recognized
 * filter values and a row converter to a CsvEnumerator, which is created anew on each enumeration.
 */
package com.mileren.jdbc.csv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.AbstractEnumerable;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.FilterableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.SqlKind;

public class CsvTable extends AbstractTable implements FilterableTable {
  private final File file;
  private List<CsvFieldType> fieldTypes;

  public CsvTable(File file) {
    this.file = file;
  }

  @Override
  public String toString() {
    return "CsvTable";
  }

  /**
   * Only the first call passes a new fieldTypes list to deduceRowType; later calls pass null, so
   * the stored list is not replaced.
   */
  @Override
  public RelDataType getRowType(RelDataTypeFactory typeFactory) {
    if (fieldTypes == null) {
      fieldTypes = new ArrayList<>();
      return CsvEnumerator.deduceRowType((JavaTypeFactory) typeFactory, file, fieldTypes);
    } else {
      return CsvEnumerator.deduceRowType((JavaTypeFactory) typeFactory, file, null);
    }
  }

  /**
   * fieldTypes is only set in getRowType, so that must run first. Filters that addFilter accepts
   * are removed from the list, which under Calcite's FilterableTable contract marks them as
   * handled here; Calcite applies the rest itself.
   */
  public Enumerable<Object[]> scan(DataContext root, List<RexNode> filters) {
    final String[] filterValues = new String[fieldTypes.size()];
    filters.removeIf(filter -> addFilter(filter, filterValues));
    final int[] fields = CsvEnumerator.identityList(fieldTypes.size());
    final AtomicBoolean cancelFlag = DataContext.Variable.CANCEL_FLAG.get(root);
    return new AbstractEnumerable<Object[]>() {
      public Enumerator<Object[]> enumerator() {
        return new CsvEnumerator<>(file, cancelFlag, filterValues,
            new CsvEnumerator.ArrayRowConverter(fieldTypes, fields));
      }
    };
  }

  /**
   * Accepts only column = literal, with an optional cast around the column: for col2 = 'x' it
   * stores "x" at index 2. A literal on the left, or a second equality on a column already
   * filtered, is rejected and left for Calcite.
   */
  private boolean addFilter(RexNode filter, Object[] filterValues) {
    if (filter.isA(SqlKind.EQUALS)) {
      final RexCall call = (RexCall) filter;
      RexNode left = call.getOperands().get(0);
      if (left.isA(SqlKind.CAST)) {
        left = ((RexCall) left).operands.get(0);
      }
      final RexNode right = call.getOperands().get(1);
      if (left instanceof RexInputRef
          && right instanceof RexLiteral) {
        final int index = ((RexInputRef) left).getIndex();
        if (filterValues[index] == null) {
          filterValues[index] = ((RexLiteral) right).getValue2().toString();
          return true;
        }
      }
    }
    return false;
  }

}
