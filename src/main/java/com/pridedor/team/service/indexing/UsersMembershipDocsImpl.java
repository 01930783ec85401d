/*
 * Collects membership documents in a hash set and drops null documents and documents without a
 * membership id, so equal documents are stored only once.
 */
package com.pridedor.team.service.indexing;

import com.google.common.collect.Sets;
import com.pridedor.team.api.indexing.SingleMembershipDoc;
import com.pridedor.team.api.indexing.UsersMembershipDocs;

import java.util.Set;

public class UsersMembershipDocsImpl implements UsersMembershipDocs {
    private Set<SingleMembershipDoc> usersMembershipDocs = Sets.newHashSet();

    @Override
    public void add(final SingleMembershipDoc singleMembershipDoc) {
        if (singleMembershipDoc == null || singleMembershipDoc.getMembershipId() == null) {
            return;
        }

        this.usersMembershipDocs.add(singleMembershipDoc);
    }

    @Override
    public void addAll(final UsersMembershipDocs usersMembershipDocs) {
        this.usersMembershipDocs.addAll(usersMembershipDocs.getAllDocs());
    }

    @Override
    public Set<SingleMembershipDoc> getAllDocs() {
        // Returns the backing set itself, so callers see its live contents and can change them.
        return this.usersMembershipDocs;
    }
}
