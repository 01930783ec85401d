package com.pridedor.team.api;

/**
 * What the team events carry about a team.
 */
public interface TeamDto {
    int getId();

    String getName();
}
