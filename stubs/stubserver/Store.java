package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * In-memory store of the stand-in sync server (localhost only, for tests): users, schema records and data records, loaded
 * from a plain text file written in the wire grammar (a [Users] section of
 * "username=password,userRecordId" lines, then [Content] and DBUpdate blocks).
 */
public class Store {

    /** One record as on the wire: table, operation, id and fields in order. */
    public static class Rec {
        public final String table;
        public String op;
        public final String id;
        public final Map<String, String> fields = new LinkedHashMap<>();
        long version;
        boolean deleted;

        public Rec(String table, String op, String id) {
            this.table = table;
            this.op = op;
            this.id = id;
        }
    }

    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final List<Rec> schema = new ArrayList<>();
    private final Map<String, Rec> data = new LinkedHashMap<>();
    private long clock;
    private long idCounter;

    public static Store load(File file) throws IOException {
        Store s = new Store();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        int i = 0;
        for (; i < lines.size() && !lines.get(i).equals("[Content]"); i++) {
            String line = lines.get(i);
            int eq = line.indexOf('=');
            if (line.startsWith("#") || line.startsWith("[") || eq < 0) {
                continue;
            }
            s.users.put(line.substring(0, eq), line.substring(eq + 1).split(",", 2));
        }
        for (Rec r : parse(lines, i + 1)) {
            if (r.table.startsWith("SF")) {
                r.version = ++s.clock;
                s.data.put(r.id, r);
            } else {
                s.schema.add(r);
            }
        }
        return s;
    }

