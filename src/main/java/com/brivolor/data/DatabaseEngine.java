package com.brivolor.data;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyIcon;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.storage.AuditEngine;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * DatabaseEngine is a data source that utilizes database services as it's backend. This class is extended for all DBMS supported.
 *
 */
public class DatabaseEngine extends DistributedEngine {

    // ***
    //  The text for a message dispatched when a database table already exists.
    // ***
    public static final transient String TABLE_EXISTS_MESSAGE = "table already exists";

    // ***
    //  The text for a message dispatched when a database column already exists.
    // ***
    public static final transient String COLUMN_EXISTS_MESSAGE = "column already exists";

    // ***
    //  The text for a message dispatched when a database index already exists.
    // ***
    public static final transient String INDEX_EXISTS_MESSAGE = "index already exists";
    
 // ***
    //  The text for a message dispatched when a database trigger already exists.
    // ***
    public static final transient String TRIGGER_EXISTS_MESSAGE = "trigger already exists";

    // ***
    //  The text for a message dispatched when a database has too many open cursors.
    // ***
    public static final transient String TOO_MANY_OPEN_CURSORS_MESSAGE = "too many open cursors";

    // ***
    // Standard message for an object already existing.
    // ***
    public static final transient String EXISTS_MESSAGE = " already exists";

    // ***
    //  The connection pool of the DatabaseEngine.
    // ***
    protected ConnectionPool connectionPool = null;

    // ***
    //  A hashbuffer to keep track of which threads are currently in batched update mode.
    // ***
    private HashMap<Thread, Object> batchEnabled = new HashMap<Thread, Object>();

    // ***
    // The database Date format use used on the database compared to the default in java.
    // ***
    private String dateFormat = null;

    // ***
    // The database Timestamp format use used on the database compared to the default in java.
    // ***
    private String timestampFormat = null;

    /**
     * Default constructor.
     *
     */
    public DatabaseEngine() {
    }

    /**
     * Standard constructor.
     *
     * @param name The name supplied for the engine.
     *
     * @exception InitializeException Initialize exception is thrown if the DatabaseEngine cannot initialize.
     *
     * @see DatabaseEngineInitializer
     */
    public DatabaseEngine(String name) throws InitializeException {
        super(name);
        try {
            init();
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new InitializeException(t.getMessage(), t);
        }
    }

    /**
     * Standard constructor with an XML initialization string.
     *
     * @param name The name supplied for the engine.
     * @param xmlString the xml string with the initialization parameters.
     *
     * @exception InitializeException Initialize exception is thrown if the DatabaseEngine cannot initialize.
     *
     * @see DatabaseEngineInitializer
     */
    public DatabaseEngine(String name, String xmlString) throws InitializeException {
        super(name, xmlString);
        try {
            init();
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new InitializeException(t.getMessage(), t);
        }
    }

    /**
     * Set the database date format.
     *
     * @param value the new format.
     */
    public void setDateFormat(String value) {
        dateFormat = value;
    }

    /**
     * Set the database timestamp format.
     *
     * @param value the new format.
     */
    public void setTimestampFormat(String value) {
        timestampFormat = value;
    }

