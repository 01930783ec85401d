/*
 * Active Objects entity for table PROGRAM. It has a unique, non-null name and a manager stored as
 * a user key string. Its teams are reached through the inverse of TeamEntity.getProgram. @Preload
 * loads all of its columns with each query.
 */
package com.pridedor.team.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("PROGRAM")
@Preload
public interface ProgramEntity extends Entity{
    /**
     * Column names used to build the queries. Joined in declaration order they give
     * "ID,NAME,MANAGER".
     */
    enum PROGRAM {
        ID, NAME, MANAGER
    }

    @Unique
    @NotNull
    String getName();

    void setName(String name);

    String getManager();

    void setManager(String manager);

    @OneToMany(reverse = "getProgram")
    TeamEntity[] getTeams();
}
