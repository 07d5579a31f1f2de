package com.ixvetro.cert.cms;

/**
 * All RecipientInfoSpec in CMS are derived from this class.
 * This is the top of CMSRecipientInfoSpec hierarchy.
 */
public interface CMSRecipientInfoSpec {
  
}
