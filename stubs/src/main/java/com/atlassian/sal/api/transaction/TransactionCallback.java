// Stand-in for the host's SAL transaction API (Jira is not available here): work run by ActiveObjects.executeInTransaction.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}
