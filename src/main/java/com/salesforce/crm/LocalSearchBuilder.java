package com.salesforce.crm;

import com.google.common.collect.Lists;
import com.salesforce.crm.datastore.DatabaseManager;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SCObject;
import com.salesforce.crm.util.QuotedStringIterator;

import java.util.List;

/**
 * Builds one INSERT ... SELECT that copies matches from every searchable object into
 * _localSearchResults, each row tagged with searchId.
 */
class LocalSearchBuilder {
	private final DatabaseManager databases;
	private final String search;
	private final long searchId;
	private final List<String> binds = Lists.newArrayList();

	LocalSearchBuilder(DatabaseManager mgr, String searchText, long searchId) {
		this.databases = mgr;
		this.search = searchText;
		this.searchId = searchId;
	}

	private List<String> buildLikeTokens() {
		List<String> t = Lists.newArrayList();
		QuotedStringIterator i = new QuotedStringIterator(search, ' ');
		while (i.hasNext()) {
			// Each token becomes a substring LIKE pattern. A quoted phrase stays a single token.
			t.add("%" + i.next() + "%");
		}

		return t;
	}

	DataQueryLoader.QueryProvider build() {
		StringBuffer q = new StringBuffer(1024);
		q.append("insert into _localSearchResults (pkId, Id, searchId, name) ");
		// pkId joins the record Id with the search id, e.g. Id "001x" and searchId 7 give
		// "001x-7".
		q.append("select Id || '-").append(searchId).append("'");
		q.append(", Id, ").append(searchId);
		q.append(", Name from (");

		boolean firstObject = true;
		// Tokenize the search string, escaping spaces inside quoted strings
		List<String> tokens = buildLikeTokens();

		for (SCObject o : databases.getSchemaFactory().getAllObjects().values()) {
			if (o.hasFlag(SCObject.Flag.Searchable)) {
				List<SCField> fields = Lists.newArrayList();
				for (SCField f : o.getFields().values()) {
					SCField.FieldType ft = f.getType();
					// Search everywhere strings are allowed
					if (ft == SCField.FieldType.Email || ft == SCField.FieldType.Phone || ft == SCField.FieldType.String
						// Also consider fields that are marked as names or external IDs for searching
						|| f.hasFlag(SCField.Flag.ExternalId) || f.hasFlag(SCField.Flag.Name)) {
						fields.add(f);
					}
				}

				// Only consider objects that have fields worth searching
				if (fields.size() != 0) {
					// UNION, not UNION ALL, so identical rows from different objects collapse into
					// one.
					q.append(firstObject ? "" : " union\n");
					q.append("select Id, ");
					q.append(o.getNameFieldSQL(null)).append(" as name");
					q.append(" from ").append(o.getTableName());
					q.append(" where (");

					// "Normalize" each word match to LIKE operator
					boolean firstToken = true;

					// Start with the object's default filter, then add each search token as an AND condition
					String objFilter = o.getDefaultSQLFilter(null);
					// The default filter and every token are ANDed. Within one token the fields
					// are ORed, so each token must match at least one field.
					if (objFilter != null) {
						q.append(objFilter);
						firstToken = false;
					}

					for (String t : tokens) {
						boolean firstField = true;
						// For any token, add any string field
						if (!firstToken) {
							q.append(" AND ");
						}
						q.append("(");

						for (SCField f : fields) {
							if (!firstField) { // For this token, consider all fields
								q.append(" OR ");
							}
							q.append(f.getColumnName()).append(" like ?");
							// One bind per field per token, added in placeholder order. For
							// example, 2 tokens and 3 fields give 6 binds.
							binds.add(t);
							firstField = false;
						}

						q.append(")");
						firstToken = false;
					}

					q.append(")");
					firstObject = false;
				}
			}
		}

		// Add a limit to prevent exceeding the max number of local search hits
		q.append(" ) LIMIT 101");

		// Binds accumulate in the instance field, so call build only once per builder.
		return new DataQueryLoader.SimpleQueryProvider(databases.getDataDb(), q.toString(), binds);
	}

}
