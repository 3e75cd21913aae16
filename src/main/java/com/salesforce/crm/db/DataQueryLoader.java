/*
 * Runs a SQL query for a loader, returns the rows as a CursorHelper, and closes cursors the loader
 * hands back. The database, SQL text and bind arguments come from a QueryProvider that is read
 * afresh on each load, so a custom provider can change the query between loads;
 * SimpleQueryProvider holds a fixed set.
 */
package com.salesforce.crm.db;

import android.content.Context;

import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.util.AsyncLoader;

import java.util.Collection;

public class DataQueryLoader extends AsyncLoader<CursorHelper>
{
  private final QueryProvider provider;
  
  public DataQueryLoader(Context context, Database db, String sql, Collection<String> binds)
  {
    this(context, new SimpleQueryProvider(db, sql, binds));
  }
  
  public DataQueryLoader(Context context, Database db, String sql, String... binds)
  {
    this(context, new SimpleQueryProvider(db, sql, binds));
  }
  
  public DataQueryLoader(Context context, QueryProvider queryProvider)
  {
    super(context);
    provider = queryProvider;
  }
  
  public QueryProvider getQueryProvider()
  {
    return provider;
  }

  public interface QueryProvider
  {
    public Database getDb();
    public String getSql();
    public String[] getBinds();
  }
  
  public static class SimpleQueryProvider implements QueryProvider
  {
    private final Database db;
    private final String sql;
    private final String[] binds;

    public SimpleQueryProvider(Database db, String sql, Collection<String> binds)
    {
      // A null collection becomes a null bind array rather than an empty one.
      this(db, sql, binds == null ? null : binds.toArray(new String[binds.size()]));
    }
    
    public SimpleQueryProvider(Database db, String sql, String... binds)
    {
      this.db = db;
      this.sql = sql;
      // Keeps the caller's array itself, so later changes to it show up in subsequent loads.
      this.binds = binds;
    }
    
    public Database getDb()
    {
      return db;
    }

    public String getSql()
    {
      return sql;
    }

    public String[] getBinds()
    {
      return binds;
    }
  }
  
  @Override
  public CursorHelper loadInBackground()
  {
    String sql = provider.getSql();
    String[] binds = provider.getBinds();
    return provider.getDb().query(sql, binds);
  }

  @Override
  protected void close(CursorHelper cursor)
  {
    // Null results and cursors that are already closed are skipped, so close is called at most
    // once per cursor from here.
    if (cursor != null && !cursor.isClosed()) cursor.close();
  }
}
