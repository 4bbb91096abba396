/*
 * Serves hierarchy objects of id types 0 and 1 from the engine cache, and answers SQL and
 * permission queries through a database engine looked up by name. initializeCallback creates the
 * database engine from the configured name, getDatabaseEngine fetches it again from EngineRegistry
 * on every query, and shutDownCallback shuts it down and clears it. Save and delete only change
 * the cache, after validating the object, its id and the id type. Remote calls are wrapped in a
 * DispatchPacket that names this engine as caller and are sent through a NetworkEngine. Settings
 * live in a SecurityEngineInitializer.
 */
package com.brivolor.security;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.EmptyId;
import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.data.InternalDatabaseEngine;
import com.brivolor.data.Value;
import com.brivolor.data.ValueSet;
import com.brivolor.distributed.DispatchPacket;
import com.brivolor.distributed.DispatchType;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.distributed.NetworkEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.xml.XMLUtility;

import java.io.Serializable;

public class SecurityEngine extends DistributedEngine
{
	
    /**
     * Set by initializeCallback, replaced by each getDatabaseEngine call, and set to null by
     * shutDownCallback, so a second shutdown does nothing.
     */
    DatabaseEngine databaseEngine = null;
    
    public SecurityEngine() 
    {
      super();
    }

    public SecurityEngine(String name) throws InitializeException 
    {
      super(name);
    }
    
    public SecurityEngine(String name,String xmlString) throws InitializeException
    {
      super(name,xmlString);
    }   
    
    public SecurityEngine(String name,DistributedEngineInitializer dei) throws InitializeException
    {
      super(name,dei);
    }
    
    /**
     * Both accessors cast getProperties() to SecurityEngineInitializer, so they throw
     * ClassCastException if the engine was built with an initializer of another class, for example
     * through the constructor that takes a DistributedEngineInitializer.
     */
    public void setDatabaseEngineName(String value)
    {
      ((SecurityEngineInitializer)getProperties()).setDatabaseEngineName(value);
    }

    public String getDatabaseEngineName()
    {
      return ((SecurityEngineInitializer)getProperties()).getDatabaseEngineName();
    }

    /**
     * Formats each result row as one line of name: 'value' pairs joined by " | ", so values a=1
     * and b=2 give "a: '1' | b: '2'". Rows with no values add no line, and a DataResourceException
     * comes back as its text instead of being thrown.
     */
    public String executeSql(String sql)
    {
    	StringBuffer result = new StringBuffer("");
        try
        {
          ValueSet [] vs = getData(sql);
          if( vs.length > 0 )
          {
              for(int i=0;i<vs.length;i++)
              {
                  Value [] vv = vs[i].getValues();
                  StringBuffer row = new StringBuffer("");
                  if( vv != null && vv.length > 0 )
                  {
                      for(int j=0;j<vv.length;j++)
                      {
                          if( vv[j] != null )
                          {
                              if( j > 0 )
                            	  row.append(" | ");
                              row.append(vv[j].getName());
                              row.append(": ");
                              row.append("'");
                              row.append(vv[j].toString());
                              row.append("'");
                          }
                      }
                      result.append(row.toString());
                      result.append("\n");
                  }
              }
          }    
        }
        catch(DataResourceException t)
        {
        	result.append(t.toString());
        }
        return result.toString();
    }    
    
   protected void initializeCallback() throws InitializeException
   {
	   // Any failure here, including one from createTables, is rethrown as an InitializeException
	   // that keeps the original message and cause.
	   try 
	   {
		databaseEngine = new InternalDatabaseEngine( getDatabaseEngineName() );    
	    createTables(); 
	   }
      catch(Throwable dre)
      {
    	  throw new InitializeException(dre.getMessage(),dre);
      }
   }
   
   public DatabaseEngine getDatabaseEngine()
   {
      // Looks the engine up again on every call and overwrites the field, so queries use whatever
      // the registry holds under the configured name rather than the instance created at
      // initialization.
      databaseEngine = (DatabaseEngine)EngineRegistry.getEngine(getDatabaseEngineName());
      return databaseEngine;
   }
   
