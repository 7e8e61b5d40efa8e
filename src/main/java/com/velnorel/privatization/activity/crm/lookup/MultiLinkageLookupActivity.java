package com.velnorel.privatization.activity.crm.lookup;

/**
 * The lookup picker for the linked multi-level entities (Subject, Area); it answers as the plain
 * lookup picker does.
 */
public class MultiLinkageLookupActivity extends LookupEntityListActivity {
}
