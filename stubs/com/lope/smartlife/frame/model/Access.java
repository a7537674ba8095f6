/*
 * Stand-in for the Lope smart-lock SDK's access-tag record (com.lope.smartlife, not served anywhere):
 * not the vendor's code. The app only names the type in ILopeStateListener.onTagAccessNotify.
 */
package com.lope.smartlife.frame.model;

public class Access {
}
