// Stand-in for the Jira host (Jira is not available here): the start. It creates the host's
// database and services, loads the plug-in's components into a Spring context, runs the
// plug-in's upgrade tasks and serves the plug-in's REST resources and screens over HTTP on
// 127.0.0.1, with the host's own issue, field and search resources and pages.
package com.atlassian.jira.standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.stub.H2ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.user.search.UserPickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.gadgets.StatisticsResource;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.rest.v2.issue.FieldResource;
import com.atlassian.jira.rest.v2.issue.IssueResource;
import com.atlassian.jira.rest.v2.search.SearchResource;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.StandInUser;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.issue.EditIssue;
import com.atlassian.jira.web.action.issue.IssueNavigator;
import com.atlassian.jira.web.action.issue.ViewIssue;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.internal.querydsl.schema.ProductSchemaProvider;
import com.atlassian.pocketknife.internal.querydsl.schema.SchemaProvider;
import com.atlassian.pocketknife.stub.QueryDslDatabaseAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.gson.Gson;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.sql.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Groups, memberships and permission grants come from host-data.json at every start and live only
 * in memory, so changes made to them at run time end with the process, while Jira keeps them in
 * its database.
 */
public class JiraStandIn implements AutoCloseable {
    public static final String PLUGIN_KEY = "com.pridedor.tempo-teams";
    private static final String AO_TABLE_PREFIX = "AO_AEFED0_";
    private static final String BUILD_NUMBER_SETTING = PLUGIN_KEY + ":build";

    private final JdbcConnectionPool dataSource;
    private final AnnotationConfigApplicationContext context;
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    public JiraStandIn(int port, String database) throws Exception {
        this(port, database, null);
    }

