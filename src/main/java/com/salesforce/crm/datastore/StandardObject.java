/*
 * Lists the standard object types and ties each one to an ObjectBehaviour. A type with its own
 * behaviour uses a shared constant from ObjectBehaviour; the others get a new
 * ObjectBehaviour.Default built from a type name. The behaviour field is package-private, so only
 * code in this package reads it.
 */
package com.salesforce.crm.datastore;

public enum StandardObject {
    Account(ObjectBehaviour.Account),
    Attachment(ObjectBehaviour.Attachment),
    Case(ObjectBehaviour.Case),
    CaseStatus(new ObjectBehaviour.Default("CaseStatus")),
    CaseHistory(new ObjectBehaviour.Default("CaseHistory")),
    CaseSolution(ObjectBehaviour.CaseSolution),
    Contact(ObjectBehaviour.Contact),
    Event(ObjectBehaviour.Event),
    Task(ObjectBehaviour.Task),
    Lead(ObjectBehaviour.Lead),
    Opportunity(ObjectBehaviour.Opportunity),
    OpportunityLineItem(ObjectBehaviour.OpportunityLineItem),
    OpportunityStage(new ObjectBehaviour.Default("OpportunityStage")),
    Pricebook2(ObjectBehaviour.Pricebook2),
    PricebookEntry(ObjectBehaviour.PricebookEntry),
    Product2(new ObjectBehaviour.Default("Product2")),
    Solution(new ObjectBehaviour.Default("Solution")),
    TaskStatus(new ObjectBehaviour.Default("TaskStatus")),
    User(ObjectBehaviour.User),
    ContentVersion(ObjectBehaviour.ContentVersion),
    Photo(new ObjectBehaviour.Default("Photo")),

    FeedComment(new ObjectBehaviour.Default("FeedComment")),
    NewsFeed(new ObjectBehaviour.Default("NewsFeed")),
    FeedPost(new ObjectBehaviour.Default("NewsFeed")),
    FeedTrackedChange(new ObjectBehaviour.Default("FeedTrackedChange")),
    EntitySubscription(new ObjectBehaviour.Default("EntitySubscription")),
    UserProfileFeed(new ObjectBehaviour.Default("UserProfileFeed"));

    /**
     * Set once per constant when the enum class initializes, so each Default instance is created a
     * single time.
     */
    final ObjectBehaviour behaviour;

    StandardObject(ObjectBehaviour b) {
        behaviour = b;
    }
}