   private void createTables() throws DataResourceException
   {
		String sql = null;
   }

    public Serializable callNetworkEngine(DispatchType dt,String methodName,Serializable [] pars) throws DataResourceException
    {
        // Uses the engine's own network engine; the overload below takes an explicit one.
        NetworkEngine ne = getNetworkEngine();
        return callNetworkEngine(dt,methodName,pars,ne);
    }
    
    public Serializable callNetworkEngine(DispatchType dt,String methodName,Serializable [] pars,NetworkEngine ne) throws DataResourceException
    {
        // The packet carries the method name, arguments, dispatch type and this engine as caller;
        // the static NetworkEngine call performs the dispatch, and its result is returned
        // unchanged.
        DispatchPacket dp = new DispatchPacket();
        dp.setMethodName(methodName);
        dp.setArguments(pars);
        dp.setDispatchType(dt);
        dp.setCallingEngine(this);
        return NetworkEngine.callNetworkEngine(dp,ne);
    }   
   
    public HierarchyObject getObject(Id id) throws DataResourceException
    {
      return getObject(id,null);
    }
   
    public HierarchyObject getObject(Id id,String [] fields) throws DataResourceException
    {
        if( id == null )
         throw new DataResourceException("A valid id must be supplied to obtain an object.");
     
      // 1st check the cache
      HierarchyObject hf = null;
      // The cache is checked first, and on a hit the object is returned whatever its id type.
      hf = getCacheObject(id);      
          
      if( hf == null  )
      {
       // Only on a cache miss are id types other than 0 and 1 rejected.
       if( id.getType() != 0 && id.getType() != 1 )
       {
         throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '" + id.getType() + "'.");
       }
      }
      
      return hf;
    }

    public HierarchyObject getObjectByName(String name,int type) throws DataResourceException
    {
        return getObjectByName(name,type,null);
    }
    public HierarchyObject getObjectByName(String name,int type,String [] fields) throws DataResourceException
    {
         // Rejects a null name, then any type other than 0 or 1.
         if( name == null )
          throw new DataResourceException("A valid name must be supplied to obtain an object.");
      
       HierarchyObject hf = null;
           
       if( hf == null  )
       {
        if( type != 0 && type != 1 )
        {
          throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '" + type + "' by name.");
        }
      }
      
      return hf;
    }
    
    protected void shutDownCallback() throws DataResourceException
    {      
      // Shuts down only the engine held in the field, which after any getDatabaseEngine call is
      // the registry's instance.
      if( databaseEngine != null )
      {
          databaseEngine.shutDown();
          databaseEngine = null;
      }
    }
    
    
    public HierarchyObject saveObject(HierarchyObject value) throws DataResourceException
    {
      if( value == null )
       throw new DataResourceException("A valid object must be supplied to save.");

      Id id = value.getId();

      if( id == null )
       throw new DataResourceException("A valid id must be supplied to save an object.");
     
      // An EmptyId marks a new object: a generated GUID id is assigned to the object here, before
      // the type check, so the object keeps its new id even if that check then throws.
      if( id instanceof EmptyId )
      {
        id = new GUIDId(GUIDUtility.generateGUIDString());
        value.setId(id);
      }
      
      if( id.getType() != 0 && id.getType() != 1 )
      {
        throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '" + id.getType() + "'.");
      }
      
      // Saving only stores the object in the engine cache, and the same instance is returned.
      setCacheObject(value);
      return value;
    }
    
    public HierarchyObject deleteObject(HierarchyObject value) throws DataResourceException
    {
      if( value == null )
       throw new DataResourceException("A valid object must be supplied to delete.");

      Id id = value.getId();

      // Only GUIDId ids are accepted, so an object still holding an EmptyId cannot be deleted.
      if( id == null )
       throw new DataResourceException("A valid id must be supplied to delete an object.");
      else if( !(id instanceof GUIDId) )
       throw new DataResourceException("A valid id must be supplied to delete an object."); 
     
      // Types 0 and 1 are removed from the cache, and nothing else is touched.
      if( id.getType() == 0 || id.getType() == 1 )
      {
        // remove the cache object
        removeCacheObject(value);
      }
      else
      {
        throw new DataResourceException("The SecurityEngine doesn't know how to handle objects of type '" + id.getType() + "'.");
      }
      return value;
    }

    
    public ValueSet [] getData(String sql) throws DataResourceException
    {
     // Each call resolves the database engine through getDatabaseEngine, and the result array
     // comes straight from its execute.
     return getDatabaseEngine().execute(sql);
    }    
    
