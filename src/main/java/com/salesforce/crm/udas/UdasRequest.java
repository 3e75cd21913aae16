/*
 * Builds the plain-text request messages for UDAS and passes each one to a Transport. Each sendX
 * method makes a fresh message identifier, calls a private buildX method and sends the text with a
 * short label. The buildX methods share a Builder that writes one "key=value" or bare line per
 * append. Most requests start with the [Content] header and wrap their fields in a tag pair. Auth
 * and result fields come from the shared ActivationStatus and ReadOAuthInfo. The options value is
 * fixed when the object is constructed, and the AtomicInteger counter keeps identifiers distinct
 * between calls.
 */
package com.salesforce.crm.udas;

import android.content.Context;
import android.net.Uri;

import com.salesforce.crm.activation.ActivationStatus;
import com.salesforce.crm.activation.IActivationStatus;
import com.salesforce.crm.datastore.AttachmentSObject;
import com.salesforce.crm.datastore.ReadOAuthInfo;
import com.salesforce.crm.datastore.SCField;
import com.salesforce.crm.datastore.SObject;
import com.salesforce.crm.datastore.UdasTypeMapper;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.transport.ClientOption;
import com.salesforce.crm.transport.Transport;
import com.salesforce.crm.util.AXMLog;
import com.salesforce.crm.util.Base64;
import com.salesforce.device.DeviceId;
import com.salesforce.device.DeviceInfo;
import com.salesforce.io.StreamUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of packing data into the format that is expected by UDAS.
 */
class UdasRequest
{
	private final static String MSG_CONTENT = "[Content]";
	
	/**
	 * Incremented on each identifier, so two identifiers made within the same millisecond still
	 * differ.
	 */
	private final AtomicInteger counter = new AtomicInteger();
	private final Transport transport;
	private final ActivationStatus activationStatus;
	private final String clientVersion;
	private final String clientBuild;
	private final String options;
	private final ReadOAuthInfo oauthInfo;
	
	UdasRequest(Transport t, ActivationStatus as, ReadOAuthInfo oauthInfo, String clientVersion, String clientBuild, ClientOption... options)
	{
		this.transport = t;
		this.activationStatus = as;
		this.clientVersion = clientVersion;
		this.clientBuild = clientBuild;
		// The ClientOption flags are reduced once to a decimal string, and every message that
		// writes Opts sends that same string.
		this.options = String.valueOf(ClientOption.getDecimalValue(options));
		this.oauthInfo = oauthInfo;
	}
	
	String makeIdentifier()
	{
		// With a clock of 1234567890123 ms and a counter reaching 1, this gives
		// "D1234567890123-001"; past 999 the counter simply prints more digits.
		return String.format("D%s-%03d", System.currentTimeMillis(),
				counter.incrementAndGet());
	}
	
	/**
	 * Sends a register user request.
	 * @return Request id.
	 */
	String sendRegisterUser(String username, String password)
	{
		String id = makeIdentifier();
		String msg = buildRegisterUser(id, username, password);
		// The transport message gets its own new identifier, while the id written into the message
		// as ResultRec is the one returned to the caller.
		transport.sendMessage(makeIdentifier(), msg, "Register User:" + username);
		
		return id;
	}
	
	/**
	 * Sends an activate user request.
	 * @return Request id.
	 */
	String sendActivateUser()
	{
		String id = makeIdentifier();
		String msg = buildActivateUser(id);
		transport.sendMessage(makeIdentifier(), msg, "ActivateUser");
		
		return id;
	}
	
	String sendSync(String requestId, boolean fullUpdate, boolean reports)
	{
		if (requestId == null) {
			// A caller may pass its own request id to tie the reply to an earlier request;
			// otherwise a new one is made and returned.
			requestId = makeIdentifier();
		}
		
		String msg = buildSync(requestId, fullUpdate, reports);
		transport.sendMessage(makeIdentifier(), msg, fullUpdate ? "FullSync" : "Sync");
		
		return requestId;
	}
	
	/**
	 * @return True if message was sent.
	 */
	boolean sendUnregister()
	{
		// Nothing is built or sent unless the user is activated, and the false return tells the
		// caller so.
		if (activationStatus.getStatus() != IActivationStatus.Status.Activated) {
			return false;
		}
		String msg = buildUnregister();
		transport.sendMessage(makeIdentifier(), msg, "Unregister");
		return true;
	}
	
