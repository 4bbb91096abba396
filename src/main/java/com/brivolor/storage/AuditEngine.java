package com.brivolor.storage;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import com.brivolor.data.ValueSet;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;

/**
 * Records the statements a DatabaseEngine runs in the es_audit tables of that engine's database,
 * and answers the audit reports from them. Its own SQL is never audited.
 */
public class AuditEngine extends Engine
{
	private transient DatabaseEngine databaseEngine = null;

	public AuditEngine(String name) throws InitializeException
	{
		super(name);
	}

	/**
	 * Sets the engine whose database holds the audit tables.
	 */
	public void setDatabaseEngine(DatabaseEngine value)
	{
		databaseEngine = value;
	}

	private DatabaseEngine getDatabaseEngine() throws DataResourceException
	{
		if (databaseEngine == null)
		{
			throw new DataResourceException("'" + getName() + "' has no database engine.");
		}
		return databaseEngine;
	}

	/**
	 * Creates the audit tables; tables that exist already are kept.
	 */
	public void createTables() throws DataResourceException
	{
		String[] sql = {
			"CREATE CACHED TABLE es_auditSQL(id char(36),databaseEngine varchar(255),statement longvarchar,userId varchar(255),remoteIPAddress varchar(255),createTime timestamp)",
			"CREATE CACHED TABLE es_auditTransaction(id char(36),databaseEngine varchar(255),totalSQLStatements integer,userId varchar(255),remoteIPAddress varchar(255),createTime timestamp)",
			"CREATE CACHED TABLE es_auditMethod(id char(36),engineName varchar(255),engineClass varchar(255),statement longvarchar,objectId varchar(255),userId varchar(255),remoteIPAddress varchar(255),createTime timestamp)"};
		for (int i = 0; i < sql.length; i++)
		{
			try
			{
				getDatabaseEngine().execute(sql[i], false, false);
			}
			catch (DataResourceException dre)
			{
				if (!DatabaseEngine.isTableExistsMessage(dre.getMessage()))
				{
					throw dre;
				}
			}
		}
	}

	/**
	 * Records one statement run by the named database engine.
	 */
	public void auditSQL(String engineName, String sql, String userId, String remoteIPAddress) throws DataResourceException
	{
		Value[] values = {new StringValue(GUIDUtility.generateGUIDString()), new StringValue(engineName), new StringValue(sql),
			new StringValue(userId), new StringValue(remoteIPAddress), new TimestampValue(DatabaseEngine.getCurrentTime())};
		getDatabaseEngine().execute("INSERT INTO es_auditSQL(id,databaseEngine,statement,userId,remoteIPAddress,createTime) VALUES (?,?,?,?,?,?)", values, false, false);
	}

	/**
	 * The search parameters are not read: every entry is returned, oldest first.
	 */
	public String getAuditSQLDataAsXML(String xmlParameters) throws DataResourceException
	{
		return getDataAsXML("select id as \"AuditSQLId\",databaseEngine as \"AuditSQLDatabaseEngine\",statement as \"AuditSQLStatement\",userId as \"AuditSQLUserId\","
			+ "remoteIPAddress as \"AuditSQLRemoteIPAddress\",createTime as \"AuditSQLCreateTime\" from es_auditSQL order by createTime");
	}

	public String getAuditTransactionDataAsXML(String xmlParameters) throws DataResourceException
	{
		return getDataAsXML("select id as \"AuditTransactionId\",databaseEngine as \"AuditTransactionDatabaseEngine\",totalSQLStatements as \"AuditTransactionTotalSQLStatements\","
			+ "userId as \"AuditTransactionUserId\",remoteIPAddress as \"AuditTransactionRemoteIPAddress\",createTime as \"AuditTransactionCreateTime\" from es_auditTransaction order by createTime");
	}

	public String getAuditMethodDataAsXML(String xmlParameters) throws DataResourceException
	{
		return getDataAsXML("select id as \"AuditMethodId\",engineName as \"AuditMethodEngineName\",engineClass as \"AuditMethodEngineClass\",statement as \"AuditMethodStatement\","
			+ "objectId as \"AuditMethodObjectId\",userId as \"AuditMethodUserId\",remoteIPAddress as \"AuditMethodRemoteIPAddress\",createTime as \"AuditMethodCreateTime\" from es_auditMethod order by createTime");
	}

	/*
	 * Rows as <data><row><Label>text</Label>...</row></data>.
	 */
	private String getDataAsXML(String sql) throws DataResourceException
	{
		ValueSet[] vs = getDatabaseEngine().execute(sql, true, false);
		StringBuffer sb = new StringBuffer("<data>");
		for (int i = 0; vs != null && i < vs.length; i++)
		{
			sb.append("<row>");
			Value[] va = vs[i].getValues();
			for (int j = 0; va != null && j < va.length; j++)
			{
				String sv = va[j].toString();
				sb.append("<").append(va[j].getName()).append(">");
				sb.append(sv != null ? XMLUtility.encodeString(sv) : "");
				sb.append("</").append(va[j].getName()).append(">");
			}
			sb.append("</row>");
		}
		sb.append("</data>");
		return sb.toString();
	}

	@Override
	protected void initializeCallback() throws InitializeException
	{
		// The tables are made by createTables, once the database engine is set.
	}

	@Override
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
	{
		return new EngineInitializer(name);
	}
}
