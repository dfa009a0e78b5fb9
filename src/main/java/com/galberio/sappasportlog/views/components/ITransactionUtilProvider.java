/*
 * Lets an implementer hand out a TransactionUtil instance to callers.
 */
package com.galberio.sappasportlog.views.components;

import com.galberio.sappasportlog.utils.TransactionUtil;

public interface ITransactionUtilProvider {

	public TransactionUtil getTransactionUtil();
}