	void sendReregister()
	{
		transport.sendMessage(makeIdentifier(), buildReregister(), "Reregister");
	}
	
	void sendLog(int maxLength, AXMLog.LogContents log)
	{
		transport.sendMessage(makeIdentifier(), buildSendLogs(maxLength, log),
				"SendLog");
	}
	
	/**
	 * Send SOSL query.
	 * @param searchRecordsTableName If null, no table is specified.
	 */
	void sendSearch(String sosl, String searchRecordsTableName,
			String resultDb, String searchId)
	{
		transport.sendMessage(makeIdentifier(),
				buildSearch(sosl, searchRecordsTableName, resultDb, searchId),
				"SoslSearch");
	}
	
	void sendQuery(String soql, String queryRecordsTableName, int maxRecords,
			String resultDb, String searchId)
	{
		transport.sendMessage(makeIdentifier(),
				buildQuery(soql, queryRecordsTableName, maxRecords, resultDb, searchId),
				"SoqlQuery");
	}
	
	/**
	 * Add or remove a marked record.
	 */
	void sendMarkRecord(String addRecordId, String removeRecordId,
			String resultDb, String resultId)
	{
		transport.sendMessage(makeIdentifier(),
				buildMarkRecord(addRecordId, removeRecordId, resultDb, resultId),
				"MarkRecord:" + addRecordId);
	}
	
	/**
	 * Forget all marked items.
	 */
	void sendForgetMarkedRecords(String resultDb, String resultId)
	{
		transport.sendMessage(makeIdentifier(),
				buildForgetMarkedRecords(resultDb, resultId),
				"ForgetMarked");
	}
	
	void sendRecord(String tableName, Record r, String assignmentRuleId,
			String resultDb, String resultId)
	{
		transport.sendMessage(makeIdentifier(),
				buildSendRecord(tableName, r, assignmentRuleId, resultDb, resultId),
				"SendRecord");
	}
	
	void sendReportUsage(CursorHelper usageEvents, String resultDb,
			String resultId)
	{
		transport.sendMessage(makeIdentifier(),
				buildReportUsage(usageEvents, resultDb, resultId),
				"ReportUsage");
	}
	
	void sendCreateAttachment(AttachmentSObject row,
			String resultDb, String resultId) throws IOException
	{
		transport.sendMessage(makeIdentifier(),
				buildCreateAttachment(row, resultDb, resultId),
				"CreateAttachment");
	}
	
	private String buildReportUsage(CursorHelper usageEvents,
			String resultDb, String resultId)
	{
		final Builder m = new Builder(256);
		m.append(MSG_CONTENT);
		m.append("<ReportUsage>");
		m.appendAuthInfo(activationStatus, oauthInfo);
		m.appendResultInfo(activationStatus, resultDb, resultId, options);
		
		// Each usage event becomes one line whose key is the event type, so the cursor is read
		// once from its current position to the end.
		while (usageEvents.moveToNext()) {
			String type = usageEvents.getString("type");
			Calendar timestamp = usageEvents.getDateTimeValue("timestamp");
			// sessionLength is read only when the column is non-null, so the value is either the
			// formatted timestamp alone or "timestamp,duration".
			Long duration = usageEvents.isNull("sessionLength") ? null : usageEvents.getLong("sessionLength");
					
			if (duration != null) {	
				m.append(type, UdasTypeMapper.toString(SCField.FieldType.Datetime, timestamp) + ","
						+ duration);
			} else {
				m.append(type, UdasTypeMapper.toString(SCField.FieldType.Datetime, timestamp));
			}
		}
		
		m.append("</ReportUsage>");
		return (m.toString());
	}
	
