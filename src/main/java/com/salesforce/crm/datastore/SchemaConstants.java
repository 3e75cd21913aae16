/*
 * Holds string names for data addressed by text: field names with the FN_ prefix, object type
 * names with the SCOBJECT_ prefix, and a few prefixes. Fields of an interface are implicitly
 * public static final. Because each value is a compile-time constant, the compiler copies it into
 * every class that reads it, so a changed value only takes effect in classes recompiled against
 * this interface.
 */
package com.salesforce.crm.datastore;

public interface SchemaConstants {

    // not really fields:
    String FN_LABEL = "Label";
    String FN_MASTERLABEL = "MasterLabel";
    String FN_FIELDNAME = "FieldName";
    String FN_OLDVALUE = "OldValue";
    String FN_NEWVALUE = "NewValue";

    // Standard fields
    String FN_NAME = "Name";
    /**
     * A constant's name does not always match its value. For example, FN_CREATEDBY holds
     * "CreatedById", so search by the value when tracing a column name.
     */
    String FN_ID = "Id";
    String FN_OWNERID = "OwnerId";
    String FN_CREATEDDATE = "CreatedDate";
    String FN_CREATEDBY = "CreatedById";
    String FN_DESCRIPTION = "Description";
    String FN_PHONE = "Phone";
    String FN_FAX = "Fax";
    String FN_STATUS = "Status";
    String FN_TYPE = "Type";
    String FN_ISPRIVATE = "IsPrivate";
    String FN_ISCLOSED = "IsClosed";
    String FN_ISCONVERTED = "IsConverted";
    String FN_ISACTIVE = "IsActive";
    String FN_BILLINGSTREET = "BillingStreet";
    String FN_BILLINGCITY = "BillingCity";
    String FN_BILLINGSTATE = "BillingState";
    String FN_BILLINGPOSTALCODE = "BillingPostalCode";
    String FN_BILLINGCOUNTRY = "BillingCountry";
    String FN_INDUSTRY = "Industry";
    String FN_ANNUAL_REVENUE = "AnnualRevenue";
    String FN_CURRENCY_ISO_CODE = "CurrencyIsoCode";
    String FN_BIRTH_DATE = "Birthdate";
    String FN_LAST_MODIFIED_DATE = "LastModifiedDate";

    // Specific fields
    String FN_FIRSTNAME = "FirstName";
    /**
     * Values ending in Id, such as AccountId or Pricebook2Id, use the same spelling as the
     * SCOBJECT_ names they pair with, such as Account and Pricebook2.
     */
    String FN_LASTNAME = "LastName";
    String FN_SALUTATION = "Salutation";
    String FN_ROLE = "Role";
    String FN_AMOUNT = "Amount";
    String FN_STAGENAME = "StageName";
    String FN_DEFAULTPROBABILITY = "DefaultProbability";
    String FN_PROBABILITY = "Probability";
    String FN_FORECASTCATEGORY = "ForecastCategory";
    String FN_FORECASTCATEGORYNAME = "ForecastCategoryName";
    String FN_TITLE = "Title";
    String FN_CLOSEDATE = "CloseDate";
    String FN_ACCOUNTID = "AccountId";
    String FN_CONTACTID = "ContactId";
    String FN_OPPORTUNITYID = "OpportunityId";
    String FN_ISPERSONACCOUNT = "IsPersonAccount";
    String FN_PERSONCONTACTID = "PersonContactId";
    String FN_SUBJECT = "Subject";
    String FN_COMPANY = "Company";
    String FN_EMAIL = "Email";
    String FN_LISTPRICE = "ListPrice";
    String FN_UNITPRICE = "UnitPrice";
    String FN_PRIORITY = "Priority";
    String FN_USERTYPE = "UserType";
    String FN_MAILINGSTREET = "MailingStreet";
    String FN_MAILINGCITY = "MailingCity";
    String FN_MAILINGSTATE = "MailingState";
    String FN_MAILINGCOUNTRY = "MailingCountry";
    String FN_MAILINGPOSTALCODE = "MailingPostalCode";
    String FN_ACTIVITYDATE = "ActivityDate";
    String FN_ISALLDAYEVENT = "IsAllDayEvent";
    String FN_ISRECURRENCE = "IsRecurrence";
    String FN_STARTDATETIME = "StartDateTime";
    String FN_ENDDATETIME = "EndDateTime";
    String FN_ACTIVITYDATETIME = "ActivityDateTime";
    String FN_DURATIONINMINUTES = "DurationInMinutes";
    String FN_CASE_NUMBER = "CaseNumber";
    String FN_CASEID = "CaseId";
    String FN_SOLUTIONID = "SolutionId";
    String FN_ISUNREADBYOWNER = "IsUnreadByOwner";
    String FN_CURRENTSTATUS = "CurrentStatus";
    String FN_PHOTOID = "PhotoId";
    String FN_RECORDTYPEID = "RecordTypeId";
    /**
     * Unlike its neighbours, this value is not the constant's suffix: FN_PHOTODATA holds
     * "AXMPhotoData", so text matching must use that exact spelling.
     */
    String FN_PHOTODATA = "AXMPhotoData";
    String FN_REPORTSTOID = "ReportsToId";
    String FN_PRICEBOOK2ID = "Pricebook2Id";
    String FN_PRICEBOOKENTRYID = "PricebookEntryId";
    String FN_PRODUCT2ID = "Product2Id";
    String FN_ISWON = "IsWon";
    String FN_WHATID = "WhatId";
    String FN_WHOID = "WhoId";

