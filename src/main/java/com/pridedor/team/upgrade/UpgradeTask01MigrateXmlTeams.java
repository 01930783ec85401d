/*
 * Upgrade task that moves teams stored as department XML into Active Objects teams. The XML string
 * is read from the OSProperty tables through OfBizDelegator. Each child element of its root is
 * parsed into a TeamImpl, and each team is recreated with its admin group in the lead role and its
 * staff group in the member role. When no departments are stored, a single default team is created
 * from the default administrator and developer groups instead. A failure creating one team is
 * logged and the rest continue, while a failure reading the XML is logged and nothing is created.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.team.upgrade.v1.TeamMemberInfoV1;
import com.pridedor.team.upgrade.v1.TeamModelV1;
import com.pridedor.team.upgrade.v1.TeamRoleV1;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpgradeTask01MigrateXmlTeams extends UpgradeTeams {
    /**
     * Property key under which the department XML is stored for the department entity.
     */
    private static final String 	PROP_TEMPO_DEPARTMENT_XML = "departmentXMLFile";
    private static final String CHARSET = "UTF-8";

    /**
     * Attribute names read from each department element; a missing attribute reads as an empty
     * string.
     */
    private static final String ATTR_ID = "id";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_ADMINGROUP = "adminGroup";
    private static final String ATTR_STAFFGROUP = "staffGroup";
    private static final String ATTR_ORDER = "order";

    private static final String ENTITY_TEMPO_DEPARTMENT = "Tempo.Department";

    private final GroupRepository groupRepository;
    private final OfBizDelegator delegator;
    private final I18nResolver i18nResolver;

    /**
     * Property type codes that select the value table in getTableName; PROP_TYPE_TEXT is also the
     * type used in the lookup key.
     */
    private static final int PROP_TYPE_TEXT = 6;
    private static final int PROP_TYPE_NUMBER = 2;

    public UpgradeTask01MigrateXmlTeams(GroupRepository groupRepository, OfBizDelegator delegator,
                                        I18nResolver i18nResolver, ActiveObjects ao) {
        super(ao);
        this.groupRepository = groupRepository;
        this.delegator = delegator;
        this.i18nResolver = i18nResolver;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Migrate old XML teams to new team management in AO";
    }




    /**
     * Logs the start, then runs the migration; it returns null whether or not the migration logged
     * an error.
     */
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();
        doMigrateTeamXml();
        return null;
    }

    /**
     * Reads all departments first and only then starts creating teams, so an XML read failure
     * leaves the database without any new team.
     */
    private void doMigrateTeamXml() {
        try {
            // get old XML teams into separate collection
            Collection<TeamImpl> oldTeams = getTeamsFromXml().values();

            // An empty map covers a missing property and a blank value. Each of these is handled
            // as a new instance and gets the default team; XML that fails to parse throws instead.
            if (oldTeams.isEmpty()) {
                log.info("New instance - Create Default Tempo Team");
                // create default team with the default administrator and developer groups in it:

                createNewTeamInDb(
                        i18nResolver.getText("tempo-teams.upgrade.default.team.name"),
                        i18nResolver.getText("tempo-teams.upgrade.default.team.description"),
                        getDefaultAdministratorGroupName(groupRepository),
                        getDefaultDeveloperGroupName(groupRepository)
                );
            } else {
                // upgrade of existing instance, migrate old teams.
                for (TeamImpl t : oldTeams) {
                    log.info("Migrating team: " + t.getName());

                    // The XML carries no description, so each migrated team gets an empty summary;
                    // the order attribute parsed earlier is not passed on.
                    createNewTeamInDb(
                            t.getName(),
                            "",
                            t.getAdminGroup(),
                            t.getStaffGroup()
                    );
                }
            }

        } catch (Exception e) {
            // The IllegalStateException from getTeamsFromXml ends here, so the finish message
            // below is still logged.
            log.error(e);
        }
        log.info("Finished migrating teams.");

    }

    /**
     * Creates one team, then assigns the manager group as lead and the member group as member. Any
     * exception is logged with the team and group names, so a caller looping over many teams
     * continues with the next one.
     */
    private void createNewTeamInDb(String teamName, String summary, String managerGroup, String memberGroup) {
        TeamModelV1 newTeam = new TeamModelV1();
        newTeam.setName(teamName);
        newTeam.setSummary(summary);
        try {
            // The team must be stored first because both membership updates need its generated id.
            TeamModelV1 newTeamInDb = addTeam(newTeam);
            // Each role gets a one-element set; a department without an adminGroup attribute
            // passes a set holding the empty string.
            updateMembers(newTeamInDb.getId(), TeamRoleV1.Type.lead, TeamMemberInfoV1.Type.group, Sets.newHashSet(managerGroup));
            updateMembers(newTeamInDb.getId(), TeamRoleV1.Type.member, TeamMemberInfoV1.Type.group, Sets.newHashSet(memberGroup));
            log.info("Setting members in team " + newTeamInDb.getName() + ", managerGroup: " + managerGroup + ", memberGroup: " + memberGroup);
        } catch (Exception e) {
            log.error("Error creating new team for " + teamName + ", manager group: " + managerGroup + ", member group: " + memberGroup + ". Exception: " + e.getMessage());
        }
    }


    /**
     * Returns an empty map when the stored XML is missing or blank. Otherwise it parses the XML
     * with external entities and DTD loading off and returns one TeamImpl per distinct id. Any
     * failure, including a bad id or malformed XML, is rethrown as IllegalStateException, so a
     * partly read map is never returned.
     */
    private Map<Integer, TeamImpl> getTeamsFromXml() {
        HashMap<Integer, TeamImpl> teams = new HashMap<Integer, TeamImpl>();
        try {
            String teamXml = getTeamXml();
            if (StringUtils.isNotBlank(teamXml)) {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The trimmed string is encoded as UTF-8 bytes for the parser.
                Document document = builder.parse(new ByteArrayInputStream(teamXml.getBytes(CHARSET)));

                // Each direct child element of the root element is read as one department; the
                // text between them is skipped.
                NodeList departmentNodes = document.getDocumentElement().getChildNodes();
                for (int i = 0; i < departmentNodes.getLength(); i++) {
                    Node departmentNode = departmentNodes.item(i);
                    if (departmentNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    // An id that does not parse throws, and no team is returned.
                    int id = Integer.valueOf(getAttribute(departmentNode, ATTR_ID));
                    // Teams are keyed by id, so the first element with a given id wins and later
                    // duplicates are skipped; the map gives its values in no particular order.
                    if (!teams.containsKey(id)) {

                        String name = getAttribute(departmentNode, ATTR_NAME);
                        String adminGroup = getAttribute(departmentNode, ATTR_ADMINGROUP);
                        String staffGroup = getAttribute(departmentNode, ATTR_STAFFGROUP);
                        // Unlike the id, an order value that does not parse becomes -1 instead of
                        // failing the read.
                        int order = getAttributeInt(departmentNode, ATTR_ORDER);

                        TeamImpl department = new TeamImpl(id, name, adminGroup, staffGroup, order);
                        teams.put(id, department);
                    }
                }
            }
        } catch (Exception e) {
            // Wraps any parse, encoding or number error with the cause kept.
            throw new IllegalStateException("The stored department XML could not be read", e);
        }

        return teams;
    }

    /**
     * Returns the attribute's text, or an empty string when the node is null, has no attribute
     * map, or lacks the attribute; callers therefore never see null. For example, a department
     * with name="Ops" gives "Ops" for "name" and "" for "adminGroup".
     */
    public static String getAttribute(Node node, String attributeName) {
        if ((node == null) || (node.getAttributes() == null) ||
                (node.getAttributes().getNamedItem(attributeName) == null)
                ) {
            return "";
        }
        return node.getAttributes().getNamedItem(attributeName).getNodeValue();
    }

    /**
     * Parses an attribute as an int, falling back to -1. For example, order="3" gives 3, while a
     * missing attribute (read as "") or "x" gives -1.
     */
    private static int getAttributeInt(Node node, String name) {
        String s = getAttribute(node, name);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    // retrieve the team configuration xml
    private String getTeamXml() {
        // The key selects the department XML property of entity id 1 as a text property.
        Map key = generateTeamParameters(PROP_TEMPO_DEPARTMENT_XML);
        String xmlString = getString(key);

        // A missing property comes back as null and is turned into an empty string here, which
        // getTeamsFromXml treats as no stored teams.
        return StringUtils.trimToEmpty(xmlString);
    }

    /**
     * Reads the "value" column of the matching property row, or returns null when there is none.
     */
    public String getString(Map fields) {
        GenericValue value = get(fields);

        if (value != null) {
            return value.getString("value");
        } else {
            return null;
        }
    }

    /**
     * Finds the property entries that match all the given fields, then loads the value row with
     * the same id from the table that suits the property type. Returns null when no entry matches.
     */
    public GenericValue get(Map fields) {
        List<GenericValue> peList = delegator.findByAnd("OSPropertyEntry", fields, Lists.newArrayList("id"));

        GenericValue pe = null;
        if (peList != null && !peList.isEmpty()) {
            // The entries are ordered by id, so the last one, the highest id, is used when
            // duplicates exist; the duplicates are only warned about.
            pe = peList.get(peList.size() - 1);

            if (peList.size() > 1) {
                log.warn("Tempo: property entry has multiple values (" + peList.size() + "): " + fields);
            }
        }

        if (pe != null) {
            String tableName = getTableName(fields);

            // The value tables share the entry's id as their primary key, so a single-key lookup
            // finds the value.
            return delegator.findByPrimaryKey(tableName, Collections.singletonMap("id", pe.get("id")));
        }

        return null;
    }

    /**
     * Picks the value table from the "type" field: PROP_TYPE_TEXT gives OSPropertyText,
     * PROP_TYPE_NUMBER gives OSPropertyNumber, and any other or missing type gives
     * OSPropertyString. The department lookup always sends PROP_TYPE_TEXT.
     */
    private String getTableName(Map fields) {
        String tableName = "OSPropertyString";
        Integer fieldType = (Integer) fields.get("type");

        if ((fieldType != null) && (fieldType == PROP_TYPE_TEXT)) {
            tableName = "OSPropertyText";
        } else if ((fieldType != null) && (fieldType == PROP_TYPE_NUMBER)) {
            tableName = "OSPropertyNumber";
        }

        return tableName;
    }

    /**
     * The returned map is immutable and is used both as the findByAnd criteria and as input to
     * getTableName.
     */
    private Map generateTeamParameters(String key) {
        return ImmutableMap.of("entityName", ENTITY_TEMPO_DEPARTMENT, "entityId", Integer.valueOf(1), "propertyKey", key, "type", Integer.valueOf(PROP_TYPE_TEXT));
    }

    /**
     * Value holder for one parsed department element. The int id from the XML is widened to long.
     */
    public static class TeamImpl {

        private long id;
        private String name;

        private String adminGroup;
        private String staffGroup;
        private int order;

        public TeamImpl(int id, String name, String adminGroup, String staffGroup, int order) {
            this.id = id;
            this.name = name;
            this.adminGroup = adminGroup;
            this.staffGroup = staffGroup;
            this.order = order;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAdminGroup() {
            return adminGroup;
        }

        public String getStaffGroup() {
            return staffGroup;
        }

        /**
         * True only when the id is zero and no name was set.
         */
        public boolean isEmpty() {
            return (this.id == 0L) && (this.name == null);
        }

        public int getOrder() {
            return order;
        }
    }
}