	private String buildSendRecord(String tableName, Record r, String assignmentRuleId,
			String resultDb, String resultId)
	{
		Builder m = new Builder(256);
		m.append(MSG_CONTENT);
		m.append("<DataSet>");
		m.appendAuthInfo(activationStatus, oauthInfo);		
		m.appendResultInfo(activationStatus, resultDb, resultId, options);
		
		m.append("DBName", tableName);
		
		if (assignmentRuleId != null) {
			m.append("AssignmentRule", assignmentRuleId);
		}
		
		m.append("<Record>");
		m.append("Op", r.getOperation().toString());
		m.append("1", r.getId());
		// A delete sends only Op and the id; other operations add every field.
		if (r.getOperation() != Record.Operation.Delete) {
			for (String k : r.keys())
			{
				// Key "1" is the record id, which was already written just above, so it is skipped
				// to avoid a second line; null values are sent as empty.
				if (k.equals("1")) continue;
				
				String v = r.get(k);
				if (v == null)
					v = "";
				
				m.append(k, v);
			}
		}
		m.append("</Record>");
		
		m.append("</DataSet>");
		
		return m.toString();
	}
	
	private String buildForgetMarkedRecords(String resultDb, String resultId)
	{
		Builder r = new Builder(128);
		r.append(MSG_CONTENT);
		
		r.append("<Forget>");
		r.appendAuthInfo(activationStatus, oauthInfo);		
		r.appendResultInfo(activationStatus, resultDb, resultId, options);
		r.append("</Forget>");
		
		return r.toString();
	}
	
	private String buildMarkRecord(String addRecordId, String removeRecordId,
			String resultDb, String resultId)
	{
		Builder r = new Builder(128);
		r.append(MSG_CONTENT);
		
		r.append("<Mark>");
		r.appendAuthInfo(activationStatus, oauthInfo);		
		r.appendResultInfo(activationStatus, resultDb, resultId, options);
		if (addRecordId != null)
			r.append("Add", addRecordId);
		if (removeRecordId != null)
			r.append("Remove", removeRecordId);
		r.append("</Mark>");
		
		return r.toString();
	}
	
	private String buildSearch(String sosl, String searchRecordsTableName,
			String resultDb, String resultId)
	{
		Builder r = new Builder(sosl.length() + 64);
		r.append(MSG_CONTENT);
		
		r.append("<Find>");
		r.append("AllFields", "1");
		r.appendAuthInfo(activationStatus, oauthInfo);		
		r.appendResultInfo(activationStatus, resultDb, resultId, options);
		
		if (searchRecordsTableName != null)
			r.append("Table", searchRecordsTableName);
		
		r.append(sosl);
		r.append("</Find>");
		
		return r.toString();
	}
	
	private String buildQuery(String soql, String queryRecordsTableName,
			int maxRecords, String resultDb, String resultId)
	{
		Builder r = new Builder(soql.length() + 64);
		r.append(MSG_CONTENT);
		
		r.append("<Search>");
		r.appendAuthInfo(activationStatus, oauthInfo);
		r.appendResultInfo(activationStatus, resultDb, resultId, options);
		
		if (queryRecordsTableName != null)
			r.append("Table", queryRecordsTableName);
		
		r.append("MaxRecords", maxRecords);
		
		r.append(soql);
		r.append("</Search>");
		
		return r.toString();
	}
	
	private String buildSendLogs(int maxLength, AXMLog.LogContents log)
	{
		// Try to keep as much as the logs as possible. But if the log is very
		// long then we risk running out of memory, so we give the caller a way
		// to cap the maximum amount of logs that get sent.
		
		final int capacity = maxLength <= 0 ? log.log.length() : maxLength;
		
		Builder r = new Builder(capacity + 256);
		
		r.append("[DeviceLog]");
		r.append("Log", log.type.toString().toUpperCase());
		r.append("Date", UdasDateTime.formatDateTime(log.startDate));
		r.append("Duration", log.durationInMins);
		r.appendAuthInfo(activationStatus, oauthInfo);
		r.append("<Msg>");
		r.append("LOG_TYPE", log.type.toString());
		
		String un = activationStatus.getUsername();
		if (un != null)
			r.append("SF_USERNAME", un);
		
		r.append("DEVICE_ID", DeviceId.getDeviceId(activationStatus.getContext()));
		r.appendDeviceInfo();
		
		// The empty line separates the key=value header from the raw log text that follows.
		r.append("");
		
		r.append(capLog(maxLength, log.log));
		
		return r.toString();
	}
	