    // Content version fields:
    String FN_CONTENT_TYPE = "ContentType";
    String FN_CONTENT_FILENAME = "ContentFileName";
    String FN_CONTENT_SIZE = "ContentSize";
    String FN_BODY_LENGTH = "BodyLength";
    String FN_BODY = "Body";
    String FN_CONTENT_DESCRIPTION = "ContentDescription";
    String FN_CONTENT_URL = "ContentUrl";

    // Feed post fields:
    String FN_PARENTID = "ParentId";
    String FN_FEEDPOSTID = "FeedPostId";
    String FN_FEEDITEMID = "FeedItemId";
    String FN_COMMENTBODY = "CommentBody";
    String FN_ABOUTME = "AboutMe";
    String FN_SUBSCRIBERID = "SubscriberId";
    String FN_FIELD = "Field";
    String FN_LINKURL = "LinkUrl";

    // core types
    String SCOBJECT_ACCOUNT = "Account";
    /**
     * Every value in this group and in the social group below spells the name of a StandardObject
     * constant. A type added here without a matching enum constant makes StandardObject.valueOf
     * throw IllegalArgumentException for that name.
     */
    String SCOBJECT_ATTACHMENT = "Attachment";
    String SCOBJECT_CASE = "Case";
    String SCOBJECT_CASEHISTORY = "CaseHistory";
    String SCOBJECT_CASESOLUTION = "CaseSolution";
    String SCOBJECT_CONTACT = "Contact";
    String SCOBJECT_EVENT = "Event";
    String SCOBJECT_TASK = "Task";
    String SCOBJECT_LEAD = "Lead";
    String SCOBJECT_OPPORTUNITY = "Opportunity";
    String SCOBJECT_OPPORTUNITYLINEITEM = "OpportunityLineItem";
    String SCOBJECT_OPPORTUNITYSTAGE = "OpportunityStage";
    String SCOBJECT_PRICEBOOK2 = "Pricebook2";
    String SCOBJECT_PRICEBOOKENTRY = "PricebookEntry";
    String SCOBJECT_PRODUCT2 = "Product2";
    String SCOBJECT_SOLUTION = "Solution";
    String SCOBJECT_CASESTATUS = "CaseStatus";
    String SCOBJECT_TASKSTATUS = "TaskStatus";
    String SCOBJECT_USER = "User";
    String SCOBJECT_CONTENTVERSION = "ContentVersion";
    String SCOBJECT_PHOTO = "Photo";

    // social types
    String SCOBJECT_NEWSFEED = "NewsFeed";
    String SCOBJECT_USERPROFILEFEED = "UserProfileFeed";
    String SCOBJECT_FEEDPOST = "FeedPost";
    String SCOBJECT_FEEDCOMMENT = "FeedComment";
    String SCOBJECT_FEEDTRACKEDCHANGE = "FeedTrackedChange";
    String SCOBJECT_ENTITYSUBSCRIPTION = "EntitySubscription";

    // Object prefixes (subset)
    String PREFIX_ACCOUNT = "001";
    /**
     * Kept as strings so the leading zeros and the letter in "00P" are preserved.
     */
    String PREFIX_ATTACHMENT = "00P";
    String PREFIX_OPPORTUNITY = "006";
}
