/*
 * Reduces either a workload scheme or a holiday scheme to the same id-and-name pair for JSON
 * output, so both kinds serialize identically.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.core.holiday.api.HolidayScheme;
import com.pridedor.core.workload.api.WorkloadScheme;

import javax.xml.bind.annotation.XmlAttribute;

public class SchemeBean {
   @XmlAttribute
   private int id;

   @XmlAttribute
   private String name;

   private SchemeBean() {}

   public SchemeBean(WorkloadScheme wl) {
      this.id = wl.getId();
      this.name = wl.getName();
   }

   public SchemeBean(HolidayScheme hs) {
      this.id = hs.getId();
      this.name = hs.getName();
   }

   public int getId() {
      return id;
   }

   public String getName() {
      return name;
   }
}