	/**
	 * Keeps the end of the log. For a 250-character log with maxLen 100, positions 150 to 249 are
	 * searched for a newline; one at 160 gives the 90 characters from there, newline included, and
	 * none gives the last 100 characters.
	 */
	private CharSequence capLog(int maxLen, CharSequence log)
	{
		if (maxLen > 0 && log.length() > maxLen) {
			// Attempt to make the first line of the log line up with a new
			// line.
			int len = log.length();
			for (int p = len - maxLen; p < len; ++p) {
				if (log.charAt(p) == '\n') {
					log = log.subSequence(p, len);
					return log;
				}
			}
			
			// We didn't find a new line. Just start in the middle of the line
			// then.
			log = log.subSequence(len - maxLen, len);
		}
		
		return log;
	}
	
	private String buildUnregister()
	{
		Builder r = new Builder(128);
		r.append("[UNREGISTER]");
		// Uses the SF_ key names for the auth fields, as the reregister message does, instead of
		// the User and Token names used inside [Content] messages.
		r.appendAuthInfoSFKeys(activationStatus, oauthInfo);
		r.append("Opts", options);
		return r.toString();
	}	
		
	private String buildRegisterUser(String resultId, String username, String password) {
		Builder sb = new Builder(256);
		sb.append("[Register]");
		sb.appendDeviceInfo();
		sb.append("SF_USERNAME", username);
		sb.append("SF_PLAIN_PASSWORD", password);
		appendClientVersion(sb);
		sb.append("CONSUMER_KEY", "YOUR_CONSUMER_KEY");
		// The result database name is fixed to RegisterUser, and resultId links the reply back to
		// the id returned by sendRegisterUser.
		sb.appendResultInfo(activationStatus, "RegisterUser", resultId, options);
		return sb.toString();
	}
	
	private void appendClientVersion(Builder sb)
	{
		sb.append("CLIENT_VERSION", clientVersion);
		sb.append("CLIENT_BUILD", clientBuild);
	}
	
	private String buildReregister()
	{
		Builder sb = new Builder(128);
		sb.append("[Update]");
		sb.appendAuthInfoSFKeys(activationStatus, oauthInfo);
		// The result goes to a fixed database and record ("SDIgnore", "1") rather than a
		// caller-chosen one.
		sb.appendResultInfo(activationStatus, "SDIgnore", "1", options);
		appendClientVersion(sb);
		sb.appendDeviceInfo();
		return sb.toString();
	}
	
	private String buildActivateUser(String resultId)
	{
		Builder b = new Builder(128);
		
		b.append(MSG_CONTENT);
		b.append("<Activation>");
		b.appendAuthInfo(activationStatus, oauthInfo);	
		b.appendResultInfo(activationStatus, "ActivateUser", resultId, options);
		
		b.append("</Activation>");
		
		return b.toString();
	}
	
	private String buildSync(String resultId, boolean fullSync, boolean reports)
	{
		Builder b = new Builder(128);
		
		b.append(MSG_CONTENT);
		b.append("<Run>");
		b.appendAuthInfo(activationStatus, oauthInfo);
		b.appendResultInfo(activationStatus, "SDScheduler", resultId, options);

		// The same flag drives both FullUpdate and Schema, so a full sync also requests the
		// schema; booleans are written as 1 or 0.
		b.append("FullUpdate", fullSync);
		b.append("Schema", fullSync);
		b.append("Reports", reports);
		
		b.append("</Run>");
		
		return b.toString();
	}
	
	private String buildCreateAttachment(AttachmentSObject row,
			String resultDb, String resultId) throws IOException
	{
		// The large starting capacity is there because the Base64 attachment body is appended to
		// this buffer.
		Builder b = new Builder(16 * 1024);
		b.append(MSG_CONTENT);
		b.append("<CreateAttachment>");
		b.appendAuthInfo(activationStatus, oauthInfo);
		b.appendResultInfo(activationStatus, resultDb, resultId, options);
		
		appendFields(b, row, "Name", "Description", "ParentId", "OwnerId", "IsPrivate");
		b.append("ContentType", row.getMediaType());
		
		b.append("<Body>");
		b.appendFileContents(row.getContext(), row.getBodyContent());
		b.append("</Body>");
		b.append("</CreateAttachment>");
		
		return b.toString();
	}
	
