/*
 * Wraps a Jira custom field as a JAXB-annotated REST payload. The public constructor copies the
 * field's id and name and turns its JSON schema into the nested JsonTypeBean. The four boolean
 * flags are fixed values, not read from the field. Getters expose the captured values, and nothing
 * changes them after construction.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.JsonType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class CustomFieldBean {

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private boolean custom;

    @XmlAttribute
    private boolean orderable;

    @XmlAttribute
    private boolean navigable;

    @XmlAttribute
    private boolean searchable;

    @XmlElement
    private JsonTypeBean schema;

    private CustomFieldBean() {
        // For JAXB
    }

    /**
     * Every bean built here reports custom, orderable, navigable and searchable as true, whatever
     * CustomField is passed in.
     */
    public CustomFieldBean(CustomField customField) {
        id = customField.getId();
        name = customField.getName();
        JsonType jsonSchema = customField.getJsonSchema();
        schema = new JsonTypeBean(jsonSchema);
        custom = true;
        orderable = true;
        navigable = true;
        searchable = true;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JsonTypeBean getSchema() {
        return schema;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isOrderable() {
        return orderable;
    }

    public boolean isNavigable() {
        return navigable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public class JsonTypeBean {
        @XmlAttribute
        private String type;

        @XmlAttribute
        private String items;

        @XmlAttribute
        private String custom;

        @XmlAttribute
        private long customId;

        private JsonTypeBean() {
        }

        /**
         * Copies the four schema properties straight from the JsonType; customId is a primitive
         * long, so it is always present in the output, even when zero.
         */
        public JsonTypeBean(JsonType jsonType) {
            type = jsonType.getType();
            items = jsonType.getItems();
            custom = jsonType.getCustom();
            customId = jsonType.getCustomId();
        }
    }
}