    /**
     * Settings: port (0 takes a free one), database (an H2 file path, or "mem" for a database
     * that lives as long as the process) and, optionally, a data file of an older version of the
     * plug-in to start from (see importOlderVersionData).
     */
    public JiraStandIn(int port, String database, String olderVersionData) throws Exception {
        Document descriptor = readXml("atlassian-plugin.xml");
        String url = "mem".equals(database) ? "jdbc:h2:mem:teams" + System.nanoTime() + ";DB_CLOSE_DELAY=-1" : "jdbc:h2:file:" + new File(database).getAbsolutePath();
        dataSource = JdbcConnectionPool.create(url, "sa", "");
        context = new AnnotationConfigApplicationContext();
        registerHostServices(descriptor);
        context.scan("com.pridedor");
        // The host is Jira: the Jira team permission provider is the one; the cloud one is not wired.
        context.removeBeanDefinition("tempoWorldTeamModulePermissionProvider");
        context.refresh();
        ComponentAccessor.registerOSGiComponents(type -> context.getBeanProvider(type).getIfAvailable());
        HostModules.load(descriptor.getDocumentElement(), context.getAutowireCapableBeanFactory());
        if (olderVersionData != null) {
            importOlderVersionData(olderVersionData);
        }
        context.getBean(CustomFieldManager.class).refresh();
        // Every issue is reindexed at each start, and again after the upgrade tasks, where Jira
        // keeps its index on disk between restarts.
        context.getBean(IssueIndexManager.class).reIndexIssueObjects(context.getBean(IssueManager.class).getIssueObjects(), false, false);
        org.dom4j.Element moduleDescriptor = dom4jDescriptor();
        registerModules(moduleDescriptor);
        runUpgradeTasks(descriptor);
        // The tasks may write values without a reindex (task 11's INHERIT): the index follows them.
        context.getBean(IssueIndexManager.class).reIndexIssueObjects(context.getBean(IssueManager.class).getIssueObjects(), false, false);
        context.getBean(PluginAccessor.class).enablePlugin(PLUGIN_KEY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        for (Element rest : elements(descriptor.getDocumentElement(), "rest")) {
            serveRest(rest);
        }
        serveHost("/rest/api/2", FieldResource.class, IssueResource.class, SearchResource.class, new UserAdministrationResource(context.getBean(UserManager.class),
                context.getBean(GroupManager.class), context.getBean(GlobalPermissionManager.class), context.getBean(JiraAuthenticationContext.class), passwords));
        serveHost("/rest/gadget/1.0", StatisticsResource.class);
        serveHost("/browse", ViewIssue.class);
        serveHost("/secure/EditIssue.jspa", EditIssue.class);
        serveHost("/secure/IssueNavigator.jspa", IssueNavigator.class);
        WebActions screens = new WebActions(moduleDescriptor, context.getAutowireCapableBeanFactory(), passwords);
        server.createContext("/secure/", screens);
        server.createContext("/download/resources/", screens);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        JiraStandIn host = new JiraStandIn(Integer.getInteger("teams.port", 2990), System.getProperty("teams.db", "target/teams-db/teams"),
                System.getProperty("teams.import"));
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        System.out.println("Serving on http://127.0.0.1:" + host.getPort() + "/rest/teams/2/team");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    @Override
    public void close() {
        server.stop(0);
        context.close();
        dataSource.dispose();
    }

    private void registerHostServices(Document descriptor) throws Exception {
        HostData data = new Gson().fromJson(new InputStreamReader(resource("host-data.json"), StandardCharsets.UTF_8), HostData.class);
        EventPublisher eventPublisher = new EventPublisher();
        UserManager userManager = new UserManager(eventPublisher);
        GroupManager groupManager = new GroupManager(userManager, eventPublisher);
        for (HostData.User user : data.users) {
            userManager.addUser(new StandInUser(user.key, user.name, user.displayName, user.email, user.active));
            passwords.put(user.name, user.password);
        }
        data.groups.forEach((group, members) -> {
            groupManager.createGroup(group);
            members.forEach(member -> groupManager.addUserToGroup(member, group));
        });
        ApplicationRoleManager applicationRoleManager = new ApplicationRoleManager(groupManager);
        data.applicationAccessGroups.forEach(applicationRoleManager::addAccessGroup);
        GlobalPermissionManager globalPermissionManager = new GlobalPermissionManager(groupManager);
        data.globalPermissions.forEach((permission, groups) -> groups.forEach(group -> globalPermissionManager.grant(permission, group)));
        ProjectManager projectManager = new ProjectManager();
        data.projects.forEach(project -> projectManager.createProject(project.id, project.key, project.name));
        VersionManager versionManager = new VersionManager();
        data.versions.forEach(v -> versionManager.createVersion(v.id, projectManager.getProjectObj(v.projectId), v.name, v.description,
                date(v.startDate), date(v.releaseDate), v.archived, v.released));
        PermissionManager permissionManager = new PermissionManager(projectManager, groupManager);
        data.projectPermissions.forEach((permission, groups) -> groups.forEach(group -> permissionManager.grant(permission, group)));
        OfBizDelegator ofBizDelegator = new OfBizDelegator(dataSource);
        IssueManager issueManager = new IssueManager(ofBizDelegator);
        CustomFieldManager customFieldManager = new CustomFieldManager(ofBizDelegator);
        for (HostData.Issue issue : data.issues) {
            issueManager.createIssue(issue.id, issue.key, issue.summary, projectManager.getProjectObjects().stream()
                    .filter(project -> project.getKey().equals(issue.project)).findFirst().orElseThrow(), issueManager.getIssueObject(issue.parent));
        }
        IssueIndexManager issueIndexManager = new IssueIndexManager(customFieldManager);
        JqlOperandResolver jqlOperandResolver = new JqlOperandResolver();

        H2ActiveObjects activeObjects = new H2ActiveObjects(dataSource, AO_TABLE_PREFIX, entityTypes(descriptor));
        activeObjects.createSchema();

        ComponentAccessor.register(UserManager.class, userManager);
        context.registerBean(DataSource.class, () -> dataSource);
        context.registerBean(UserManager.class, () -> userManager);
        context.registerBean(GroupManager.class, () -> groupManager);
        I18nResolver i18nResolver = new I18nResolver(i18nLocation(descriptor) + ".properties");
        JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext(new I18nHelper(i18nResolver));
        ComponentAccessor.register(JiraAuthenticationContext.class, authenticationContext);
        ComponentAccessor.register(GlobalPermissionManager.class, globalPermissionManager);
        context.registerBean(JiraAuthenticationContext.class, () -> authenticationContext);
        context.registerBean(ApplicationRoleManager.class, () -> applicationRoleManager);
        context.registerBean(GlobalPermissionManager.class, () -> globalPermissionManager);
        context.registerBean(ProjectManager.class, () -> projectManager);
        context.registerBean(PermissionManager.class, () -> permissionManager);
        context.registerBean(VersionManager.class, () -> versionManager);
        context.registerBean(IssueManager.class, () -> issueManager);
        context.registerBean(CustomFieldManager.class, () -> customFieldManager);
        context.registerBean(FieldLayoutManager.class, FieldLayoutManager::new);
        context.registerBean(IssueIndexManager.class, () -> issueIndexManager);
        context.registerBean(JqlOperandResolver.class, () -> jqlOperandResolver);
        context.registerBean(SearchService.class, () -> new SearchService(issueManager, customFieldManager, issueIndexManager, jqlOperandResolver, permissionManager));
        context.registerBean(ProjectService.class, () -> new ProjectService(projectManager, permissionManager));
        context.registerBean(IssueService.class, () -> new IssueService(customFieldManager, context.getBean(FieldLayoutManager.class), issueIndexManager, permissionManager));
        context.registerBean(CustomFieldValuePersister.class, () -> new CustomFieldValuePersister(ofBizDelegator));
        context.registerBean(GenericConfigManager.class, GenericConfigManager::new);
        context.registerBean(TextFieldCharacterLengthValidator.class, TextFieldCharacterLengthValidator::new);
        context.registerBean(FieldVisibilityManager.class, FieldVisibilityManager::new);
        context.registerBean(CustomFieldInputHelper.class, () -> new CustomFieldInputHelper(customFieldManager));
        context.registerBean(VelocityTemplatingEngine.class, VelocityTemplatingEngine::new);
        context.registerBean(AvatarService.class, AvatarService::new);
        context.registerBean(UserHistoryManager.class, UserHistoryManager::new);
        ApplicationProperties applicationProperties = new ApplicationProperties();
        context.registerBean(ApplicationProperties.class, () -> applicationProperties);
        context.registerBean(UserPickerSearchService.class, () -> new UserPickerSearchService(userManager, applicationProperties, globalPermissionManager));
        context.registerBean(EventPublisher.class, () -> eventPublisher);
        context.registerBean(PluginAccessor.class, () -> new PluginAccessor(eventPublisher));
        context.registerBean(OfBizDelegator.class, () -> ofBizDelegator);
        context.registerBean(ManagedConfigurationItemService.class, () -> new ManagedConfigurationItemService(ofBizDelegator));
        context.registerBean(FieldScreenManager.class, () -> new FieldScreenManager(ofBizDelegator));
        context.registerBean(PluginLicenseManager.class, PluginLicenseManager::new);
        context.registerBean(PluginSettingsFactory.class, () -> new PluginSettingsFactory(dataSource));
        context.registerBean(I18nResolver.class, () -> i18nResolver);
        context.registerBean(ActiveObjects.class, () -> activeObjects);
        context.registerBean(ProductSchemaProvider.class, ProductSchemaProvider::new);
        // the screens: web fragments, links, web resources, wiki text, the host's version
        context.registerBean(WebInterfaceManager.class, () -> new WebInterfaceManager(context.getBean(PluginAccessor.class), authenticationContext));
        context.registerBean(SimpleLinkManager.class, () -> new SimpleLinkManager(context.getBean(WebInterfaceManager.class), authenticationContext));
        context.registerBean(PageBuilderService.class, () -> new PageBuilderService(context.getBean(PluginAccessor.class)));
        context.registerBean(RendererManager.class, RendererManager::new);
        context.registerBean(BuildUtilsInfo.class, BuildUtilsInfoImpl::new);
        context.registerBean(DatabaseAccessor.class, () -> new QueryDslDatabaseAccessor(dataSource, context.getBean(SchemaProvider.class)));
    }

    private static java.util.Date date(String ansi) {
        return ansi == null ? null : java.sql.Date.valueOf(ansi);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends net.java.ao.RawEntity<?>>[] entityTypes(Document descriptor) throws ClassNotFoundException {
        List<Class<?>> types = new ArrayList<>();
        for (Element ao : elements(descriptor.getDocumentElement(), "ao")) {
            for (Element entity : elements(ao, "entity")) {
                types.add(Class.forName(entity.getTextContent().trim()));
            }
        }
        return types.toArray(new Class[0]);
    }

    private static String i18nLocation(Document descriptor) {
        for (Element resource : elements(descriptor.getDocumentElement(), "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                return resource.getAttribute("location");
            }
        }
        throw new IllegalStateException("The plug-in descriptor names no i18n resource");
    }

    /**
     * Loads the data of an older version of the plug-in (a JSON file, or a resource of the
     * stand-in) while no upgrade task has run on the database yet: "ofbiz" rows of the host's
     * entities, "ao" rows of the plug-in's tables and "pluginSettings".
     */
    @SuppressWarnings("unchecked")
    private void importOlderVersionData(String location) throws Exception {
        File file = new File(location);
        Map<String, Map<String, Object>> data;
        try (InputStream in = file.exists() ? new FileInputStream(file) : resource(location)) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
        PluginSettings settings = context.getBean(PluginSettingsFactory.class).createGlobalSettings();
        if (settings.get(BUILD_NUMBER_SETTING) != null) {
            return;
        }
        OfBizDelegator delegator = context.getBean(OfBizDelegator.class);
        data.getOrDefault("ofbiz", Map.of()).forEach((entity, rows) -> ((List<Map<String, Object>>) rows)
                .forEach(row -> delegator.createValue(entity, wholeNumbers(row))));
        try (Connection connection = dataSource.getConnection()) {
            for (Map.Entry<String, Object> table : data.getOrDefault("ao", Map.of()).entrySet()) {
                for (Map<String, Object> row : (List<Map<String, Object>>) table.getValue()) {
                    String sql = "INSERT INTO \"" + AO_TABLE_PREFIX + table.getKey() + "\" (\"" + String.join("\", \"", row.keySet())
                            + "\") VALUES (" + String.join(", ", Collections.nCopies(row.size(), "?")) + ")";
                    try (PreparedStatement insert = connection.prepareStatement(sql)) {
                        int i = 1;
                        for (Object value : wholeNumbers(row).values()) {
                            insert.setObject(i++, value);
                        }
                        insert.executeUpdate();
                    }
                }
            }
        }
        data.getOrDefault("pluginSettings", Map.of()).forEach(settings::put);
    }

    // JSON numbers are read as doubles; whole ones become longs, as the host's ids are.
    private static Map<String, Object> wholeNumbers(Map<String, Object> row) {
        Map<String, Object> result = new LinkedHashMap<>();
        row.forEach((key, value) -> result.put(key, value instanceof Double && (Double) value % 1 == 0 ? (Object) ((Double) value).longValue() : value));
        return result;
    }

    private static org.dom4j.Element dom4jDescriptor() throws Exception {
        try (InputStream in = resource("atlassian-plugin.xml")) {
            return new org.dom4j.io.SAXReader().read(in).getRootElement();
        }
    }

    /**
     * Creates the modules of the host's module types (web items, sections, panels, link
     * factories, web resources) and of the descriptor's own (<module-type key class>): one module
     * descriptor per element, its constructor given the plug-in's components and a module factory,
     * initialised from its element, and kept in the plug-in registry.
     */
    private void registerModules(org.dom4j.Element root) throws Exception {
        String version = root.element("plugin-info").elementTextTrim("version");
        Plugin plugin = new Plugin() {
            public String getKey() {
                return PLUGIN_KEY;
            }

            public PluginInformation getPluginInformation() {
                return new PluginInformation(version);
            }
        };
        context.getBean(PluginAccessor.class).installPlugin(plugin);
        Map<String, String> moduleTypes = new LinkedHashMap<>(Map.of("web-item", WebItemModuleDescriptor.class.getName(),
                "web-section", WebSectionModuleDescriptor.class.getName(), "web-panel", WebPanelModuleDescriptor.class.getName(),
                "simple-link-factory", SimpleLinkFactoryModuleDescriptor.class.getName(), "web-resource", WebResourceModuleDescriptor.class.getName()));
        root.elements("module-type").forEach(moduleType -> moduleTypes.put(moduleType.attributeValue("key"), moduleType.attributeValue("class")));
        for (Map.Entry<String, String> moduleType : moduleTypes.entrySet()) {
            Class<?> type = Class.forName(moduleType.getValue());
            Constructor<?> constructor = Arrays.stream(type.getConstructors())
                    .filter(c -> Arrays.stream(c.getParameterTypes()).allMatch(p -> p == ModuleFactory.class || context.getBeanProvider(p).getIfAvailable() != null))
                    .findFirst().orElseThrow(() -> new IllegalStateException("No constructor of " + type + " can be served"));
            for (org.dom4j.Element element : root.elements(moduleType.getKey())) {
                Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                        .map(p -> p == ModuleFactory.class ? new ContextModuleFactory() : context.getBean(p)).toArray();
                AbstractModuleDescriptor<?> module = (AbstractModuleDescriptor<?>) constructor.newInstance(arguments);
                module.init(plugin, element);
                context.getBean(PluginAccessor.class).addModuleDescriptor(PLUGIN_KEY, module);
            }
        }
    }

    /**
     * Creates a module's class with the plug-in's components injected; no class, no module.
     */
    private final class ContextModuleFactory implements ModuleFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) {
            try {
                return name == null ? null : (T) context.getAutowireCapableBeanFactory().createBean(Class.forName(name));
            } catch (ClassNotFoundException e) {
                throw new PluginParseException("No module class " + name);
            }
        }
    }

    /**
     * Runs, in build-number order, each upgrade task whose build number is above the one kept in
     * plugin settings, and keeps the last one run there, as the host does.
     */
    private void runUpgradeTasks(Document descriptor) throws Exception {
        PluginSettings settings = context.getBean(PluginSettingsFactory.class).createGlobalSettings();
        List<PluginUpgradeTask> tasks = new ArrayList<>();
        for (Element task : elements(descriptor.getDocumentElement(), "upgrade-task")) {
            tasks.add((PluginUpgradeTask) context.getAutowireCapableBeanFactory().createBean(Class.forName(task.getAttribute("class"))));
        }
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        Object stored = settings.get(BUILD_NUMBER_SETTING);
        int buildNumber = stored == null ? 0 : Integer.parseInt(stored.toString());
        // The tasks run as the administrator who installs the plug-in.
        JiraAuthenticationContext authenticationContext = context.getBean(JiraAuthenticationContext.class);
        authenticationContext.setLoggedInUser(context.getBean(UserManager.class).getAllUsers().stream()
                .filter(user -> context.getBean(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.ADMINISTER, user))
                .min(Comparator.comparing(ApplicationUser::getKey)).orElse(null));
        try {
            for (PluginUpgradeTask task : tasks) {
                if (task.getBuildNumber() > buildNumber) {
                    System.out.println("Upgrade task " + task.getBuildNumber() + ": " + task.getShortDescription());
                    task.doUpgrade();
                    buildNumber = task.getBuildNumber();
                    settings.put(BUILD_NUMBER_SETTING, String.valueOf(buildNumber));
                }
            }
        } finally {
            authenticationContext.setLoggedInUser(null);
        }
    }

    /**
     * Serves the REST resources and providers of the module's packages under
     * /rest/{path}/{version}; the resources are created with their components injected.
     */
    private void serveRest(Element rest) throws Exception {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        List<Object> resources = new ArrayList<>();
        for (Element restPackage : elements(rest, "package")) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(restPackage.getTextContent().trim())) {
                Class<?> type = Class.forName(candidate.getBeanClassName());
                Object bean = context.getBeanProvider(type).getIfAvailable();
                resources.add(bean != null ? bean : type);
            }
        }
        serveHost("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"), resources.toArray());
    }

    /**
     * JSON as the host binds it: Jackson and JAXB annotations; request bodies may fill fields that
     * have no setter, and properties the bean lacks are ignored. A body that is no JSON of the
     * bean gets 400.
     */
    @Provider
    public static final class JsonMapping implements ContextResolver<ObjectMapper> {
        private final ObjectMapper mapper = new ObjectMapper();

        JsonMapping() {
            mapper.setAnnotationIntrospector(new AnnotationIntrospector.Pair(new JacksonAnnotationIntrospector(), new JaxbAnnotationIntrospector()));
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.setDeserializationConfig(mapper.getDeserializationConfig().withVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY));
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }

    /**
     * Serves REST resources and pages under the path, with the host's JSON binding and
     * authentication; a resource given as its class is created with its dependencies injected.
     */
    private void serveHost(String path, Object... resources) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        for (Object resource : resources) {
            config.getSingletons().add(resource instanceof Class ? context.getAutowireCapableBeanFactory().createBean((Class<?>) resource) : resource);
        }
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        config.getSingletons().add(new JsonMapping());
        config.getSingletons().add(new EmptyBodyAsNoEntity());
        config.getSingletons().add(new JsonMappingExceptionMapper());
        config.getSingletons().add(new JsonParseExceptionMapper());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        server.createContext(path, ContainerFactory.createContainer(HttpHandler.class, config)).getFilters().add(new BasicAuthentication());
    }

    /**
     * As the host binds JSON: an empty request body gives the resource no entity (null) rather
     * than an error.
     */
    @Provider
    @Consumes(MediaType.APPLICATION_JSON)
    public static final class EmptyBodyAsNoEntity extends JacksonJsonProvider {
        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                               MultivaluedMap<String, String> headers, InputStream entityStream) throws IOException {
            PushbackInputStream body = new PushbackInputStream(entityStream);
            int first = body.read();
            if (first == -1) {
                return null;
            }
            body.unread(first);
            return super.readFrom(type, genericType, annotations, mediaType, headers, body);
        }
    }

    /**
     * HTTP Basic authentication against the stand-in's users: the user is the logged-in user of
     * the request. As in the host, the plug-in's REST resources allow no anonymous access: a
     * request without valid credentials, or an inactive user's, gets 401.
     */
    private final class BasicAuthentication extends Filter {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            JiraAuthenticationContext authenticationContext = context.getBean(JiraAuthenticationContext.class);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String[] credentials = authorization != null && authorization.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                    : new String[0];
            ApplicationUser user = credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0]))
                    ? context.getBean(UserManager.class).getUserByName(credentials[0]) : null;
            // Every path served through serveHost, the host's /rest/api/2, /browse and issue
            // screens included, needs Basic credentials here, while Jira also accepts a session
            // cookie and lets anonymous requests reach host resources and pages that permit them.
            if (user == null || !user.isActive()) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Jira\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            authenticationContext.setLoggedInUser(user);
            try {
                chain.doFilter(exchange);
            } catch (RuntimeException e) {
                // An exception no mapper answers is a server error, as in the host.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            } finally {
                authenticationContext.setLoggedInUser(null);
            }
        }

        @Override
        public String description() {
            return "HTTP Basic authentication";
        }
    }

    /** The child elements of that name. */
    static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName())) {
                result.add((Element) children.item(i));
            }
        }
        return result;
    }

    private static Document readXml(String name) throws Exception {
        try (InputStream in = resource(name)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static InputStream resource(String name) {
        InputStream in = JiraStandIn.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("Missing resource " + name);
        }
        return in;
    }

    /**
     * The stand-in's seed data (host-data.json).
     */
    private static final class HostData {
        List<User> users;
        Map<String, List<String>> groups;
        List<String> applicationAccessGroups;
        Map<String, List<String>> globalPermissions;
        Map<String, List<String>> projectPermissions;
        List<Project> projects;
        List<Version> versions = List.of();
        List<Issue> issues = List.of();

        static final class User {
            String key;
            String name;
            String displayName;
            String email;
            String password;
            boolean active = true;
        }

        static final class Issue {
            long id;
            String key;
            String summary;
            String project;
            String parent;
        }

        static final class Project {
            long id;
            String key;
            String name;
        }

        static final class Version {
            long id;
            long projectId;
            String name;
            String description;
            String startDate;
            String releaseDate;
            boolean archived;
            boolean released;
        }
    }
}
