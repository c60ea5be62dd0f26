/*
 * Object permissions with one extra boolean query, resolve().
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObjectPermissions;

public interface ICommentPermissions extends IPObjectPermissions
{
  public abstract boolean resolve();
}
