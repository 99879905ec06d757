/*
 * Writes batches of space documents to Spark storage. feed obtains a lazily created session and
 * derives a schema once, from the target table's describe output resolved against the type's fixed
 * properties. It then turns each document into a row ordered by that schema and saves the
 * DataFrame with the configured format, mode and options. The session wrapper is transient,
 * created on the first feed and closed by close. The final write step is the overridable save
 * hook.
 */
package com.mileren.analytics_xtreme.spark;

import com.mileren.analytics_xtreme.spi.BatchDataTarget;
import com.mileren.document.SpaceDocument;
import com.mileren.internal.io.IOUtils;
import com.mileren.metadata.SpacePropertyDescriptor;
import com.mileren.metadata.SpaceTypeDescriptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.JavaTypeInference;
import org.apache.spark.sql.catalyst.expressions.GenericRow;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.insightedge.spark.SparkSessionProvider;

public class SparkBatchDataTarget extends BatchDataTarget implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, yet non-null after deserialization, because Externalizable uses the public no-arg
     * constructor, which runs the field initializers.
     */
    private final transient Object sparkSessionInitializerLock = new Object();

    private SparkSessionProvider sparkSessionProvider;
    private String format;
    /**
     * If a schema comes from the builder, initSchema never inspects the table. Once derived, this
     * schema is reused for every later feed, whatever table name that feed passes.
     */
    private StructType schema;
    private String mode;
    private Integer numBuckets;
    private String bucketColumn;
    /**
     * Applied to the writer as-is on every save.
     */
    private Map<String, String> options = new HashMap<>();

    private transient volatile SparkSessionProvider.Wrapper sparkSessionWrapper;

    public SparkBatchDataTarget() {
    }

    protected SparkBatchDataTarget(Builder builder) {
        this.sparkSessionProvider = builder.sparkSessionProvider;
        this.format = builder.format;
        this.schema = builder.schema;
        this.mode = builder.mode;
        this.numBuckets = builder.numBuckets;
        this.bucketColumn = builder.bucketColumn;
        // partitionColumns is inherited from BatchDataTarget.
        this.partitionColumns = builder.partitionColumns;
        this.options = builder.options;
    }

    public StructType getSchema() {
        return schema;
    }

    public String getFormat() {
        return format;
    }

    public String getMode() {
        return mode;
    }

    public Integer getNumBuckets() {
        return numBuckets;
    }

    public String getBucketColumn() {
        return bucketColumn;
    }

    @Override
    public String[] getPartitionColumns() {
        return partitionColumns;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public SparkSessionProvider getSparkSessionProvider() {
        return sparkSessionProvider;
    }

    @Override
    public void feed(Collection<SpaceDocument> entries, String tableName, SpaceTypeDescriptor typeDesc) {
        SparkSession sparkSession = getSparkSession();

        // The schema has to exist before the rows are built, because convertSpaceDocumentToRow
        // reads its field names.
        initSchema(sparkSession, typeDesc,tableName);
        if(partitionColumns != null) {
            // Switches on dynamic partitioning in nonstrict mode in this session's SQL conf
            // whenever partition columns are configured.
            sparkSession.sqlContext().setConf("hive.exec.dynamic.partition", "true");
            sparkSession.sqlContext().setConf("hive.exec.dynamic.partition.mode", "nonstrict");
        }

        List<Row> rows = convertEntriesToRows(entries);
        // Row values are matched to schema fields by position, which is why the rows are built in
        // schema field order.
        Dataset<Row> dataFrame = sparkSession.createDataFrame(rows, schema);

        saveDataFrame(dataFrame, tableName);
    }

    private SparkSession getSparkSession(){
        // Double-checked lazy creation, so concurrent first feeds share a single wrapper.
        if(sparkSessionWrapper == null){
            synchronized (sparkSessionInitializerLock){
                if(sparkSessionWrapper == null){
                    sparkSessionWrapper=sparkSessionProvider.getOrCreate();
                }
            }
        }

        return sparkSessionWrapper.get();
    }

    private void saveDataFrame(Dataset<Row> dataFrame, String tableName) {
        DataFrameWriter dataFrameWriter = dataFrame.write();
        if(format != null) {
            dataFrameWriter.format(format);
        }
        if(mode != null) {
            dataFrameWriter.mode(mode);
        }

        // Options are applied after format and mode, on every call.
        dataFrameWriter.options(options);

        save(dataFrameWriter, tableName);
    }

    /**
     * The default ignores tableName, so the destination comes only from the format and options,
     * for example a path option. Overriding this hook changes how the configured writer is finally
     * saved.
     */
    protected void save(DataFrameWriter writer, String tableName){
        writer.save();
    }

    /**
     * Example: schema fields [id, amount] give a row of doc.getProperty("id") followed by
     * doc.getProperty("amount").
     */
    public Row convertSpaceDocumentToRow(SpaceDocument spaceDocument) {
        String[] propertyNames = schema.fieldNames();

        Object[] values = new Object[propertyNames.length];
        Arrays.setAll(values, i -> spaceDocument.getProperty(propertyNames[i]));

        return new GenericRow(values);
    }

    public List<Row> convertEntriesToRows(Collection<SpaceDocument> spaceDocuments){
        return spaceDocuments
                .stream()
                .map(doc -> convertSpaceDocumentToRow(doc))
                .collect(Collectors.toList());
    }


    private synchronized void initSchema(SparkSession sparkSession, SpaceTypeDescriptor typeDescriptor, String tableName) {
        if (schema != null) {
            return;
        }
        List<String> columns = getDBColumns(sparkSession, tableName, typeDescriptor);

        StructField[] fields = new StructField[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            fields[i] = getStructField(typeDescriptor.getFixedProperty(findPropertyName(typeDescriptor, columns.get(i))));
        }

        if (typeDescriptor.isAutoGenerateId()) {
            fields = removeIdPropertyFromFields(fields, typeDescriptor.getIdPropertyName());
        }
        schema = DataTypes.createStructType(fields);
    }

    private List<String> getDBColumns(SparkSession sparkSession, String tableName, SpaceTypeDescriptor typeDesc) {
        // Runs describe on the table, so the table must already be known to this session's
        // catalog. The col_name of each output row is taken as a column name and then passed
        // through generateFieldMappingFromDBSchema.
        Dataset<Row> rows = sparkSession.sqlContext().sql("describe " + tableName);
        // The intersection cast makes the lambda Serializable, because Spark ships it to the
        // executors.
        MapFunction<Row, String> mapFunction = (MapFunction<Row, String> & Serializable) row -> row.<String>getAs("col_name");
        List<String> columns = rows.map(mapFunction, Encoders.STRING()).collectAsList();

        return generateFieldMappingFromDBSchema(columns);
    }

    private StructField[] removeIdPropertyFromFields(StructField[] fields, String idPropertyField) {
        return Arrays.stream(fields).filter(field -> !field.name().equals(idPropertyField)).toArray(StructField[]::new);
    }

    private StructField getStructField(SpacePropertyDescriptor spacePropertyDescriptor) {
        String name = spacePropertyDescriptor.getName();
        // inferDataType returns a Scala tuple; only its DataType part (_1) is used, and every
        // field is then created nullable.
        DataType dataType = (DataType) JavaTypeInference.inferDataType(spacePropertyDescriptor.getType())._1;

        return DataTypes.createStructField(name, dataType, true);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal. numBuckets is written as an object so that a
        // null value survives the round trip.
        IOUtils.writeString(out, format);
        IOUtils.writeObject(out, schema);
        IOUtils.writeString(out, mode);
        IOUtils.writeObject(out, numBuckets);
        IOUtils.writeString(out, bucketColumn);
        IOUtils.writeStringArray(out, partitionColumns);
        IOUtils.writeObject(out, options);
        IOUtils.writeObject(out, sparkSessionProvider);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        format = IOUtils.readString(in);
        schema = IOUtils.readObject(in);
        mode = IOUtils.readString(in);
        numBuckets = IOUtils.readObject(in);
        bucketColumn = IOUtils.readString(in);
        partitionColumns = IOUtils.readStringArray(in);
        options = IOUtils.readObject(in);
        sparkSessionProvider = IOUtils.readObject(in);
    }

    @Override
    public void close() throws IOException {
        // The wrapper exists only if feed ran at least once.
        if(sparkSessionWrapper != null){
            sparkSessionWrapper.close();
        }
    }

    /**
     * Fields left unset stay null, except options, which starts as an empty map.
     */
    public static class Builder {
        private SparkSessionProvider sparkSessionProvider;
        private String format;
        private StructType schema;
        private String mode;
        private Integer numBuckets;
        private String bucketColumn;
        private String[] partitionColumns;
        private Map<String, String> options = new HashMap<>();

        public SparkBatchDataTarget build() {
            return new SparkBatchDataTarget(this);
        }

        public Builder sparkSessionProvider(SparkSessionProvider sparkSessionProvider){
            this.sparkSessionProvider = sparkSessionProvider;
            return this;
        }

        public Builder format(String format){
            this.format = format;
            return this;
        }

        public Builder schema(StructType schema){
            this.schema = schema;
            return this;
        }

        public Builder mode(String mode){
            this.mode = mode;
            return this;
        }

        public Builder numBuckets(Integer numBuckets){
            this.numBuckets = numBuckets;
            return this;
        }

        public Builder bucketColumn(String bucketColumn){
            this.bucketColumn = bucketColumn;
            return this;
        }

        public Builder partitionColumns(String[] partitionColumns){
            this.partitionColumns = partitionColumns;
            return this;
        }

        public Builder options(Map<String, String> options){
            this.options = options;
            return this;
        }
    }
}