    /** Parses DBUpdate blocks from the given line on; blank and '#' lines between blocks are skipped. */
    public static List<Rec> parse(List<String> lines, int from) {
        List<Rec> out = new ArrayList<>();
        String table = null;
        Rec rec = null;
        for (int i = from; i < lines.size(); i++) {
            String line = lines.get(i);
            if (rec != null) {
                if (line.equals("</Record>")) {
                    out.add(rec);
                    rec = null;
                } else if (line.startsWith("Op=") && rec.op == null) {
                    rec.op = line.substring(3);
                } else {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        rec.fields.put(line, "");
                    } else {
                        rec.fields.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
            } else if (line.startsWith("DBName=")) {
                table = line.substring(7);
            } else if (line.equals("<Record>")) {
                String op = lines.get(++i).startsWith("Op=") ? lines.get(i).substring(3) : null;
                String id = lines.get(++i).startsWith("1=") ? lines.get(i).substring(2) : "";
                rec = new Rec(table, op, id);
            } else if (line.equals("</DBUpdate>")) {
                table = null;
            }
        }
        return out;
    }

    /** Writes records as DBUpdate blocks, one block per run of records of the same table. */
    public static String format(List<Rec> recs) {
        StringBuilder b = new StringBuilder();
        String table = null;
        for (Rec r : recs) {
            if (!r.table.equals(table)) {
                if (table != null) {
                    b.append("</DBUpdate>\n");
                }
                table = r.table;
                b.append("<DBUpdate>\nDBName=").append(table).append('\n');
            }
            b.append("<Record>\nOp=").append(r.op).append("\n1=").append(r.id).append('\n');
            if (!r.deleted) {
                for (Map.Entry<String, String> e : r.fields.entrySet()) {
                    b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                }
            }
            b.append("</Record>\n");
        }
        if (table != null) {
            b.append("</DBUpdate>\n");
        }
        return b.toString();
    }

    /** Returns the user's record id if the password matches, else null. */
    public synchronized String checkPassword(String username, String password) {
        String[] u = username == null ? null : users.get(username);
        return u != null && u[0].equals(password) ? u[1] : null;
    }

    public synchronized String userId(String username) {
        String[] u = users.get(username);
        return u == null ? null : u[1];
    }

    /** Schema records (SC* tables and SSConfig) in file order. */
    public synchronized List<Rec> schema() {
        return new ArrayList<>(schema);
    }

    public synchronized long clock() {
        return clock;
    }

    public synchronized Rec get(String id) {
        Rec r = data.get(id);
        return r == null || r.deleted ? null : r;
    }

    /** Data records changed after the given clock value; all live records when since is negative. */
    public synchronized List<Rec> changedSince(long since) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : data.values()) {
            if (since < 0 ? !r.deleted : r.version > since) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Applies one edit of a client to the store. An Add gets a permanent id with its object's
     * prefix. Returns the stored record, or null if the table or record is unknown.
     */
    public synchronized Rec apply(String table, Rec edit) {
        if ("Add".equals(edit.op)) {
            String prefix = prefixOf(table);
            if (prefix == null) {
                return null;
            }
            Rec r = new Rec(table, "Add", String.format("%s%012dAAA", prefix, ++idCounter + 900000));
            r.fields.putAll(edit.fields);
            r.fields.remove("1");
            nameInStep(r, edit);
            r.version = ++clock;
            data.put(r.id, r);
            return r;
        }
        Rec r = get(edit.id);
        if (r == null || !r.table.equals(table)) {
            return null;
        }
        if ("Delete".equals(edit.op)) {
            r.op = "Delete";
            r.deleted = true;
        } else {
            r.fields.putAll(edit.fields);
            r.fields.remove("1");
            nameInStep(r, edit);
        }
        r.version = ++clock;
        return r;
    }

    /** A Contact's or Lead's Name follows an edit of its FirstName or LastName: "First Last", or Last alone. */
    private static void nameInStep(Rec r, Rec edit) {
        if ((r.table.equals("SFContact") || r.table.equals("SFLead"))
                && (edit.fields.containsKey("FirstName") || edit.fields.containsKey("LastName"))) {
            String first = r.fields.getOrDefault("FirstName", "");
            String last = r.fields.getOrDefault("LastName", "");
            r.fields.put("Name", first.isEmpty() ? last : first + " " + last);
        }
    }

    /** The 3-character id prefix of a data table ("SFAccount"), from the SCObjects records. */
    public synchronized String prefixOf(String table) {
        for (Rec r : schema) {
            if (r.table.equals("SCObjects") && table.equals("SF" + r.fields.get("name"))) {
                return r.fields.get("prefix");
            }
        }
        return null;
    }

    /**
     * Live records of the given objects with a field value containing term (case-insensitive). A where entry "Field=value" of an object must hold too.
     */
    public synchronized List<Rec> search(String term, Map<String, String> objects, int limit) {
        return term.isEmpty() ? new ArrayList<>() : select(objects, null, term, limit);
    }

    /**
     * Live records of one object for which where ("Field=value") holds and, with a term, whose name
     * field contains it (case-insensitive): SOQL's WHERE Field='value' AND NameField LIKE '%term%'.
     */
    public synchronized List<Rec> query(String object, String where, String nameField, String term, int limit) {
        return select(Collections.singletonMap(object, where), nameField, term == null ? "" : term, limit);
    }

    /** Records whose where holds and one of whose fields (termField's alone if given) contains term. */
    private List<Rec> select(Map<String, String> objects, String termField, String term, int limit) {
        List<Rec> out = new ArrayList<>();
        String t = term.toLowerCase(Locale.ROOT);
        for (Rec r : data.values()) {
            String obj = r.table.substring(2);
            if (r.deleted || !objects.containsKey(obj) || out.size() >= limit || !holds(r, objects.get(obj))) {
                continue;
            }
            for (String v : termField == null ? r.fields.values() : Collections.singletonList(r.fields.getOrDefault(termField, ""))) {
                if (v.toLowerCase(Locale.ROOT).contains(t)) {
                    out.add(r);
                    break;
                }
            }
        }
        return out;
    }

    /** A where "Field=true|false" holds for a boolean field (1 or true), "Field=value" for an equal value. */
    private static boolean holds(Rec r, String where) {
        if (where == null) {
            return true;
        }
        String[] kv = where.split("=", 2);
        String v = r.fields.get(kv[0].trim());
        String want = kv[1].trim();
        if (want.equalsIgnoreCase("true") || want.equalsIgnoreCase("false")) {
            return want.equalsIgnoreCase("true") == ("1".equals(v) || "true".equalsIgnoreCase(v));
        }
        return want.equals(v);
    }
}
