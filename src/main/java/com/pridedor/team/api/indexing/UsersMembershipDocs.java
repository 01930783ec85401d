/*
 * Mutable contract for a set of membership documents: add one document, merge in another set, or
 * read them all.
 */
package com.pridedor.team.api.indexing;

import java.util.Collection;

public interface UsersMembershipDocs
{
    void add(SingleMembershipDoc doc);

    void addAll(UsersMembershipDocs docs);

    Collection<SingleMembershipDoc> getAllDocs();
}
