/*
 * Checks a SecurityEngine backed by an internal database engine. The tests cover permission
 * lookups against a small es_functions table, and raw SQL whose result is either returned as text
 * or raised as an exception. They also cover saving, fetching and deleting hierarchy objects by
 * id. Each test but the last calls start first, which writes the engine's settings into the
 * EngineFolder and fills the table, so the rows are read and write unless a test adds more.
 */
package com.brivolor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.EmptyId;
import com.brivolor.data.GUIDId;
import com.brivolor.data.InternalDatabaseEngine;
import com.brivolor.engine.EngineFolder;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyObject;

import org.junit.Rule;
import org.junit.Test;

public class SecurityEngineTest
{
	@Rule
	public EngineFolder tmp = new EngineFolder();

	private SecurityEngine se = null;

	/*
	 * A security engine whose settings file names its database engine, and a table of functions.
	 */
	private void start() throws Exception
	{
		SecurityEngineInitializer sei = new SecurityEngineInitializer("Security Engine");
		sei.setDatabaseEngineName("Security Database");
		XMLEngine.writeEngineInitializer("Security Engine", sei);
		se = new SecurityEngine("Security Engine");
		DatabaseEngine de = se.getDatabaseEngine();
		assertTrue(de instanceof InternalDatabaseEngine);
		// The table is created after the engine starts, on the engine's own database. read has
		// permission 1 and write has 0, which the permission checks rely on.
		de.execute("create table es_functions(id varchar(36),name varchar(40),permission integer,createTime timestamp)", false);
		de.execute("insert into es_functions(id,name,permission) values ('1','read',1)", false);
		de.execute("insert into es_functions(id,name,permission) values ('2','write',0)", false);
	}

	@Test
	public void answersPermissionsSqlAndObjects() throws Exception
	{
		start();
		assertTrue(se.hasPermission("u1", "read"));
		assertFalse(se.hasPermission("u1", "write"));
		assertEquals("read", se.getPermissions("u1"));
		// executeSql formats each row as column-and-value pairs split by ' | ', one line per row,
		// with the column names in upper case.
		assertEquals("NAME: 'read' | PERMISSION: '1'\nNAME: 'write' | PERMISSION: '0'\n", se.executeSql("select name,permission from es_functions order by name"));
		HierarchyObject ho = new HierarchyObject(new GUIDId("0b6c1d3e-54a4-4d5e-9f41-6d1c2a7b8e90", 0), "report.txt");
		// The object is not in the table: the same instance comes back from the engine until it is
		// deleted.
		assertNull(se.getObject(ho.getId()));
		assertSame(ho, se.saveObject(ho));
		assertSame(ho, se.getObject(ho.getId()));
		assertSame(ho, se.deleteObject(ho));
		assertNull(se.getObject(ho.getId()));
	}

	@Test
	public void permissionRulesAndSqlErrors() throws Exception
	{
		start();
		// A name containing a quote, written doubled in the SQL, must still be found, while a name
		// shaped like an added condition must match nothing.
		se.getDatabaseEngine().execute("insert into es_functions(id,name,permission) values ('3','o''neil',1)", false);
		assertTrue(se.hasPermission("u1", "o'neil"));
		assertFalse(se.hasPermission("u1", "x' or '1'='1"));
		assertFalse(se.hasPermission("u1", "missing"));
		// executeSql reports a bad statement by returning the exception's text, while getData
		// throws it.
		assertTrue(se.executeSql("select * from es_nothing").startsWith("com.brivolor.exception.DataResourceException"));
		try
		{
			se.getData("select * from es_nothing");
			fail();
		}
		catch (DataResourceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("ES_NOTHING"));
		}
	}

	@Test
	public void objectTypeAndIdRules() throws Exception
	{
		start();
		HierarchyObject fresh = new HierarchyObject(new EmptyId(), "new");
		// Saving an object with an EmptyId gives it a GUIDId, under which the object can then be
		// fetched.
		assertSame(fresh, se.saveObject(fresh));
		assertTrue(fresh.getId() instanceof GUIDId);
		assertSame(fresh, se.getObject(fresh.getId()));
		// Each message belongs to one call in the loop: type 5 on fetch, an empty id on delete,
		// and type 7 by name, first with a name and then with null.
		String[] errors = {"The SecurityEngine doesn't know how to handle objects of type '5'.", "A valid id must be supplied to delete an object.",
			"The SecurityEngine doesn't know how to handle objects of type '7' by name.", "A valid name must be supplied to obtain an object."};
		for (int i = 0; i < errors.length; i++)
		{
			try
			{
				if (i == 0)
				{
					se.getObject(new GUIDId("c3", 5));
				}
				else if (i == 1)
				{
					se.deleteObject(new HierarchyObject(new EmptyId(), "new"));
				}
				else
				{
					se.getObjectByName(i == 2 ? "x" : null, 7);
				}
				fail(errors[i]);
			}
			catch (DataResourceException e)
			{
				assertEquals(errors[i], e.getMessage());
			}
		}
		// Type 1 by name is handled and simply finds nothing.
		assertNull(se.getObjectByName("x", 1));
	}

	@Test
	public void withoutADatabaseEngineNameItDoesNotStart() throws Exception
	{
		try
		{
			se = new SecurityEngine("Security Engine Without Database");
			fail();
		}
		catch (InitializeException e)
		{
			// The engine that failed to start is still registered under its name, but it reports
			// that it is not available.
			assertFalse(EngineRegistry.getEngine("Security Engine Without Database").isAvailable());
		}
	}
}
