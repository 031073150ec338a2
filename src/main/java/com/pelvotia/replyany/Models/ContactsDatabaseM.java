package com.pelvotia.replyany.Models;

/**
 * Only named as the element type of a list in CallService; it has no members.
 */
public class ContactsDatabaseM {
}
