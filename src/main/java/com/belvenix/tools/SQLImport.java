package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * Makes the tables of SQL data sources from their definitions and loads their test data
 * (DataSource.getTestFileName: a .csv, .xml or .js file in the test_data folder beside the
 * definition). The flags say what processDataSource does.
 */
public class SQLImport extends Base {

    private static Logger log = new Logger(SQLImport.class.getName());

    /** drop the data source's table first */
    public static boolean dropTables = false;
    /** create the data source's table from its fields */
    public static boolean createTables = false;
    /** make the table only, without the test data */
    public static boolean schemaOnly = false;

    // the IDs of the data source definitions (.ds.xml, .ds.js) in the given folders
    public static List getFullDSList(List dirs) {
        List names = new ArrayList();
        for (Iterator i = dirs.iterator(); i.hasNext(); ) {
            File[] files = new File((String)i.next()).listFiles();
            // listFiles gives null for a folder that is missing or can't be read, and such a
            // folder is skipped.
            if (files == null) continue;
            for (int f = 0; f < files.length; f++) {
                String name = files[f].getName();
                // lastIndexOf keeps any dots inside the ID, so "a.b.ds.js" gives "a.b". A bare
                // ".ds.xml" gives index 0, which the next line rejects.
                int suffix = name.endsWith(".ds.xml") || name.endsWith(".ds.js") ? name.lastIndexOf(".ds.") : -1;
                // A definition found as both .ds.xml and .ds.js, or in two folders, is listed
                // once, at its first place.
                if (suffix > 0 && !names.contains(name.substring(0, suffix))) names.add(name.substring(0, suffix));
            }
        }
        return names;
    }

    // false when the data source is neither an SQL nor a Hibernate one
    public static boolean processDataSource(String dsName) throws Exception {
        DataSource ds = DataSourceManager.getDataSource(dsName);
        if (ds == null) throw new Exception("No DataSource '" + dsName + "'");
        try {
            // a Hibernate data source's table is made by recreateHibernateSchema; its test data loads here
            if (!(ds instanceof SQLDataSource) && !"hibernate".equals(ds.getType())) {
                log.warn("DataSource '" + dsName + "' is not an SQL DataSource - not imported");
                return false;
            }
            if (ds instanceof SQLDataSource) {
                SQLDataSource sqlDS = (SQLDataSource)ds;
                String table = sqlDS.getTable().getNameQuotedIfNecessary(sqlDS);
                Connection connection = SQLConnectionManager.getConnection(sqlDS.getDbName());
                try {
                    Statement statement = connection.createStatement();
                    try {
                        if (dropTables) {
                            try {
                                statement.executeUpdate("DROP TABLE " + table);
                            } catch (SQLException e) {
                                // A failed drop is only logged, so dropTables also works when the
                                // table doesn't exist yet.
                                log.info("No table " + table + " to drop: " + e.getMessage());
                            }
                        }
                        // Without dropTables, creating a table that already exists throws, and the
                        // import stops here.
                        if (createTables) statement.executeUpdate(createTableStatement(sqlDS, table));
                    } finally {
                        statement.close();
                    }
                } finally {
                    // The connection goes back to the manager even when the drop or the create
                    // throws.
                    SQLConnectionManager.free(connection);
                }
            }
            if (!schemaOnly) {
                String testFile = ds.getTestFileName();
                if (testFile != null) {
                    // Only a .csv file is read as comma-delimited text; .xml and .js files are
                    // read as a JS literal through testData.
                    long rows = new DataImport(testFile.endsWith(".csv") ? DataImport.DELIMITED : DataImport.JS_LITERAL, ",")
                        .importToDataSource(testData(testFile), dsName);
                    log.info("Imported " + rows + " rows into " + dsName + " from " + testFile);
                }
            }
            return true;
        } finally {
            // The data source is freed on every path, including the non-SQL return and a failed
            // import.
            DataSourceManager.freeDataSource(ds);
        }
    }

    // drops and creates the tables of the Hibernate mappings (the hibernate.config setting)
    public static void recreateHibernateSchema() throws Exception {
        Configuration configuration = new Configuration().configure(new File(config.getPath("hibernate.config")));
        // The first argument keeps the DDL from being printed; the second runs it against the
        // database.
        new SchemaExport(configuration).create(false, true);
        log.info("Recreated the Hibernate schema of " + config.getPath("hibernate.config"));
    }

    // a test data file as a reader of delimited text or of a JS list of records
    private static Reader testData(String testFile) throws Exception {
        if (!testFile.endsWith(".xml")) return new FileReader(testFile);
        Object records = XML.toDSRecords(testFile);
        // When the XML holds a map of record lists rather than a list, only the first value of
        // that map is imported.
        if (!(records instanceof List)) records = ((java.util.Map)records).values().iterator().next();
        return new StringReader(JSTranslater.instance().toJS(records));
    }

    private static String createTableStatement(SQLDataSource ds, String table) throws Exception {
        StringBuffer sql = new StringBuffer("CREATE TABLE ").append(table).append(" (");
        List fieldNames = ds.getFieldNames();
        for (int i = 0; i < fieldNames.size(); i++) {
            DSField field = ds.getField((String)fieldNames.get(i));
            // The column is the field's nativeName when set, else its name, escaped by the driver.
            String column = field.getNativeName() != null ? field.getNativeName() : field.getName();
            if (i > 0) sql.append(", ");
            sql.append(ds.getDriver().escapeColumnName(column)).append(' ').append(columnType(ds, field));
            // primaryKey may be given as a Boolean or as the string "true".
            if (Boolean.TRUE.equals(field.get("primaryKey")) || "true".equals(field.get("primaryKey"))) sql.append(" PRIMARY KEY");
        }
        return sql.append(')').toString();
    }

    private static String columnType(SQLDataSource ds, DSField field) throws Exception {
        String type = ds.getSimpleBaseType(field.getType());
        // Checked before the base types, so a sequence field becomes an identity column and never
        // a plain INTEGER.
        if ("sequence".equals(field.getType())) return "INTEGER GENERATED BY DEFAULT AS IDENTITY";
        if ("integer".equals(type)) return "INTEGER";
        if ("float".equals(type)) return "DOUBLE";
        if ("boolean".equals(type)) return "BOOLEAN";
        // Date and datetime are matched on the declared type, not on the base type.
        if ("date".equals(field.getType())) return "DATE";
        if ("datetime".equals(field.getType())) return "TIMESTAMP";
        Object length = field.get("length");
        // Any other type becomes VARCHAR, with a size of 255 when the field has no length.
        return "VARCHAR(" + (length != null ? length : "255") + ")";
    }
}
