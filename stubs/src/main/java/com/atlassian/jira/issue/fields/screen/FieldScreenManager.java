// Stand-in for the host's screens (Jira is not available here): the default screen, one tab, whose
// fields in order are FieldScreenLayoutItem rows (fieldidentifier, sequence) of the host's entity
// store.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.ofbiz.OfBizDelegator;

import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FieldScreenManager {
    private static final String ENTITY = "FieldScreenLayoutItem";

    private final OfBizDelegator delegator;

    public FieldScreenManager(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    /**
     * This stub builds a single screen with a single tab on each call, while Jira returns every
     * screen it has stored.
     */
    public List<FieldScreen> getFieldScreens() {
        FieldScreenTab tab = new FieldScreenTab() {
            public List<FieldScreenLayoutItem> getFieldScreenLayoutItems() {
                List<FieldScreenLayoutItem> items = new ArrayList<>();
                List<GenericValue> rows = rows();
                for (int position = 0; position < rows.size(); position++) {
                    String fieldId = rows.get(position).getString("fieldidentifier");
                    int itemPosition = position;
                    items.add(new FieldScreenLayoutItem() {
                        public String getFieldId() {
                            return fieldId;
                        }

                        public int getPosition() {
                            return itemPosition;
                        }
                    });
                }
                return items;
            }

            public void removeFieldScreenLayoutItem(int position) {
                delegator.removeByAnd(ENTITY, Map.of("id", rows().get(position).getLong("id")));
            }
        };
        return List.of(new FieldScreen() {
            public String getName() {
                return "Default Screen";
            }

            public List<FieldScreenTab> getTabs() {
                return List.of(tab);
            }
        });
    }

    private List<GenericValue> rows() {
        return delegator.findByAnd(ENTITY, Map.of(), List.of("sequence"));
    }
}
