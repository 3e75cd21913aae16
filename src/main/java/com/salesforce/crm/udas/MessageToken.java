/*
 * Holds the literal markers and key prefixes of the UDAS text format. Record.write emits
 * BEGIN_RECORD, OPERATION, IDENTIFIER and END_RECORD from here, so editing them changes the
 * written records.
 */
package com.salesforce.crm.udas;

/** Message constants of the UDAS protocol */
public interface MessageToken {

    String BEGIN_DATASET = "<DataSet>";
    String END_DATASET = "</DataSet>";
    String DBNAME = "DBName=";
    String RESULT_DB = "ResultDB=";
    String RESULT_REC = "ResultRec=";
    String BEGIN_DBDELETE = "<DBDelete>";
    String BEGIN_DBUPDATE = "<DBUpdate>";
    String IGNORE = "SDIgnore";
    String SYNC = "SDScheduler";
    String ACTIVATE_USER = "ActivateUser";
    String REGISTER_USER = "RegisterUser";
    String BEGIN_RECORD = "<Record>";
    String END_RECORD = "</Record>";
    String END_DBDELETE = "</DBDelete>";
    String END_DBUPDATE = "</DBUpdate>";

    /** Special table name for database facade messages */
    String DB_TABLE_NAME = "SDDbFacade";

    String OPERATION = "Op=";
    String IDENTIFIER = "1=";
    /**
     * Equals RecordField.IDENTIFIER, and IDENTIFIER above is this name followed by "=".
     */
    String ID_FIELD_NAME = "1";
    String CONTENT = "[Content]";

}