    /**
     * Get a list of all database tables names available to the default database.
     *
     * @return a String array of table names.
     *
     * @throws DataResourceException
     */
    public String[] getTableNames() throws DataResourceException {
        try {
            Connection conn = getConnection();
            try {
                DatabaseMetaData dbmd = conn.getMetaData();
                String[] types = {"TABLE"}; // What about other possile types such as TEMPORARY and VIEW???
                ResultSet resultSet = dbmd.getTables(null, null, "%", types);
                ArrayList<String> names = new ArrayList<String>();
                try {
                    while (resultSet.next()) {
                        String tableName = resultSet.getString(3);
                        names.add(tableName);
                    }
                } finally {
                    resultSet.close();
                }
                return names.toArray(new String[0]);
            } finally {
                closeConnection(conn);
            }
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (java.sql.SQLException e) {
            // ***
            //  The table names cannot be read; null is returned.
            // ***
        }
		return null;
    }//getTableNames
    
    /**
     * Get the save type for text in the database
     *
     * @return the binary text save type.
     */
    public String getBinaryTextSaveType() {
        return "SetString";
    }//getBinaryTextSaveType

    /**
     * Determine if text is allow to be in lower case text.
     *
     * @return boolean to determine if text is allowed to be in lower case.
     *         This shoud be over ridden by sub classes if the database
     *         in question does not support lower cased text.
     */
    public boolean isLowerOnTextAllowed() {
        return true;
    }//isLowerOnTextAllowed

    /**
     * Return true if this engine instance is approved by the system administration.
     *
     * @return boolean value indicating whether this engine is licensed by the administrator or not.
     */
    @Override
    public boolean isLicensed() throws InitializeException {
        return true;
    }

    /**
     * Constructor for a distributed engine.
     *
     * @param name The name supplied for the distributed engine.
     * @param dei distributed engine initializer.
     * @exception InitializeException Initialize exception should be thrown when the distributed engine cannot be initialize properly.
     *
     * @see DistributedEngine
     */
    public DatabaseEngine(String name, DistributedEngineInitializer dei) throws InitializeException {
        super(name, dei);
        try {
            init();
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new InitializeException(t.getMessage(), t);
        }
    }

    /**
     * Initialize this DatabaseEngine instance. Subsequent calls to this method are re-initialize operations.
     *
     * @throws InitializeException the InitializeExcepiton describes any errors occurred in initializing the DatabaseEngine.
     */
    protected void init() throws InitializeException {
        try {
            if (getDatabaseName() == null) {
                setDatabaseName(getName());
                saveProperties();
            }
            if (connectionPool == null) {
                connectionPool = new ConnectionPool(
                        getDatabaseDriver(),
                        getDatabaseURL(),
                        getDatabaseUser(),
                        getDatabasePassword(),
                        getMaxConnectionPoolSize(),
                        getInitialConnectionPoolSize(),
                        getMaxWaitTimeForConnectionsInUse());

            }
            // ***
            // If there is an audit engine name then create or retrieve it.
            // ***
            String auditEngineName = getAuditEngineName();
            if (auditEngineName != null && auditEngineName.length() > 0) {
                AuditEngine auditEngine = (AuditEngine) EngineRegistry.getEngine(auditEngineName);
                if (auditEngine == null) {
                    
                    LicenseEngine.addAutoLicense(auditEngineName);
                    auditEngine = new AuditEngine(auditEngineName);
                    auditEngine.setDatabaseEngine(this);
                }
                try {
                    auditEngine.createTables();
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (DataResourceException dre) {
                    throw new InitializeException(dre.getMessage(), dre);
                }
            }
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new InitializeException(t.getMessage(), t);
        }
        
        Connection conn = null;
        String sql = null;
        String indexSql = null;
        String message = null;
        try {
            conn = getConnection();
            closeConnection(conn);
            conn = null;
            sql = "CREATE CACHED TABLE es_deleteTransaction(objectId char(36),tableName varchar(255),createTime timestamp)";
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable e) {
            throw new InitializeException(e.getMessage(), e);
        }
        try {
            execute(sql, false);
            indexSql = "CREATE INDEX deleteTransactionIndex1 on es_deleteTransaction(objectId)";
            execute(indexSql, false);
            indexSql = "CREATE INDEX deleteTransactionIndex2 on es_deleteTransaction(tableName)";
            execute(indexSql, false);
            indexSql = "CREATE INDEX deleteTransactionIndex3 on es_deleteTransaction(createTime)";
            execute(indexSql, false);
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (DataResourceException t) {
            message = t.getMessage();
            if (!isTableExistsMessage(message)) {
                throw new InitializeException(t.getMessage(), t);
            }//if
        }
    }
    
    /**
     * Destroy the database engine instance.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while destroying this database engine.
     */
    @Override
    protected void shutDownCallback() throws DataResourceException {
        /*
         * Close the audit engine if there is one.
         */
        try {
            AuditEngine ae = getAuditEngine();
            if (ae != null) {
                ae.destroy();
            }
        } catch (java.lang.Throwable t) {
            // ***
            //  Errors while closing the audit engine are ignored.
            // ***
        }
        /*
         * Execute a database shutdown procedure if there is one.
         */
        try {
            String shutdownStatement = getDatabaseShutdownStatement();
            if (shutdownStatement != null && shutdownStatement.length() > 0) {
                execute(shutdownStatement, false);
            }
            connectionPool = null;
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            // ***
            //  Errors while shutting down the database are ignored.
            // ***
        }
    }

    /**
     * Get a Connection from the ConnectionPool.
     *
     * @return the sql connection.
     */
    public Connection getConnection() throws DataResourceException {
        if (connectionPool != null) {
            try {
                return connectionPool.getConnection();
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (java.lang.Throwable t) {
                throw new DataResourceException(t.getMessage(), t);
            }
        }
        throw new DataResourceException("There is no connection pool instance.");
    }

    /**
     * Retrieve a local transaction from the dispatch transaction
     *
     * @return the local transaction of the current thread, created if there is not one
     *
     * @throws DataResourceException
     */
    public LocalTransaction getLocalTransaction() throws DataResourceException {
        try {
            LocalTransaction lt = DispatchTransaction.getLocalTransaction();
            if (lt == null) {
                // ***
                // Open a connection
                // ***
                Connection conn = getConnection();

                // ***
                // Create and add a new local transaction
                // ***
                lt = DispatchTransaction.addLocalTransaction(connectionPool, conn, Thread.currentThread(), null);
            }
            return lt;

        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new DataResourceException(t.getMessage(), t);
        }
    }

    /**
     * This is the call back to initialize the DatabaseEngine.
     *
     * @exception InitializeException This exception is thrown when an error occurs in the initialization
     *                                phase.
     */
    @Override
    protected void initializeCallback() throws InitializeException {
        //
        // Let the sub classes do any additional initialization here.
        //
    }

    /**
     * Close a connection.
     *
     * @param conn the sql connection.
     */
    public void closeConnection(Connection conn) {
        connectionPool.close(conn);
    }

    /**
     * Set the name of the actual internal database (schema).
     *
     * @param value new name.
     */
    public void setDatabaseName(String value) {
        ((DatabaseEngineInitializer) getProperties()).setDatabaseName(value);
    }

    /**
     * Get the name of the actual internal database (schema).
     */
    public String getDatabaseName() {
        return ((DatabaseEngineInitializer) getProperties()).getDatabaseName();
    }

    /**
     * Set the name of the AuditEngine if this DBMS should be audited.
     *
     * @param value new audit engine name.
     */
    public void setAuditEngineName(String value) {
        ((DatabaseEngineInitializer) getProperties()).setAuditEngineName(value);
    }

    /**
     * Get the name of the AuditEngine for this DBMS
     */
    public String getAuditEngineName() {
        return ((DatabaseEngineInitializer) getProperties()).getAuditEngineName();
    }

    /**
     * Set the driver used to access the database.
     *
     * @param value new driver.
     */
    public void setDatabaseDriver(String value) {
        ((DatabaseEngineInitializer) getProperties()).setDatabaseDriver(value);
    }

    /**
     * Get the driver used to access the database.
     *
     * @return value the driver.
     */
    public String getDatabaseDriver() {
        return ((DatabaseEngineInitializer) getProperties()).getDatabaseDriver();
    }

    /**
     * Set the url used to access the database.
     *
     * @param value new url.
     */
    public void setDatabaseURL(String value) {
        ((DatabaseEngineInitializer) getProperties()).setDatabaseURL(value);
    }

    /**
     * Get the url used to access the database.
     *
     * @return the url.
     */
    public String getDatabaseURL() {
        return ((DatabaseEngineInitializer) getProperties()).getDatabaseURL();
    }

    /**
     * Set the user used to log into the database.
     *
     * @param value new user.
     */
    public void setDatabaseUser(String value) {
        ((DatabaseEngineInitializer) getProperties()).setDatabaseUser(value);
    }

    /**
     * Get the user used to log into the database.
     *
     * @return user of the database.
     */
    public String getDatabaseUser() {
        return ((DatabaseEngineInitializer) getProperties()).getDatabaseUser();
    }

    /**
     * Set the database password on the connection to be used to access the database.
     *
     * @param value new databasePassword
     */
    public void setDatabasePassword(String value) {
        ((DatabaseEngineInitializer) getProperties()).setDatabasePassword(value);
    }

    /**
     * Get the database password on the connection to be used to access the database.
     *
     * @return the databasePassword
     */
    public String getDatabasePassword() {
        return ((DatabaseEngineInitializer) getProperties()).getDatabasePassword();
    }

    /**
     * Set the shut down statement for the database.
     *
     * @param value new shutdown statement.
     */
    public void setDatabaseShutdownStatement(String value) {
        ((DatabaseEngineInitializer) getProperties()).setDatabaseShutdownStatement(value);
    }

    /**
     * Get the shut down statement for the database.
     *
     * @return shutdown statement.
     */
    public String getDatabaseShutdownStatement() {
        return ((DatabaseEngineInitializer) getProperties()).getDatabaseShutdownStatement();
    }

    /**
     * Set the maximum number of connections on the database pool.
     *
     * @param value new max pool size.
     */
    public void setMaxConnectionPoolSize(int value) {
        ((DatabaseEngineInitializer) getProperties()).setMaxConnectionPoolSize(value);
    }

    /**
     * Get the maximum number of connections is the database pool.
     *
     * @return max pool size.
     */
    public int getMaxConnectionPoolSize() {
        return ((DatabaseEngineInitializer) getProperties()).getMaxConnectionPoolSize();
    }

    /**
     * Set the initial number of connections available to the database at initialization.
     *
     * @param value new initial pool size.
     */
    public void setInitialConnectionPoolSize(int value) {
        ((DatabaseEngineInitializer) getProperties()).setInitialConnectionPoolSize(value);
    }

    /**
     * Get the initial number of connections available to the database at initialization.
     *
     * @return initial pool size.
     */
    public int getInitialConnectionPoolSize() {
        return ((DatabaseEngineInitializer) getProperties()).getInitialConnectionPoolSize();
    }

    /**
     * Set the maximum time to wait for an available connection in milliseconds
     *
     * @param value new maximum wait time.
     */
    public void setMaxWaitTimeForConnectionsInUse(long value) {
        ((DatabaseEngineInitializer) getProperties()).setMaxWaitTimeForConnectionsInUse(value);
    }

    /**
     * Get the maximum time to wait for an available connection in milliseconds
     *
     * @return the max wait time
     */
    public long getMaxWaitTimeForConnectionsInUse() {
        return ((DatabaseEngineInitializer) getProperties()).getMaxWaitTimeForConnectionsInUse();
    }

    /**
     * Main method to access the DatabaseEngine via the command line. The first argument is the engine name, an optional second argument is a sql statement whose results are logged.
     *
     * @param args the args to execute the engine.
     */
    public static void main(String[] args) {
        DatabaseEngine ie = null;
        ValueSet[] vs = null;
        try {
        	
        	LicenseEngine.addAutoLicense(args[0]);
            ie = new DatabaseEngine(args[0]);
            if (args != null && args.length > 1) {

                vs = ie.execute(args[1]);
                if (vs != null) {
                    for (int i = 0; i < vs.length; i++) {
                        Engine.log(vs[i]);
                    }//for i
                }//if vs not null.
            }//if args != null.
        } catch (java.lang.Throwable t) {
            Engine.log(t);
        } finally {
            if (ie != null) {
                try {
                    ie.shutDown();
                } catch (java.lang.Throwable t) {
                    Engine.log(t);
                }
            }//if
        }
    }

    /**
     * Execute the sql and return a value set array. If the boolean is 'TRUE' a sql 'select' is assumed else a sql 'update' or 'insert' is assumed.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param values the values that will be search against on the server.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     *
     * @return the execute returnsResultSet.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, Value[] values, boolean returnsResultSet) throws DataResourceException {
        return execute(sql, values, returnsResultSet, true);
    }

    /**
     * Execute the sql and return a value set array. If the boolean is 'TRUE' a sql 'select' is assumed else a sql 'update' or 'insert' is assumed.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param values the values that will be search against on the server.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     * @param audit boolean to indicate if the sql should be audited if in fact auditing is turned on.
     *
     * @return the execute returnsResultSet.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, Value[] values, boolean returnsResultSet, boolean audit) throws DataResourceException {
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement stat = null;
        boolean closeConnection = true;
        ValueSet[] sets = null;
        AuditEngine ae = null;
        if (audit) {
            ae = getAuditEngine();
        }
        try {
            conn = getConnection();
            stat = conn.prepareStatement(sql);
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof com.brivolor.data.StringValue) {
                        StringValue sv = (StringValue) values[i];
                        stat.setString(i + 1, sv.getValue());
                    } else if (values[i] instanceof com.brivolor.data.IntValue) {
                        IntValue sv = (IntValue) values[i];
                        stat.setInt(i + 1, sv.getValue());
                    } else if (values[i] instanceof com.brivolor.data.ByteArrayValue) {
                        ByteArrayValue sv = (ByteArrayValue) values[i];
                        stat.setBytes(i + 1, sv.getValue());
                    } else if (values[i] instanceof com.brivolor.data.TimestampValue) {
                        TimestampValue sv = (TimestampValue) values[i];
                        stat.setTimestamp(i + 1, sv.getValue());
                    }
                }
            }
            // Retrive the current user info from the thread
            ActiveThread td = EngineRegistry.getActiveThread();
            String userId = null;
            String ipAddress = null;
            if (td != null) {
                userId = td.getLoginId();
                ipAddress = td.getRemoteIPAddress();
            }

            if (!returnsResultSet) {
                stat.execute();
                if (audit && ae != null) {
                    ae.auditSQL(getName(), sql, userId, ipAddress);
                }
                return new ValueSet[0];
            } else {
                rs = stat.executeQuery();
                if (audit && ae != null) {
                    ae.auditSQL(getName(), sql, userId, ipAddress);
                }
                try {

                    ResultSetMetaData md = getMetaData(rs);
                    Value[] vals = null;
                    sets = new ValueSet[1];
                    int vsCount = 0;
                    int count = 0;
                    int ct = 0;
                    String cn = null;
                    try {
                    	
                        int cc = md.getColumnCount();
                        while (rs.next()) {
                            if (vsCount >= sets.length) {
                                sets = (ValueSet[]) ArrayUtility.increaseArraySize(sets, 2);
                            }
                            vals = new Value[cc];
                            sets[vsCount] = new ValueSet();
                            for (int i = 1; i <= cc; i++) {

                                //
                                // Find the type and set the Value object type
                                //
                                ct = md.getColumnType(i);

                                //
                                // Get the column label. Used to specify if it is an 'as' value instead of a
                                // column name.
                                //
                                cn = md.getColumnLabel(i);
                                if (ct == Types.VARCHAR || ct == Types.LONGVARCHAR || ct == Types.CHAR) {
                                    vals[count] = new StringValue(rs.getString(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.INTEGER || ct == Types.NUMERIC) {
                                    vals[count] = new IntValue(rs.getInt(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.BIGINT) {
                                    vals[count] = new LongValue(rs.getLong(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.SMALLINT) {
                                    vals[count] = new ShortValue(rs.getShort(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.FLOAT) {
                                    vals[count] = new FloatValue(rs.getFloat(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.DOUBLE) {
                                    vals[count] = new DoubleValue(rs.getDouble(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.TINYINT) {
                                    vals[count] = new ByteValue(rs.getByte(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.BIT || ct == Types.BOOLEAN) {
                                    vals[count] = new BooleanValue(rs.getBoolean(i));
                                    vals[count].setName(cn);
                                } else if (ct == Types.TIMESTAMP) {
                                    vals[count] = new TimestampValue(rs.getTimestamp(i), timestampFormat);
                                    vals[count].setName(cn);
                                } else if (ct == Types.DATE) {
                                    java.sql.Date dt = rs.getDate(i);
                                    if (dt != null) {
                                        vals[count] = new DateValue(new Timestamp(dt.getTime()), dateFormat);
                                    } else {
                                        vals[count] = new DateValue(null, dateFormat);
                                    }
                                    vals[count].setName(cn);
                                } else if (ct == Types.BINARY || ct == Types.LONGVARBINARY || ct == Types.VARBINARY || ct == Types.BLOB || ct == Types.CLOB || ct == Types.ARRAY) {
                                    vals[count] = new ByteArrayValue(rs.getBytes(i));
                                    vals[count].setName(cn);
                                } else {
                                    vals[count] = new StringValue(rs.getString(i));
                                    vals[count].setName(cn);
                                }
                                count++;
                            } // for i
                            sets[vsCount].setValues(vals);
                            vsCount++;
                            count = 0;
                        }//while rs
                        if (vsCount < sets.length) {
                            sets = (ValueSet[]) ArrayUtility.changeArraySizeTo(sets, vsCount);
                        }
                    } catch (java.lang.ThreadDeath tdd) {
                        throw tdd;
                    } catch (java.lang.Throwable t) {
                        throw new DataResourceException(t.getMessage(), t);
                    }
                } catch (java.lang.ThreadDeath tdd) {
                    throw tdd;
                } catch (DataResourceException se) {
                    String msg = se.getMessage();
                    if (msg != null && msg.equalsIgnoreCase("General errorresult set is closed")) {
                        // ***
                        // Check to see if this transaction is being dispatched locally
                        // ***
                        DispatchTransaction dp = DispatchTransaction.registerTransaction(connectionPool, conn);
                        if (dp != null) {
                            // ***
                            // Leave the connection open!
                            // ***
                            closeConnection = false;
                        }
                        return new ValueSet[0];
                    } else {
                        throw se;
                    }
                }
            }
        } catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new DataResourceException(t.getMessage(), t);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (java.lang.Throwable t) {
                log(t, "warning");
            }
            try {
                if (stat != null) {
                    stat.close();
                }
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (java.lang.Throwable t) {
                log(t, "warning");
            }
            try {
                if (conn != null && closeConnection) {
                    closeConnection(conn);
                }
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (java.lang.Throwable t) {
                log(t, "warning");
            }
        }
        return sets;
    }

    /**
     * Check to see if the message returned happens when a document index is attempted on a column that cannot be indexed.
     *
     * @param msg the message that can be returned by the dbms.
     *
     * @return true if the message is a 'document index not possible' message
     */
    public static boolean isDocumentIndexNotPossibleExistsMessage(String msg) {
        msg = msg.toLowerCase();
        if (msg.indexOf("is of a type that is invalid for use as a key column in an index") < 0
                && msg.indexOf("ora-00997") < 0) {
            return false;
        } else {
            return true;
        }

    }//isDocumentIndexNotPossibleExistsMessage

    /**
     * Check to see if the message returned happens when a table is attempted to be created that already exists.
     *
     * @param msg the message that can be returned by the dbms.
     *
     * @return true if the message is a 'table already exists'
     */
    public static boolean isTableExistsMessage(String msg) {

        if (msg == null) {
            return false;
        }
        msg = msg.toLowerCase();
        if (msg.indexOf(EXISTS_MESSAGE) < 0
                && msg.indexOf(TABLE_EXISTS_MESSAGE) < 0
                && msg.indexOf("there is already an object named") < 0
                && msg.indexOf("ora-00955") < 0) {
            return false;
        } else {
            return true;
        }

    }//isTableExistsMessage

    /**
     * Check to see if the message is related to too many open cursors.
     *
     * @param msg the message that can be returned by the dbms.
     *
     * @return true if the message is a 'too many open cursors'
     */
    public static boolean isTooManyOpenCursorsMessage(String msg) {

        if (msg == null) {
            return false;
        }
        msg = msg.toLowerCase();
        /*
         * Oracle
         */
        if (msg.indexOf("ora-01465") >= 0) {
            return true;
        }
        return false;

    }//isTooManyOpenCursorsMessage

    /**
     * Check to see if the message returned happens when a index is attempted to be created that already exists.
     *
     * @param msg the message that can be returned by the dbms.
     *
     * @return true if the message is a 'index already exists'
     */
    public static boolean isIndexExistsMessage(String msg) {

        if (msg == null) {
            return false;
        }
        msg = msg.toLowerCase();
        if (msg.indexOf(EXISTS_MESSAGE) < 0
                && msg.indexOf("ora-01408") < 0) {
            return false;
        } else {
            return true;
        }

    }//isIndexExistsMessage
    
    // ***
    //  Check to see if trigger already exists
    // ***
    public static boolean isTriggerExistsMessage(String msg) {
        // ***
        //  Initilize
        // ***
        boolean result = false;
        // ***
        //  Check for nulls
        // ***
        if (msg == null) {
            return result;
        }//if
        // ***
        //  Convert to lower case
        // ***
        msg = msg.toLowerCase();
        if (msg.indexOf("trigger already exists") >= 0) {
            result = true;
        }//if
        return result;
    }//isTriggerExistsMessage

    /**
     * Check to see if the message returned happens when a column is attempted to be created that already exists.
     *
     * @param msg the message that can be returned by the dbms.
     *
     * @return true if the message is a 'column already exists'
     */
    public static boolean isColumnExistsMessage(String msg) {

        msg = msg.toLowerCase();
        if (msg.indexOf(EXISTS_MESSAGE) < 0
                && msg.indexOf(COLUMN_EXISTS_MESSAGE) < 0
                && msg.indexOf("column names in each table must be unique.") < 0
                && msg.indexOf("ora-01430") < 0) {
            return false;
        } else {
            return true;
        }

    }//isColumnExistsMessage

    /**
     * Return the DatabaseEngine XML data where:
     * <br><b>AuditSQLData</b><p>
     *       &nbsp;&nbsp;<i>AuditSQLDataType</i>*<br>
     * </b><p>
     * Here the search parameters are:
     * <br><b>AuditSQLSearchParameters</b><p>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditSQL<br>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditSQLDetail<br>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditSQLHasDetail<br>
     * </p><p>
     * Detail Description:<br>
     * <br><b>AuditSQLDetailData</b><p>
     *   &nbsp;&nbsp;<i>AuditSQLDetailDataType</i>*<br>
     * </b><p>
     * <i>AuditSQLDataTypes:</i>
     * <ul>   <li><b>AuditSQLId:</b><br><i>The audit sql id the object represents.</i></li>        <li><b>AuditSQLDatabaseEngine:</b><br><i>The dbms for the audit entry.</i></li>        <li><b>AuditSQLStatement:</b><br><i>The sql statement that was processed.</i></li>        <li><b>AuditSQLUserId:</b><br><i>The userId of the user that performed this operation.</i></li>        <li><b>AuditSQLRemoteIPAddress:</b><br><i>The remote IP address of the user that performed this operation.</i></li>        <li><b>AuditSQLCreateTime:</b><br><i>The date/time that this object was executed.</i></li>  </ul><p>
     * <i>AuditSQLDetailDataTypes:</i>
     * <ul>   <li><b>AuditSQLDetailParameter0:</b><br><i>The audit sql detail parameter0.</i></li>        <li><b>AuditSQLDetailParameter1:</b><br><i>The audit sql detail parameter1.</i></li>        <li><b>AuditSQLDetailParameter2:</b><br><i>The audit sql detail parameter2.</i></li>        <li><b>AuditSQLDetailParameter3:</b><br><i>The audit sql detail parameter3.</i></li>        <li><b>AuditSQLDetailParameter4:</b><br><i>The audit sql detail parameter4.</i></li>        <li><b>AuditSQLDetailParameter5:</b><br><i>The audit sql detail parameter5.</i></li>        <li><b>AuditSQLDetailParameter6:</b><br><i>The audit sql detail parameter6.</i></li>        <li><b>AuditSQLDetailParameter7:</b><br><i>The audit sql detail parameter7.</i></li>        <li><b>AuditSQLDetailParameter8:</b><br><i>The audit sql detail parameter8.</i></li>        <li><b>AuditSQLDetailParameter9:</b><br><i>The audit sql detail parameter9.</i></li>  </ul><p>
     * </p>
     *
     * @param xmlParameters The parameters are formatted as specified above.
     * @return an XML representation of the {@link AuditSQLEntry} data where:
     * @throws DataResourceException 
     */
    public String getAuditSQLDataAsXML(String xmlParameters) throws DataResourceException {
        AuditEngine ae = getAuditEngine();
        if (ae != null) {
            return ae.getAuditSQLDataAsXML(xmlParameters);
        }
        return null;
    }//getAuditSQLDataAsXML

    /**
     * Return the DatabaseEngine XML data where:
     * <br><b>AuditTransactionData</b><p>
     *       &nbsp;&nbsp;<i>AuditTransactionDataType</i>*<br>
     * </b><p>
     * Here the search parameters are:
     * <br><b>AuditTransactionSearchParameters</b><p>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditTransaction<br>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditTransactionDetail<br>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditTransactionHasDetail<br>
     * </p><p>
     * Detail Description:<br>
     * <br><b>AuditTransactionDetailData</b><p>
     *   &nbsp;&nbsp;<i>AuditTransactionDetailDataType</i>*<br>
     * </b><p>
     * <i>AuditTransactionDataTypes:</i>
     * <ul>   <li><b>AuditTransactionId:</b><br><i>The audit transaction id the object represents.</i></li>        <li><b>AuditTransactionDatabaseEngine:</b><br><i>The dbms for the audit entry.</i></li>        <li><b>AuditTransactionTotalSQLStatements:</b><br><i>The total sql statements that were processed.</i></li>        <li><b>AuditTransactionUserId:</b><br><i>The userId of the user that performed this operation.</i></li>        <li><b>AuditTransactionRemoteIPAddress:</b><br><i>The remote IP address of the user that performed this operation.</i></li>        <li><b>AuditTransactionCreateTime:</b><br><i>The date/time that this object was executed.</i></li>  </ul><p>
     * <i>AuditTransactionDetailDataTypes:</i>
     * <ul>   <li><b>AuditTransactionDetailParameter0:</b><br><i>The audit transaction detail parameter0.</i></li>        <li><b>AuditTransactionDetailParameter1:</b><br><i>The audit transaction detail parameter1.</i></li>        <li><b>AuditTransactionDetailParameter2:</b><br><i>The audit transaction detail parameter2.</i></li>        <li><b>AuditTransactionDetailParameter3:</b><br><i>The audit transaction detail parameter3.</i></li>        <li><b>AuditTransactionDetailParameter4:</b><br><i>The audit transaction detail parameter4.</i></li>        <li><b>AuditTransactionDetailParameter5:</b><br><i>The audit transaction detail parameter5.</i></li>        <li><b>AuditTransactionDetailParameter6:</b><br><i>The audit transaction detail parameter6.</i></li>        <li><b>AuditTransactionDetailParameter7:</b><br><i>The audit transaction detail parameter7.</i></li>        <li><b>AuditTransactionDetailParameter8:</b><br><i>The audit transaction detail parameter8.</i></li>        <li><b>AuditTransactionDetailParameter9:</b><br><i>The audit transaction detail parameter9.</i></li>  </ul><p>
     * </p>
     *
     * @param xmlParameters The parameters are formatted as specified above.
     * @return an XML representation of the {@link AuditTransactionEntry} data where:
     * @throws DataResourceException 
     */
    public String getAuditTransactionDataAsXML(String xmlParameters) throws DataResourceException {
        AuditEngine ae = getAuditEngine();
        if (ae != null) {
            return ae.getAuditTransactionDataAsXML(xmlParameters);
        }
        return null;
    }//getAuditTransactionDataAsXML

    /**
     * Return the MethodReport XML data where:
     * <br><b>AuditMethodData</b><p>
     *       &nbsp;&nbsp;<i>AuditMethodDataType</i>*<br>
     * </b><p>
     * Here the search parameters are:
     * <br><b>AuditMethodSearchParameters</b><p>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditMethod<br>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditMethodDetail<br>
     *   &nbsp;&nbsp;<i>SearchGroup:</i>AuditMethodHasDetail<br>
     * </p><p>
     * Detail Description:<br>
     * <br><b>AuditMethodDetailData</b><p>
     *   &nbsp;&nbsp;<i>AuditMethodDetailDataType</i>*<br>
     * </b><p>
     * <i>AuditMethodDataTypes:</i>
     * <ul>   <li><b>AuditMethodId:</b><br><i>The audit method id the object represents.</i></li>        <li><b>AuditMethodEngineName:</b><br><i>The sql for the audit entry.</i></li>        <li><b>AuditMethodEngineClass:</b><br><i>The dbms for the audit entry.</i></li>        <li><b>AuditMethodStatement:</b><br><i>The sql statement that was processed.</i></li>        <li><b>AuditMethodObjectId:</b><br><i>The object id being operated on.</i></li>        <li><b>AuditMethodUserId:</b><br><i>The userId of the user that performed this operation.</i></li>        <li><b>AuditMethodRemoteIPAddress:</b><br><i>The remote IP address of the user that performed this operation.</i></li>        <li><b>AuditMethodCreateTime:</b><br><i>The date/time that this object was executed.</i></li>  </ul><p>
     * <i>AuditMethodDetailDataTypes:</i>
     * <ul>   <li><b>AuditMethodDetailParameter0:</b><br><i>The audit method detail parameter0.</i></li>        <li><b>AuditMethodDetailParameter1:</b><br><i>The audit method detail parameter1.</i></li>        <li><b>AuditMethodDetailParameter2:</b><br><i>The audit method detail parameter2.</i></li>        <li><b>AuditMethodDetailParameter3:</b><br><i>The audit method detail parameter3.</i></li>        <li><b>AuditMethodDetailParameter4:</b><br><i>The audit method detail parameter4.</i></li>        <li><b>AuditMethodDetailParameter5:</b><br><i>The audit method detail parameter5.</i></li>        <li><b>AuditMethodDetailParameter6:</b><br><i>The audit method detail parameter6.</i></li>        <li><b>AuditMethodDetailParameter7:</b><br><i>The audit method detail parameter7.</i></li>        <li><b>AuditMethodDetailParameter8:</b><br><i>The audit method detail parameter8.</i></li>        <li><b>AuditMethodDetailParameter9:</b><br><i>The audit method detail parameter9.</i></li>  </ul><p>
     * </p>
     *
     * @param xmlParameters The parameters are formatted as specified above.
     * @return an XML representation of the {@link AuditMethodEntry} data where:
     * @throws DataResourceException 
     */
    public String getAuditMethodDataAsXML(String xmlParameters) throws DataResourceException {
        AuditEngine ae = getAuditEngine();
        if (ae != null) {
            return ae.getAuditMethodDataAsXML(xmlParameters);
        }
        return null;
    }//getAuditMethodDataAsXML

    /**
     * Return an array of report objects for this engine.
     *
     * @return HierarchyObject array of the reports that can be generated.
     */
    public HierarchyObject[] getReports() {

        ArrayList<HierarchyObject> perms = new ArrayList<HierarchyObject>();

        GUIDId id = GUIDId.ID_REPORT_AUDIT_METHOD;
        perms.add(new HierarchyObject(id, id.getTypeString()));
        id = GUIDId.ID_REPORT_AUDIT_TRANSACTION;
        perms.add(new HierarchyObject(id, id.getTypeString()));
        id = GUIDId.ID_REPORT_AUDIT_SQL;
        perms.add(new HierarchyObject(id, id.getTypeString()));
        id = GUIDId.ID_REPORT_FOLDER;
        perms.add(new HierarchyObject(id, id.getTypeString()));
        id = GUIDId.ID_REPORT_FOLDER_TYPE;
        perms.add(new HierarchyObject(id, id.getTypeString()));
        id = GUIDId.ID_REPORT_FILE;
        perms.add(new HierarchyObject(id, id.getTypeString()));
        HierarchyObject[] hos = perms.toArray(new HierarchyObject[0]);
        for (int i = 0; i < hos.length; i++) {
            hos[i].setIconId(HierarchyIcon.ID_ADMIN_ICON_REPORT);
        }//for
        return hos;
    }//getReports

    /**
     * Return the report id associated with the name supplied.
     *
     * @param reportName the report name to get the id for.
     * @return the GUIDId object id associated with the report name.
     */
    public GUIDId getReportId(String reportName) throws DataResourceException {
        if (reportName == null) {
            throw new DataResourceException("A valid report name must be provided.");
        }
        // ***
        // Return the engine object if the name matches.
        // ***
        if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_METHOD.getTypeString())) {
            return GUIDId.ID_REPORT_AUDIT_METHOD;
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_TRANSACTION.getTypeString())) {
            return GUIDId.ID_REPORT_AUDIT_TRANSACTION;
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_SQL.getTypeString())) {
            return GUIDId.ID_REPORT_AUDIT_SQL;
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER.getTypeString())) {
            return GUIDId.ID_REPORT_FOLDER;
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FILE.getTypeString())) {
            return GUIDId.ID_REPORT_FILE;
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER_TYPE.getTypeString())) {
            return GUIDId.ID_REPORT_FOLDER_TYPE;
        }
        return null;
    }//getReportId

    /**
     * Return the report XML data associated with the report name provided.
     *
     * @param reportName the name of the report.
     * @param xmlParameters the XML search parameters.
     * @return an XML representation of the report.
     */
    public String getReportDataAsXML(String reportName, String xmlParameters) throws DataResourceException {
        if (reportName == null) {
            throw new DataResourceException("A valid report name must be provided.");
        }
        String sql = null;
        // ***
        // Return the engine object if the name matches.
        // ***
        if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_METHOD.getTypeString())) {
            return getAuditMethodDataAsXML(xmlParameters);
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_SQL.getTypeString())) {
            return getAuditSQLDataAsXML(xmlParameters);
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_AUDIT_TRANSACTION.getTypeString())) {
            return getAuditTransactionDataAsXML(xmlParameters);
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER.getTypeString())) {
            sql = "select * from es_folder order by name";
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FOLDER_TYPE.getTypeString())) {
            sql = "select * from es_folderType order by name";
        } else if (reportName.equalsIgnoreCase(GUIDId.ID_REPORT_FILE.getTypeString())) {
            sql = "select * from es_file order by name";
        } else {
            throw new DataResourceException("There is no report for '" + reportName + "'.");
        }
        ValueSet[] vs = execute(sql);
        //
        // Create the results XML data string
        //
        StringBuffer sb = new StringBuffer();
        sb.append("<data>");
        if (vs != null) {
            for (int i = 0; i < vs.length; i++) {
                sb.append("<row>");
                Value[] va = vs[i].getValues();
                if (va != null) {
                    for (int j = 0; j < va.length; j++) {
                        sb.append("<");
                        sb.append(va[j].getName());
                        sb.append(">");
                        String sv = va[j].toString();
                        if (sv != null) {
                            sv = XMLUtility.encodeString(sv);
                        }
                        sb.append(sv);
                        sb.append("</");
                        sb.append(va[j].getName());
                        sb.append(">");
                    }//for j
                }//if va not null
                sb.append("</row>");
            }//for i
        }//if vs
        sb.append("</data>");
        return sb.toString();
    }//getReportDataAsXML

    /**
     * Get the AuditEngine associated with this engine.
     *
     * @return a AuditEngine instance
     */
    public AuditEngine getAuditEngine() {
        String name = getAuditEngineName();
        if (name != null && name.length() > 0) {
            return (AuditEngine) EngineRegistry.getEngine(getAuditEngineName());
        }
        return null;
    }

    /**
     * Execute the sql and return a value set array.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     *
     * @return the execute returnsResultSet.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql) throws DataResourceException {
        return execute(sql, true);
    }

    /**
     * Execute the sql and return a value set array.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     *
     * @return the execute returnsResultSet.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet) throws DataResourceException {
        return execute(sql, returnsResultSet, true);
    }

    /*
     * Check for specific characters that can cause SQL security issues.
     */
    private void sqlInjectionDetection(String sql) throws DataResourceException {
        if (sql != null && sql.contains(";")) {
            boolean insideQuote = false;
            for (int i = 0; i < sql.length(); i++) {
                if (sql.charAt(i) == '\'') {
                    if (insideQuote) {
                        insideQuote = false;
                    } else {
                        insideQuote = true;
                    }
                } else if (sql.charAt(i) == ';' && !insideQuote) {
                    String pre = "A semi-colon (;) cannot be used because of potential SQL security issues.";
                    log(pre, "warning");
                    throw new DataResourceException(pre);
                }
            }
        }
    }

    /**
     * Return the type of Statement to use.
     *
     * @return the type of Statement to use.
     */
    private Statement getStatement(Connection conn) throws SQLException {
        return conn.createStatement();
    }

    /**
     * Return the current date and time 'NOW'.
     */
    public static java.sql.Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }//getCurrentTime

    /**
     * Commit the current set of batch statements.
     *
     * @return an array of integer updates for the batched statements
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public int[] commitBatchStatement() throws DataResourceException {
        try {
            LocalTransaction lt = getLocalTransaction();
            Connection conn = lt.getConnection();
            try {
                Statement stat = lt.getStatement();
                if (stat == null) {
                    throw new DataResourceException("There are no batch statements for the current thread.");
                }//if
                try {
                    return stat.executeBatch();
                } finally {
                    stat.close();
                }//finally
            } finally {
                // ***
                //  Remove the local transaction
                // ***
                DispatchTransaction.removeLocalTransaction(lt.getThreadUsed());
                // ***
                //  Close the connection
                // ***
                connectionPool.close(conn);
            }//finally
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (java.sql.SQLException sql) {
            throw new DataResourceException(sql.getMessage(), sql);
        }
    }//commitBatchStatement

    /**
     * Rollback the current set of batch statements.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public void rollbackBatchStatement() throws DataResourceException {
        try {
            LocalTransaction lt = getLocalTransaction();
            Connection conn = lt.getConnection();
            try {
                Statement stat = lt.getStatement();
                if (stat == null) {
                    throw new DataResourceException("There are no batch statements for the current thread.");
                }//if
                stat.close();
            } finally {
                // ***
                //  Remove the local transaction
                // ***
                DispatchTransaction.removeLocalTransaction(lt.getThreadUsed());
                // ***
                //  Close the connection
                // ***
                connectionPool.close(conn);
            }//finally
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (java.sql.SQLException sql) {
            throw new DataResourceException(sql.getMessage(), sql);
        }
    }//rollbackBatchStatement

    /**
     * Get the database date query string
     *
     * @param value the date string.
     * @return the date query string
     */
    protected String fixDate(String value) {
        return value;
    }//fixDate

    /**
     * Allow the engine to be run in batched statement mode.
     *
     * @param value if true allow for batch statement creation
     */
    public void setBatchEnabled(boolean value) {
        synchronized (batchEnabled) {
            Thread td = Thread.currentThread();
            if (value) {
                batchEnabled.put(td, batchEnabled);
            } else {
                batchEnabled.remove(td);
            }
        }
    }//setBatchEnabled

    /**
     * Is batched statement mode enabled for this thread;
     *
     * @return true if the thread is in batched statement mode.
     */
    public boolean isBatchEnabled() {

        Thread td = Thread.currentThread();
        synchronized (batchEnabled) {
            if (batchEnabled.containsKey(td)) {
                return true;
            }
            return false;
        }
    }//isBatchEnabled

    /**
     * Execute the sql and return a value set array.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     * @param audit boolean to indicate if the sql should be audited if in fact auditing is turned on.
     *
     * @return the execute returnsResultSet.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit) throws DataResourceException {
        return execute(sql, returnsResultSet, audit, true);
    }

    /**
     * Execute the sql and return a value set array.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     * @param audit boolean to indicate if the sql should be audited if in fact auditing is turned on.
     * @param deleteTransaction boolean to avoid auding and recording the delete, to avoid recursive calls.
     *
     * @return the execute returnsResultSet.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit, boolean deleteTransaction) throws DataResourceException {
        boolean batch = false;
        if (!returnsResultSet) {
            batch = isBatchEnabled();
        }//if
        return execute(sql, returnsResultSet, audit, deleteTransaction, batch);
    }//execute

    /**
     * Execute the sql and return a value set array.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     * @param audit boolean to indicate if the sql should be audited if in fact auditing is turned on.
     * @param deleteTransaction boolean to avoid auding and recording the delete, to avoid recursive calls.
     * @param batch boolean  if in batch mode. ONLY valid if returnsResultSet is FALSE.
     *
     * @return the execute returnsResultSet.
     *
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit, boolean deleteTransaction, boolean batch) throws DataResourceException {
        return execute(sql, returnsResultSet, audit, deleteTransaction, batch, false);
    }

    /**
     * This method should NOT be used unless the security context has been set.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     * @param audit boolean to indicate if the sql should be audited if in fact auditing is turned on.
     * @param deleteTransaction boolean to avoid auding and recording the delete, to avoid recursive calls.
     * @param batch boolean  if in batch mode. ONLY valid if returnsResultSet is FALSE.
     * @param skipKeywordCheck true if the keyword check should be skipped.used by a migration.
     * @return the execute returnsResultSet.
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit, boolean deleteTransaction, boolean batch, boolean skipKeywordCheck) throws DataResourceException {
        return execute(sql, returnsResultSet, audit, deleteTransaction, batch, skipKeywordCheck, false);
    }


    /**
     * This method should NOT be used unless the security context has been set.
     *
     * @param sql the sql 'select', 'update', or 'insert' to execute. The keywords 'select', 'update', and 'insert' are case insensitive.
     * @param returnsResultSet boolean indicating if a result set should be returned.Set to 'TRUE' if a select is being run, otherwise false.
     * @param audit boolean to indicate if the sql should be audited if in fact auditing is turned on.
     * @param deleteTransaction boolean to avoid auding and recording the delete, to avoid recursive calls.
     * @param batch boolean  if in batch mode. ONLY valid if returnsResultSet is FALSE.
     * @param skipKeywordCheck true if the keyword check should be skipped.used by a migration.
     * @param skipCheckpointCall true if the checkpoint method call should be skipped.
     * @return the execute returnsResultSet.
     * @throws DataResourceException a DataResourceException is thrown if an error occurs while executing the sql statement.
     */
    public ValueSet[] execute(String sql, boolean returnsResultSet, boolean audit, boolean deleteTransaction, boolean batch, boolean skipKeywordCheck, boolean skipCheckpointCall) throws DataResourceException {
        if (sql == null) {
            throw new NullPointerException("A valid sql statement must be provided.");
        }//if

        //
        // A checkpoint statement on an internal database is followed by a checkpoint call.
        //
        if (sql.toLowerCase().indexOf("checkpoint") == 0 && !skipCheckpointCall && this instanceof InternalDatabaseEngine) {
            execute(sql, returnsResultSet, audit, deleteTransaction, batch, skipKeywordCheck, true);
            InternalDatabaseEngine id = (InternalDatabaseEngine) this;
            id.checkPoint();
            return null;
        }//if

        ResultSet rs = null;
        Connection conn = null;
        Statement stat = null;
        boolean closeConnection = true;
        String sl = null;
        String recordDeleteSql = null;
        String updateAfter = null;
        ActiveThread td = null;
        String userId = null;
        String ipAddress = null;

        ValueSet[] sets = null;

        sqlInjectionDetection(sql);
        try {
            if (!returnsResultSet) {
                sl = sql.toLowerCase();
                if (sql.length() >= "insert into ".length() && sl.substring(0, "insert into ".length()).indexOf("insert into") == 0) {
                    if (getSafeSQLParsedString(sl, "es_audit", 0) < 0) {
                        String ct = getCurrentTime().toString();
                        String currentTime = fixDate(ct);
                        int valuesIndex = getSafeSQLParsedString(sl, ") values (", 0);
                        if (valuesIndex > 0) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(sql.substring(0, valuesIndex));
                            sb.append(",createTime");
                            sb.append(sql.substring(valuesIndex, sql.length() - 1));
                            sb.append(",");
                            if (ct.length() == currentTime.length()) {
                                sb.append("'");
                            }//if
                            sb.append(currentTime);
                            if (ct.length() == currentTime.length()) {
                                sb.append("'");
                            }//if
                            sb.append(")");
                            sql = sb.toString();
                        }//if
                    }//if
                } else if (sql.length() >= "update ".length() + 1 && sl.substring(0, "update ".length() + 1).indexOf("update ") == 0) {
                    if (getSafeSQLParsedString(sl, "es_audit", 0) < 0) {
                        String ct = getCurrentTime().toString();
                        String currentTime = fixDate(ct);
                        int valuesIndex = getSafeSQLParsedString(sl, " set ", 0);
                        if (valuesIndex > 0) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(sql.substring(0, valuesIndex + " set ".length()));
                            sb.append("lastUpdateTime=");
                            if (ct.length() == currentTime.length()) {
                                sb.append("'");
                            }//if
                            sb.append(currentTime);
                            if (ct.length() == currentTime.length()) {
                                sb.append("'");
                            }//if
                            sb.append(",");
                            sb.append(sql.substring(valuesIndex + " set ".length()));
                            sql = sb.toString();
                        }//if
                        sl = sql.toLowerCase();
                        //
                        // Check for an update keywordValue statement. If it is then modify the statement to include referenced object keyword value updates as well.
                        //
                        if (!skipKeywordCheck && sql.length() >= ("update es_keywordvalue ").length() && sl.indexOf("update es_keywordvalue ") == 0) {
                            int end = getSafeSQLParsedString(sl, " where ", "update es_keywordvalue ".length());
                            if (end > 0) {
                                //
                                // This is a keywordValue update on specific objects.
                                //
                                String where = sql.substring(end + " where ".length());
                                String beg = sql.substring(0, end);
                                String sel = "select id,referenceId from es_keywordvalue where " + where;
                                //
                                // This will find single objects or objects with references
                                //
                                ValueSet[] vs = execute(sel, true, false, false, false);
                                String innerb = null;
                                String refinnerb = null;
                                if (vs != null && vs.length > 0) {
                                    StringBuilder inb = new StringBuilder();
                                    StringBuilder ridb = new StringBuilder();
                                    //
                                    // We now have all the id's for the where clause passed in and the appropriate references ids to each such id found in the first query above. This whould list all the appropriate id's along with all their references, if part of the original where clause. Now we need to add any where clause objects that have a reference Ids that are to be updated.
                                    //
                                    HashMap<String, String> refIds = new HashMap<String, String>();
                                    for (int z = 0; z < vs.length; z++) {
                                        if (z > 0) {
                                            inb.append(",");
                                        }//if
                                        inb.append("'");
                                        inb.append(vs[z].getValue("id").toString());
                                        inb.append("'");
                                        StringValue sv = (StringValue) vs[z].getValue("referenceId");
                                        if (sv != null) {
                                            String s = sv.getValue();
                                            if (s != null && s.length() > 4 && !refIds.containsKey(s)) {
                                                if (refIds.size() > 0) {
                                                    ridb.append(",");
                                                }//if
                                                ridb.append("'");
                                                ridb.append(s);
                                                ridb.append("'");
                                                refIds.put(s, s);
                                            }//if
                                        }//if
                                    }//for z
                                    innerb = inb.toString();
                                    refinnerb = ridb.toString();
                                    //
                                    // This will include the id's that have the referenced id's set
                                    //
                                    StringBuilder sb = new StringBuilder();
                                    boolean skip = false;
                                    if(getSafeSQLParsedString(beg, " set ", 0) >= 0){
                                        sb.append(beg);
                                        sb.append(" where id in (");
                                        sb.append(innerb);
                                        sb.append(");");
                                        //
                                        // Check to seee if these are both referencing. If so this will create an error.
                                        //
                                        String updatedbeg = beg;
                                        int start = getSafeSQLParsedString(beg, "referenceid=", 0);
                                        int endbeg = -1;
                                        for(int y=start + "referenceid=".length();y<updatedbeg.length();y++){
                                            char c = updatedbeg.charAt(y);
                                            if(c == ',' || c == ' '){
                                                endbeg = y;
                                                break;
                                            }//if
                                        }//for y
                                        if(start > 0){
                                            skip = true;
                                            if(endbeg > start){
                                                updatedbeg = updatedbeg.substring(0,start).concat("referenceid=referenceid") + updatedbeg.substring(endbeg);
                                            }else{
                                                updatedbeg = updatedbeg.substring(0,start).concat("referenceid=referenceid");
                                            }//if
                                        }//if
                                        start = getSafeSQLParsedString(updatedbeg, "objectid=", 0);
                                        endbeg = -1;
                                        for(int y=start + "objectid=".length();y<updatedbeg.length();y++){
                                            char c = updatedbeg.charAt(y);
                                            if(c == ',' || c == ' '){
                                                endbeg = y;
                                                break;
                                            }//if
                                        }//for y
                                        if(start > 0){
                                            skip = true;
                                            if(endbeg > start){
                                                updatedbeg = updatedbeg.substring(0,start).concat("objectid=objectid") + updatedbeg.substring(endbeg);
                                            }else{
                                                updatedbeg = updatedbeg.substring(0,start).concat("objectid=objectid");
                                            }//if
                                        }//if
                                        if(updatedbeg != null && skip){
                                            //
                                            // Now if this is an id update, the id count will never be exceeded.
                                            //
                                            sb.append(updatedbeg);
                                            sb.append(" where referenceId in (");
                                            sb.append(innerb);
                                            sb.append(")");
                                            //
                                            // Now add where id and references
                                            //
                                            if(refinnerb != null && refinnerb.length() > 0){
                                                sb.append(" or id in (");
                                                sb.append(refinnerb);
                                                sb.append(")");
                                                sb.append(" or referenceId in (");
                                                sb.append(refinnerb);
                                                sb.append(")");
                                            }//if
                                        }//if
                                    }//if
                                    if(!skip){
                                        sb.append(beg);
                                        sb.append(" where id in (");
                                        sb.append(innerb);
                                        sb.append(") or referenceId in (");
                                        sb.append(innerb);
                                        sb.append(")");
                                        //
                                        // Now add where id and references
                                        //
                                        if(refinnerb != null && refinnerb.length() > 0){
                                            sb.append(" or id in (");
                                            sb.append(refinnerb);
                                            sb.append(")");
                                            sb.append(" or referenceId in (");
                                            sb.append(refinnerb);
                                            sb.append(")");
                                        }//if
                                    }//if
                                    sql = sb.toString();
                                    sb = null;
                                    inb = null;
                                }//if
                                beg = null;
                            }//if
                        }//if
                    }//if
                } else if (sql.length() >= "delete from ".length() + 1 && sl.substring(0, "delete from ".length() + 1).indexOf("delete from ") == 0) {
                    if (getSafeSQLParsedString(sl, "es_audit", 0) < 0
                            && getSafeSQLParsedString(sl, "es_deletetransaction", 0) < 0 && deleteTransaction) {
                        int end = getSafeSQLParsedString(sl, " ", "delete from ".length() + 1);
                        String tableName = null;
                        if (end < 0) {
                            tableName = sl.substring("delete from ".length());
                        } else {
                            tableName = sl.substring("delete from ".length(), end);
                        }//if
                        String transformedSql = "SELECT id,'" + tableName + "',? FROM " + sql.substring("delete from ".length());
                        recordDeleteSql = "INSERT INTO es_deleteTransaction " + transformedSql;
                    }//if
                    // ***
                    // Check for an delete keywordValue statement. If it is then modify the statement to include optionally a delete non referenced keywordValue objects, and referenced objects become the reference instead of the current delete.
                    // ***
                    if (!skipKeywordCheck && sql.length() >= ("delete from es_keywordvalue").length() && sl.indexOf("delete from es_keywordvalue ") == 0) {
                        int end = getSafeSQLParsedString(sl, " where ", "delete from es_keywordvalue".length());
                        if (end > 0) {
                            //
                            // This is a keywordValue delete on specific objects.
                            //
                            String where = sql.substring(end + " where ".length());
                            String beg = sql.substring(0, end);
                            String sel = "select id from es_keywordvalue where referenceId is null and " + where;
                            //
                            // This will find single objects or objects with references
                            //
                            ValueSet[] vs = execute(sel, true, false, false, false);
                            String innerb = null;
                            String refinnerb = null;
                            if (vs != null && vs.length > 0) {
                                StringBuilder inb = new StringBuilder();
                                HashMap<String, String> refIds = new HashMap<String, String>();
                                //
                                // All objects selected are non referenced id's, which is essentially a delete all.
                                //
                                for (int z = 0; z < vs.length; z++) {
                                    if (z > 0) {
                                        inb.append(",");
                                    }//if
                                    inb.append("'");
                                    inb.append(vs[z].getValue("id").toString());
                                    inb.append("'");
                                }//for z
                                innerb = inb.toString();
                                refinnerb = null;
                                //
                                // This will include the id's that have the referenced id's set
                                //
                                StringBuilder sb = new StringBuilder();
                                //
                                // The outside query is what is referenced, which becomes the references.
                                //
                                sb.append("select id from es_keywordValue where referenceId is not null and referenceId != 'null' and referenceId in (");
                                sb.append(innerb);
                                sb.append(")");
                                sel = sb.toString();
                                ValueSet[] vs2 = execute(sel, true, false, false, false);
                                if (vs2 != null && vs2.length > 0) {
                                    StringBuilder secondinb = new StringBuilder();
                                    for (int z = 0; z < vs2.length; z++) {
                                        if (z > 0) {
                                            secondinb.append(",");
                                        }//if
                                        secondinb.append("'");
                                        secondinb.append(vs2[z].getValue("id").toString());
                                        secondinb.append("'");
                                    }//for z
                                    String secondinnerb = inb.toString();
                                    //
                                    // Now perform the select total query and then we can exclude the non referenced
                                    //
                                    sel = "select id from es_keywordvalue where referenceId is not null and referenceId != 'null' and " + where;
                                    ValueSet[] vsb = execute(sel, true, false, false, false);
                                    String zinnerb = null;
                                    if (vsb != null && vsb.length > 0) {
                                        StringBuilder zinb = new StringBuilder();
                                        for (int z = 0; z < vsb.length; z++) {
                                            if (z > 0) {
                                                zinb.append(",");
                                            }//if
                                            zinb.append("'");
                                            zinb.append(vsb[z].getValue("id").toString());
                                            zinb.append("'");
                                        }//for z
                                        zinnerb = zinb.toString();
                                    }//if
                                    //
                                    // The outside query is what is referenced, which becomes the references.
                                    //
                                    sb = new StringBuilder();
                                    sb.append("select id,referenceId from es_keywordValue where id not in (");
                                    sb.append(innerb);
                                    if (zinnerb != null) {
                                        sb.append(") and id not in (");
                                        sb.append(zinnerb);
                                    }//if
                                    sb.append(") and referenceId in (");
                                    sb.append(secondinnerb);
                                    sb.append(")");
                                    sel = sb.toString();
                                    //
                                    // Now query the database for any referenced id's that are not part of the non referenced list.
                                    //
                                    ValueSet[] vs3 = execute(sel, true, false, false, false);
                                    if (vs3 != null && vs3.length > 0) {
                                        //
                                        // The first remaining reference of each deleted owner becomes the new owner, and the owner's other references point to it.
                                        //
                                        sb = new StringBuilder();
                                        for (int x = 0; x < vs3.length; x++) {
                                            String repId = vs3[x].getValue("id").toString();
                                            String newId = refIds.get(vs3[x].getValue("referenceId").toString());
                                            if (x > 0) {
                                                sb.append(";");
                                            }//if
                                            if (newId == null) {
                                                refIds.put(vs3[x].getValue("referenceId").toString(), repId);
                                                sb.append("update es_keywordvalue set referenceId=null where id='" + repId + "'");
                                            } else {
                                                sb.append("update es_keywordvalue set referenceId='" + newId + "' where id='" + repId + "'");
                                            }//if
                                        }//for x
                                        updateAfter = sb.toString();
                                        sb = null;
                                    }//if
                                    vs3 = null;
                                    sb = null;
                                    secondinnerb = null;
                                }//if
                                vs2 = null;
                                sel = null;
                                where = null;
                                vs = null;
                                inb = null;
                                innerb = null;
                                refinnerb = null;
                            }//if
                            beg = null;
                        }//if
                    }//if
                }//if
            }//if
            AuditEngine ae = null;
            if (audit) {
                //
                // Get the audit engine associated with this engine.
                //
                ae = getAuditEngine();
            }//if

            // ***
            // Retrive the current user info from the thread
            // ***
            td = EngineRegistry.getActiveThread();
            if (td != null) {
                userId = td.getLoginId();
                ipAddress = td.getRemoteIPAddress();
            }//if
            int maxTries = 10;
            for (int i = 0; i < maxTries; i++) {
                if (batch) {
                    LocalTransaction lt = getLocalTransaction();
                    conn = lt.getConnection();
                    stat = lt.getStatement();
                    if (stat == null) {
                        stat = getStatement(conn);
                        lt.setStatement(stat);
                    }//if
                } else {
                    conn = getConnection();
                    stat = getStatement(conn);
                }//if
                try {
                    if (!returnsResultSet) {
                        if (recordDeleteSql != null) {
                            PreparedStatement stat2 = conn.prepareStatement(recordDeleteSql);
                            stat2.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                            stat2.executeUpdate();
                            stat2.close();
                            stat2 = null;
                        }//if
                        if (!batch) {
                            stat.executeUpdate(sql);
                            //
                            // If there is a record delete and an updateAfter (keyword value update for the delete) was called, then call this update statement
                            //
                            if (updateAfter != null && updateAfter.length() > 0) {
                                Statement stat2 = null;
                                
                                stat2 = getStatement(conn);
                                try {
                                    stat2.executeUpdate(updateAfter);
                                    stat2.close();
                                } catch (java.lang.ThreadDeath tdd) {
                                    throw tdd;
                                } catch (java.lang.Throwable t) {
                                    // ***
                                    // Failures of the follow-up update are ignored.
                                    // ***
                                }//try/catch
                                stat2 = null;
                            }//if
                        } else {
                            stat.addBatch(sql);
                            // ***
                            // If there is a record delete and an updateAfter (keyword value update for the delete) was called, then call this update statement
                            // ***
                            if (updateAfter != null && updateAfter.length() > 0) {
                                stat.addBatch(updateAfter);
                            }//if
                        }//if
                        if (audit && ae != null) {
                            ae.auditSQL(getName(), sql, userId, ipAddress);
                            if (updateAfter != null && updateAfter.length() > 0) {
                                ae.auditSQL(getName(), updateAfter, userId, ipAddress);
                            }//if
                        }//if
                        return new ValueSet[0];
                    } else {
                        if (batch) {
                            throw new DataResourceException("The batch parameter can only be set to true when performing an update, delete, or insert.");
                        }//if
                        rs = stat.executeQuery(sql);
                        if (audit && ae != null) {
                            ae.auditSQL(getName(), sql, userId, ipAddress);
                        }//if
                        break;
                    }//if
                } // try
                catch (java.lang.ThreadDeath tdd) {
                    throw tdd;
                } catch (java.sql.SQLException sqe) {
                    if (!batch) {
                        String msg = sqe.getMessage();
                        if (msg != null && msg.toLowerCase().indexOf("ora-01000") >= 0) {
                            if (i >= maxTries - 1) {
                                throw sqe;
                            }
                            try {
                                stat.close();
                                stat = null;
                            } catch (java.lang.ThreadDeath tdd) {
                                throw tdd;
                            } catch (java.lang.Throwable t) {
                                log(t, "error");
                            }
                            try {
                                conn.close();
                                conn = null;
                            } catch (java.lang.ThreadDeath tdd) {
                                throw tdd;
                            } catch (java.lang.Throwable t) {
                                log(t, "error");
                            }
                        } else {
                            throw sqe;
                        }
                    } else {
                        throw sqe;
                    }
                }
            }//for

            try {

                ResultSetMetaData md = getMetaData(rs);
                Value[] vals = null;
                sets = new ValueSet[1];
                int vsCount = 0;
                int count = 0;
                int ct = 0;
                String cn = null;
                try {

                    int cc = md.getColumnCount();
                    while (rs.next()) {
                        if (vsCount >= sets.length) {
                            sets = (ValueSet[]) ArrayUtility.increaseArraySize(sets, 2);
                        }
                        vals = new Value[cc];
                        sets[vsCount] = new ValueSet();
                        for (int i = 1; i <= cc; i++) {

                            //
                            // Find the type and set the Value object type
                            //
                            ct = md.getColumnType(i);

                            //
                            // Get the column label. Used to specify if it is an 'as' value instead of a column name.
                            //
                            cn = md.getColumnLabel(i);
                            if (ct == Types.VARCHAR
                                    || ct == Types.LONGVARCHAR
                                    || ct == Types.CHAR) {
                                vals[count] = new StringValue(rs.getString(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.INTEGER) {
                                vals[count] = new IntValue(rs.getInt(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.NUMERIC) {
                                vals[count] = new IntValue(rs.getInt(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.BIGINT) {
                                vals[count] = new LongValue(rs.getLong(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.SMALLINT) {
                                vals[count] = new ShortValue(rs.getShort(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.FLOAT) {
                                vals[count] = new FloatValue(rs.getFloat(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.DOUBLE) {
                                vals[count] = new DoubleValue(rs.getDouble(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.TINYINT) {
                                vals[count] = new ByteValue(rs.getByte(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.BIT || ct == Types.BOOLEAN) {
                                vals[count] = new BooleanValue(rs.getBoolean(i));
                                vals[count].setName(cn);
                            } else if (ct == Types.TIMESTAMP) {
                                vals[count] = new TimestampValue(rs.getTimestamp(i), timestampFormat);
                                vals[count].setName(cn);
                            } else if (ct == Types.DATE) {
                                java.sql.Date dt = rs.getDate(i);
                                if (dt != null) {
                                    vals[count] = new DateValue(new Timestamp(dt.getTime()), dateFormat);
                                } else {
                                    vals[count] = new DateValue(null, dateFormat);
                                }
                                vals[count].setName(cn);
                            } else if (ct == Types.BINARY || ct == Types.LONGVARBINARY || ct == Types.VARBINARY || ct == Types.BLOB || ct == Types.CLOB || ct == Types.ARRAY) {
                                vals[count] = new ByteArrayValue(rs.getBytes(i));
                                vals[count].setName(cn);
                            } else {
                                vals[count] = new StringValue(rs.getString(i));
                                vals[count].setName(cn);
                            }
                            count++;
                        } // for i
                        sets[vsCount].setValues(vals);
                        vsCount++;
                        count = 0;
                    }//while rs
                    if (vsCount < sets.length) {
                        sets = (ValueSet[]) ArrayUtility.changeArraySizeTo(sets, vsCount);
                    }
                } catch (java.lang.ThreadDeath tdd) {
                    throw tdd;
                } catch (java.lang.Throwable t) {
                    throw new DataResourceException(t.getMessage(), t);
                }
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (DataResourceException se) {
                String msg = se.getMessage();
                if (msg != null && msg.equalsIgnoreCase("General errorresult set is closed")) {
                    // ***
                    // Check to see if this transaction is being dispatched locally
                    // ***
                    DispatchTransaction dp = DispatchTransaction.registerTransaction(connectionPool, conn);
                    if (dp != null) {
                        // ***
                        // Leave the connection open!
                        // ***
                        closeConnection = false;
                    }//if
                    return new ValueSet[0];
                } else {
                    throw se;
                }
            }
        } // try
        catch (java.lang.ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            if (t != null) {
                throw new DataResourceException("Error in '" + getName() + "'. Message: " + t.getMessage() + ". SQL statement: " + sql, t);
            } else {
                throw new DataResourceException("An unknown null error occurred! ", t);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }//if
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (java.lang.Throwable t) {
                log(t, "warning");
            }
            try {
                if (!batch && stat != null) {
                    stat.close();
                }
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (java.lang.Throwable t) {
                log(t, "warning");
            }
            try {
                if (conn != null && !batch && closeConnection) {
                    closeConnection(conn);
                }//if
            } catch (java.lang.ThreadDeath tdd) {
                throw tdd;
            } catch (java.lang.Throwable t) {
                log(t, "warning");
            }
        }
        return sets;
    }

    /**
     * Get the sql parsed string locations where sql keywords may not be contained between quotes. Basically every odd set of quotes.
     *
     * @param sql the sql to parse.
     * @param phrase the phrase to search.
     * @return the index of the phrase else -1 if no phrase.
     */
    private int getSafeSQLParsedString(String sql, String phrase, int startingPos) {

        if (sql != null) {
            if (sql.length() <= (startingPos - 1)) {
                return -1;
            }
            StringBuffer pastPhrase = new StringBuffer("");
            int count = 0;
            for (int i = startingPos; i < sql.length(); i++) {
                char c = sql.charAt(i);
                if (c == '\'') {
                    count++;
                }

                if ((count % 2) == 0) {
                    pastPhrase.append(c);
                } else {
                    pastPhrase.append(" ");
                }
            }
            int indx = pastPhrase.toString().toLowerCase().indexOf(phrase.toLowerCase());
            if (indx >= 0) {
                return indx + startingPos;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Return a default EngineInitializer. Sub classes should override this method and provide custom default behavior, if necessary.
     *
     * @param name the name of the engine.
     * @return the default EngineInitializer.
     * @exception InitializeException This exception is thrown when an error occurs in the initialization phase.
     */
    @Override
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
        DatabaseEngineInitializer nei = new DatabaseEngineInitializer(name);
        // ***
        // Set the audit engine name.
        // ***
        nei.setAuditEngineName(name + " Audit Engine");
        //
        // Set a default network engine name. This may or may not be used by this engine, however, sub classes can use it if they want.
        //
        nei.setNetworkEngineName("Network Engine");
        //
        // Set the default reload interval.
        //
        nei.setInitializerReloadInterval(30000L);
        return nei;
    }

    /**
     * Return the default engine initializer XML string of this engine.
     *
     * @return an XML EngineInitializer String, or null if the initializer cannot be created.
     * @see com.brivolor.distributed.DistributedEngineInitializer
     */
    public static String getStaticInitializerString() {
        try {
            EngineInitializer ei = null;
            ei = new DatabaseEngine().getDefaultEngineInitializer();
            return XMLUtility.encode(ei);
        } catch (BaseException ie) {
            return null;
        }
    }//getStaticInitializerString

    /**
     * Return the engine initializer of this engine.
     *
     * @return the default EngineInitializer, or null if the initializer cannot be created.
     * @see com.brivolor.distributed.DistributedEngineInitializer
     */
    public static EngineInitializer getStaticInitializer() {
        try {
            return new DatabaseEngine().getDefaultEngineInitializer();
        } catch (BaseException ie) {
            return null;
        }
    }//getStaticInitializer

    public static final ResultSetMetaData getMetaData(java.sql.ResultSet rs) throws DataResourceException {
        try {
            return rs.getMetaData();
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (java.lang.Throwable t) {
            throw new DataResourceException(t.getMessage(), t);
        }
    }

    /**
     * Return the version of this engine class.
     *
     * @return the version string.
     */
    public static String getVersion() {
        return "1.1.5";
    }
}
