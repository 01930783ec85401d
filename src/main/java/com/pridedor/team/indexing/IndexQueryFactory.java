/*
 * Contract for turning UserIndexSearchParams into an IndexQuery for searching.
 */
package com.pridedor.team.indexing;

public interface IndexQueryFactory {

    IndexQuery create(UserIndexSearchParams searchParams);

}
