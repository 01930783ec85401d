package com.pridedor.team.rest.v3.indexing;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One page of results: the values on the page, the page size and start asked for, and the number
 * of results on all pages.
 */
public class PaginatedResult<T> {
    @XmlElement
    private final List<T> values;
    @XmlAttribute
    private final int maxResults;
    @XmlAttribute
    private final int startAt;
    @XmlAttribute
    private final int total;

    public PaginatedResult(List<T> values, int maxResults, int startAt, int total) {
        this.values = values;
        this.maxResults = maxResults;
        this.startAt = startAt;
        this.total = total;
    }
}
