/*
 * Carries a program's id, name, manager and teams between the REST resource and JSON. The values
 * are assigned only through the constructor and exposed through getters.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.team.rest.v1.TeamBean;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

public class ProgramBean {
   @XmlAttribute
   Integer id;
   
   @XmlAttribute
   String name;

   @XmlAttribute
   UserBean manager;

   @XmlAttribute
   Collection<TeamBean> teams;

   private ProgramBean() {}

   /**
    * The teams list is stored as the same reference, so later changes the caller makes to it show
    * through getTeams.
    */
   public ProgramBean(final Integer id,
                      final String name,
                      final UserBean manager,
                      final List<TeamBean> teams) {
      this.id = id;
      this.name = name;
      this.manager = manager;
      this.teams = teams;
   }

   public Integer getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public UserBean getManager() {
      return manager;
   }

   public Collection<TeamBean> getTeams() {
      return teams;
   }
}