	/**
	 * Fields missing from the object's field map or holding null are left out, so only set values
	 * are sent, each formatted for its declared field type.
	 */
	private void appendFields(Builder b, SObject row, String... fieldNames)
	{
		for (String fn : fieldNames) {
			SCField f = row.getSCObject().getFields().get(fn);
			if (f == null)
				continue;
			
			Object val = row.valueForField(fn);
			if (val == null)
				continue;
			
			b.append(fn, UdasTypeMapper.toString(f.getType(), val));
		}
	}
	
	/**
	 * StringBuilder for building the UDAS request.
	 */
	protected static class Builder
	{
		private final StringBuilder b;
		
		Builder(int sz)
		{
			b = new StringBuilder(sz);
		}
		
		void append(CharSequence s)
		{
			b.append(s).append('\n');
		}
		
		void append(String key, String value)
		{
			b.append(key).append('=').append(value).append('\n');
		}
		
		void append(String key, boolean value)
		{
			append(key, value ? "1" : "0");
		}
		
		void append(String key, int value)
		{
			append(key, String.valueOf(value));
		}
		
		void appendDeviceInfo()
		{
			Map<String, String> devInfo = DeviceInfo.getDeviceInfo();
			for (Map.Entry<String, String> e : devInfo.entrySet()) {
				append(e.getKey(), e.getValue());
			}
		}
		
		void appendAuthInfoSFKeys(IActivationStatus s, ReadOAuthInfo oinfo)
		{
			appendAuthInfo(s, oinfo, "SF_USERNAME", "SF_TOKEN", "SF_SIGNATURE",
					"SF_TIMESTAMP", "SF_NONCE");
		}
		
		void appendAuthInfo(IActivationStatus s, ReadOAuthInfo oinfo)
		{
			appendAuthInfo(s, oinfo, "User", "Token", "Signature",
					"Timestamp", "Nonce");
		}
		
		private void appendAuthInfo(IActivationStatus s, ReadOAuthInfo ouathInfo,
				String user, String token, String sig, String ts, String nonce)
		{
			// When the user is unauthenticated or no OAuth login is stored, no auth lines are
			// written at all and the message goes out without them.
			if ((s.getStatus() == IActivationStatus.Status.Unauthenticated) ||
				(ouathInfo.getOAuthLogin(false) == null))
				return;
			OAuth oauth = new OAuth(ouathInfo);
			append(user, s.getUsername());
			append(token, oauth.getToken().getKey());
			// The signature is computed over a POST to the stored login with the login page as
			// startURL, alongside the token, timestamp and nonce written on the lines around it.
			append(sig, oauth.calculateSignature("POST", ouathInfo.getOAuthLogin(true), "startURL", ouathInfo.getOAuthPage()));
			append(ts, oauth.getTimestamp());
			append(nonce, oauth.getNonce());
		}
		
		void appendResultInfo(IActivationStatus status,
				String dbName, String resultId, String opts)
		{
			append("ResultDB", dbName);
			append("ResultRec", resultId);
			append("Opts", opts);
			
			// MaxStr is written only when the activation status supplies a value.
			String maxstr = status.getMaxStrLength();
			if (maxstr != null) {
				append("MaxStr", maxstr);
			}
		}
		
		void appendFileContents(Context ctx, Uri body) throws IOException
		{
			InputStream is = new BufferedInputStream(ctx.getContentResolver().openInputStream(body), 2048);
			char[] out_buff = new char[512];
			// 384 input bytes encode to exactly 512 Base64 characters.
			byte[] in_buff = new byte[384];
			
			try {
				while (true) {
					int rc;
					rc = StreamUtil.readFill(is, in_buff);
					if (rc <= 0) break;
					
					int encSize = Base64.encode(in_buff, rc, out_buff);
					b.append(out_buff, 0, encSize);
					// A read shorter than a full buffer is taken as the end of the content, so the
					// loop stops without another read.
					if (rc != in_buff.length) break;
				}
			} finally {
				is.close();
			}
			// The encoded body is written without line breaks, so this single newline ends it
			// before the </Body> line.
			b.append('\n');
		}

		public String toString()
		{
			return b.toString();
		}
	}
}
