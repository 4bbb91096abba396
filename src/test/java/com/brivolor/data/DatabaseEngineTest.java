package com.brivolor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.ActiveThread;
import com.brivolor.engine.EngineFolder;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyIcon;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;

public class DatabaseEngineTest
{
	@Rule
	public EngineFolder tmp = new EngineFolder();

	private DatabaseEngine de = null;

	/*
	 * An engine on a fresh database with a table of items.
	 */
	private DatabaseEngine start() throws Exception
	{
		de = new InternalDatabaseEngine("Service Engine");
		de.execute("create table item(id varchar(36),name varchar(40),qty integer,createTime timestamp,lastUpdateTime timestamp)", false);
		return de;
	}

	private ValueSet[] rows(String sql) throws Exception
	{
		return de.execute(sql, true, false);
	}

	private static String text(ValueSet row, String name)
	{
		return row.getValue(name).toString();
	}

	private static String runMain(String... args)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		assertNotNull(Log.realStandardOut);
		System.setOut(new PrintStream(b, true));
		try
		{
			DatabaseEngine.main(args);
		}
		finally
		{
			System.setOut(old);
		}
		return b.toString();
	}

	@Test
	public void mainCreatesItsDatabaseAndLogsTheRows()
	{
		String name = "Command Line Engine";
		runMain(name, "create table j9_item(id integer,name varchar(20))");
		assertTrue(new File(tmp.getRoot(), name + File.separator + name + ".script").isFile());
		runMain(name, "insert into j9_item values (1,'first'),(2,'second'),(3,'third')");
		String out = runMain(name, "select id,name from j9_item where id>1 order by id");
		assertTrue(out, out.indexOf("NAME=second") > 0 && out.indexOf("NAME=third") > out.indexOf("NAME=second") && out.indexOf("first") < 0);
	}

	@Test
	public void serviceRewritesBatchesAuditsAndReports() throws Exception
	{
		start();
		de.execute("insert into item(id,name,qty) values ('1','Alpha',5)", false);
		de.execute("insert into item(id,name,qty) values ('2','Beta',7)", false);
		de.execute("update item set qty=6 where id='1'", false);
		ValueSet[] vs = de.execute("select * from item order by id");
		assertEquals(2, vs.length);
		assertNotNull(((TimestampValue) vs[1].getValue("createTime")).getValue());
		assertNotNull(((TimestampValue) vs[0].getValue("lastUpdateTime")).getValue());
		assertNull(((TimestampValue) vs[1].getValue("lastUpdateTime")).getValue());
		de.execute("delete from item where name='Beta'", false);
		vs = rows("select objectId,tableName from es_deleteTransaction");
		assertEquals(1, vs.length);
		assertEquals("2", text(vs[0], "objectId").trim());
		assertEquals("item", text(vs[0], "tableName"));

		vs = de.execute("select name,qty,cast(qty as bigint) as big,qty>5 as many from item where id=?", new Value[] {new StringValue("1")}, true);
		assertEquals("Alpha", text(vs[0], "name"));
		assertEquals(6, ((IntValue) vs[0].getValue("qty")).getValue());
		assertEquals(6L, ((LongValue) vs[0].getValue("big")).getValue());
		assertTrue(((BooleanValue) vs[0].getValue("many")).getValue());

		de.setBatchEnabled(true);
		de.execute("insert into item(id,name,qty) values ('3','Gamma',1)", false);
		de.execute("insert into item(id,name,qty) values ('4','Delta',2)", false);
		assertEquals(1, rows("select id from item").length);
		assertEquals(2, de.commitBatchStatement().length);
		de.setBatchEnabled(false);
		assertEquals(3, rows("select id from item").length);

		String xml = de.getReportDataAsXML("Audit SQL", null);
		assertTrue(xml, xml.startsWith("<data><row><AuditSQLId>") && xml.contains("delete from item where name=&apos;Beta&apos;"));
		HierarchyObject[] reports = de.getReports();
		assertEquals(6, reports.length);
		assertEquals(HierarchyIcon.ID_ADMIN_ICON_REPORT, reports[5].getIconId());
		de.execute("create table es_file(id varchar(36),name varchar(40),createTime timestamp)", false);
		de.execute("insert into es_file(id,name) values ('f1','a<b')", false);
		xml = de.getReportDataAsXML(reports[5].getName(), null);
		assertTrue(xml, xml.startsWith("<data><row><ID>f1</ID><NAME>a&lt;b</NAME><CREATETIME>") && xml.endsWith("</row></data>"));
	}

	@Test
	public void keywordValueReferencesFollowUpdatesAndDeletes() throws Exception
	{
		start();
		de.execute("create table es_keywordValue(id varchar(36),referenceId varchar(36),objectId varchar(36),value varchar(40),createTime timestamp,lastUpdateTime timestamp)", false);
		// Referenced ids are taken for such only beyond four characters.
		String[] rows = {"'key-A',null,'o1','v'", "'key-B','key-A','o1','v'", "'key-C','key-A','o2','v'", "'key-D','key-A','o2','v'", "'key-E',null,'o1','w'", "'key-F','key-E','o3','w'"};
		for (int i = 0; i < rows.length; i++)
		{
			de.execute("insert into es_keywordValue(id,referenceId,objectId,value) values (" + rows[i] + ")", false);
		}
		// The referenced owner takes the new value too, but keeps its own objectId.
		de.execute("update es_keywordvalue set objectid='',value='new' where id='key-D'", false);
		ValueSet[] vs = rows("select id,objectId,value from es_keywordValue order by id");
		assertEquals("key-A o1 new", text(vs[0], "id") + " " + text(vs[0], "objectId") + " " + text(vs[0], "value"));
		assertEquals("", text(vs[3], "objectId"));
		// Deleting an owner with one of its references makes a surviving reference the new owner;
		// the references of another owner deleted at once stay apart.
		de.execute("delete from es_keywordvalue where objectId='o1'", false);
		vs = rows("select id,referenceId from es_keywordValue order by id");
		assertEquals(3, vs.length);
		assertEquals("key-C", text(vs[0], "id"));
		assertNull(((StringValue) vs[0].getValue("referenceId")).getValue());
		assertEquals("key-C", text(vs[1], "referenceId"));
		assertEquals("key-F null", text(vs[2], "id") + " " + text(vs[2], "referenceId"));
		assertEquals(3, rows("select objectId from es_deleteTransaction where tableName='es_keywordvalue'").length);
	}

	@Test
	public void statementRulesAndBatchErrors() throws Exception
	{
		start();
		assertEquals(0, de.execute("select id from item where name='a;b'").length);
		try
		{
			de.execute("select id from item; drop table item");
			fail();
		}
		catch (DataResourceException e)
		{
			assertTrue(e.getMessage().startsWith("A semi-colon (;) cannot be used"));
		}
		assertNull(de.execute("checkpoint"));

		de.setBatchEnabled(true);
		de.execute("insert into item(id,name) values ('9','Never')", false);
		de.rollbackBatchStatement();
		try
		{
			de.commitBatchStatement();
			fail();
		}
		catch (DataResourceException e)
		{
			assertEquals("There are no batch statements for the current thread.", e.getMessage());
		}
		try
		{
			de.execute("select id from item", true, true, true, true);
			fail();
		}
		catch (DataResourceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("The batch parameter can only be set to true"));
		}
		de.rollbackBatchStatement();
		de.setBatchEnabled(false);
		assertEquals(0, rows("select id from item").length);
	}

	@Test
	public void auditRecordsTheUserAndLeavesOutUnauditedSql() throws Exception
	{
		start();
		Thread t = new ActiveThread(new Runnable()
		{
			public void run()
			{
				try
				{
					de.execute("insert into item(id,name) values ('1','Audited')", false);
					de.execute("insert into item(id,name) values ('2','Quiet')", false, false);
				}
				catch (DataResourceException e)
				{
					throw new RuntimeException(e);
				}
			}
		}, "user7", "127.0.0.1");
		t.start();
		t.join();
		assertEquals(2, rows("select id from item").length);
		String xml = de.getAuditSQLDataAsXML(null);
		assertTrue(xml, xml.contains("Audited&apos;,") && xml.contains("<AuditSQLUserId>user7</AuditSQLUserId><AuditSQLRemoteIPAddress>127.0.0.1</AuditSQLRemoteIPAddress>"));
		assertTrue(xml, xml.indexOf("Quiet") < 0 && xml.indexOf("es_audit") < 0);
		assertEquals("<data></data>", de.getReportDataAsXML("audit method", null));
		assertEquals("<data></data>", de.getReportDataAsXML("Audit Transaction", null));
	}

	@Test
	public void reportNamesAndErrors() throws Exception
	{
		start();
		HierarchyObject[] reports = de.getReports();
		String names = "";
		for (int i = 0; i < reports.length; i++)
		{
			names += reports[i].getName() + ",";
			assertEquals(reports[i].getId(), de.getReportId(reports[i].getName().toUpperCase()));
		}
		assertEquals("Audit Method,Audit Transaction,Audit SQL,Folder,Folder Type,File,", names);
		assertNull(de.getReportId("Nope"));
		try
		{
			de.getReportDataAsXML("Nope", null);
			fail();
		}
		catch (DataResourceException e)
		{
			assertEquals("There is no report for 'Nope'.", e.getMessage());
		}
		try
		{
			de.getReportDataAsXML("Folder", null);
			fail();
		}
		catch (DataResourceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("ES_FOLDER"));
		}
	}

	@Test
	public void aDriverThatCannotLoadStopsTheStart() throws Exception
	{
		DatabaseEngineInitializer dei = new DatabaseEngineInitializer("Bad Driver Engine");
		dei.setDatabaseDriver("no.such.Driver");
		XMLEngine.writeEngineInitializer("Bad Driver Engine", dei);
		try
		{
			new DatabaseEngine("Bad Driver Engine");
			fail();
		}
		catch (InitializeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("no.such.Driver"));
		}
	}
}