    public void outputData(String sql) throws DataResourceException
    {
        try
        {
          // Uses the same row formatting as executeSql, but writes each row with Engine.log, and
          // any DataResourceException reaches the caller.
          ValueSet [] vs = getData(sql);
          if( vs.length > 0 )
          {
              for(int i=0;i<vs.length;i++)
              {
                  Value [] vv = vs[i].getValues();
                  StringBuffer row = new StringBuffer("");
                  if( vv != null && vv.length > 0 )
                  {
                      for(int j=0;j<vv.length;j++)
                      {
                          if( vv[j] != null )
                          {
                              if( j > 0 )
                                row.append(" | ");
                              row.append(vv[j].getName());
                              row.append(": ");
                              row.append("'");
                              row.append(vv[j].toString());
                              row.append("'");
                          }
                      }
                      Engine.log(row.toString());
                  }
              }
          }    
        }
        catch(DataResourceException t)
        {
            throw t;
        }
    }  
    
    public boolean hasObject(Id value) throws DataResourceException
    {
     return false;
    }
    
    public boolean canSaveObject(HierarchyObject value) throws DataResourceException
    {
     if( isReadOnly() )
      return false;

     return false;
    }  

    
    
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        // Builds the default settings with the network engine name "Network Engine".
        SecurityEngineInitializer nei = new SecurityEngineInitializer(name);
        nei.setNetworkEngineName("Network Engine");
        return nei;        
    }
    
    public ValueSet [] executeSQL(String sql) throws DataResourceException
    {
      return getDatabaseEngine().execute(sql);
    }    
    
    public boolean hasPermission(String loginId,String functionName) throws DataResourceException
    {
      // escape quotes so the name cannot break out of the SQL literal
      String safeName = functionName == null ? null : functionName.replace("'", "''");
      // With the escaping above, a name such as can't becomes can''t inside the literal; a null
      // name is concatenated as the text null.
      ValueSet [] vs = getData("select permission from es_functions where name='" + safeName + "'");
      // Only the first row is read, and permission is granted only when its permission value
      // prints exactly as "1"; no rows, a null value or any other text all mean false.
      if( vs != null && vs.length > 0 )
      {
        Value v = vs[0].getValue("permission");
        if( v != null )
        {
          String s = v.toString();
          if( "1".equals(s) )
            return true;
        }
      }
      return false;
    }
    
    /**
     * Comma-joined names of the functions that hasPermission grants, such as "read,write"; returns
     * an empty string when there are none.
     */
    public String getPermissions(String loginId) throws DataResourceException
    {
      // Lists every function name, then checks each one through hasPermission, which runs one more
      // query per name.
      ValueSet [] vs = getData("select name from es_functions");      
      StringBuffer sb = new StringBuffer();
      
      if( vs != null && vs.length > 0 )
      {
        for(int i=0;i<vs.length;i++)
        {
          Value v = vs[i].getValue("name");
          if( v != null && hasPermission(loginId, v.toString()) )
          {
            // A comma goes before every name except the first, so granted names x and y give
            // "x,y".
            if( sb.length() > 0 )
              sb.append(",");
            sb.append(v.toString());                    
          }
        }
      }

      return sb.toString();
    }   
    
    public static String getStaticInitializerString()
    {
      try
      {
        EngineInitializer ei = null;
        // A throwaway engine built with the no-argument constructor supplies the default
        // initializer, which is then encoded as XML; a BaseException yields null instead of a
        // string.
        ei = (new SecurityEngine()).getDefaultEngineInitializer();        
        return XMLUtility.encode(ei);
      }
      catch(BaseException ie)
      {
        return null;
      }
    }
        
    public static String getVersion()
    {
     return "1.0.0";
    }
    

}
