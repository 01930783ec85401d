/*
 * Request body for user index searches. JAXB binds the filter sets, the from/to strings and the
 * paging numbers, and toUserIndexParams copies them one-to-one into a UserIndexSearchParams. The
 * fluent with* methods and aValidSearch build instances in code, each returning this so calls can
 * be chained.
 */
package com.pridedor.team.rest.v3.indexing;

import com.google.common.collect.ImmutableSet;
import com.pridedor.team.indexing.UserIndexSearchParams;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class UserIndexSearchBean {
  @XmlElement
  private Set<String> userKeys;

  @XmlAttribute
  private String from;

  @XmlAttribute
  private String to;

  @XmlElement
  private Set<String> groupNames;

  @XmlElement
  private Set<String> roleNames;

  @XmlElement
  private Set<Integer> roleIds;

  @XmlElement
  private Set<Integer> teamIds;

  /**
   * Primitive ints default to 0, so a body without startAt or maxResults passes 0 for both to the
   * search parameters.
   */
  @XmlAttribute
  private int startAt;

  @XmlAttribute
  private int maxResults;

  public Set<String> getUserKeys() {
    return userKeys;
  }

  public String getFrom() {
    return from;
  }

  public String getTo() {
    return to;
  }

  public Set<String> getGroupNames() {
    return groupNames;
  }

  public Set<String> getRoleNames() {
    return roleNames;
  }

  public Set<Integer> getRoleIds() {
    return roleIds;
  }

  public Set<Integer> getTeamIds() {
    return teamIds;
  }

  public int getStartAt() {
    return startAt;
  }

  public int getMaxResults() {
    return maxResults;
  }

  /**
   * Every field is passed through unchanged, including nulls for sets and strings the body left
   * out. This method applies no defaults of its own.
   */
  public UserIndexSearchParams toUserIndexParams() {
    return new UserIndexSearchParams()
        .withUserKeys(getUserKeys())
        .withGroupNames(getGroupNames())
        .withRoleNames(getRoleNames())
        .withRoleIds(getRoleIds())
        .withTeamIds(getTeamIds())
        .withFrom(getFrom())
        .withTo(getTo())
        .withStartAt(getStartAt())
        .withMaxResults(getMaxResults());
  }

  /**
   * Starts at the first result and asks for up to 50 results, leaving every filter null.
   */
  public static UserIndexSearchBean aValidSearch() {
    return new UserIndexSearchBean()
        .withStartAt(0)
        .withMaxResults(50);
  }

  /**
   * from and to are stored as the given strings; nothing is parsed or checked here.
   */
  public UserIndexSearchBean withFrom(String start) {
    this.from = start;
    return this;
  }

  public UserIndexSearchBean withTo(String end) {
    this.to = end;
    return this;
  }

  public UserIndexSearchBean withUserKeys(String... keys) {
    // ImmutableSet.copyOf drops duplicate keys, so ("a", "a") stores one element. It throws
    // NullPointerException if any element is null.
    this.userKeys = ImmutableSet.copyOf(keys);
    return this;
  }

  /**
   * Stores the same kind of immutable, duplicate-free copy as withUserKeys, so later changes to
   * the caller's array do not reach the stored set.
   */
  public UserIndexSearchBean withTeamIds(Integer... ids) {
    this.teamIds = ImmutableSet.copyOf(ids);
    return this;
  }

  public UserIndexSearchBean withGroupNames(String... names) {
    this.groupNames = ImmutableSet.copyOf(names);
    return this;
  }

  public UserIndexSearchBean withRoleIds(Integer... ids) {
    this.roleIds = ImmutableSet.copyOf(ids);
    return this;
  }

  public UserIndexSearchBean withStartAt(int num) {
    this.startAt = num;
    return this;
  }

  public UserIndexSearchBean withMaxResults(int num) {
    this.maxResults = num;
    return this;
  }
}
