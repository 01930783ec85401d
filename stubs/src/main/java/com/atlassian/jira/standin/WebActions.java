// Stand-in for the host's web actions and page layout (Jira is not available here). Serves the
// <webwork1> actions of the plug-in's descriptor as /secure/<alias>[!<command>].jspa: the action is
// created with the plug-in's components, the request's parameters are set through its setters (a
// form's empty fields are not set), "!command" runs do<Command> (else execute), and the Velocity
// view of the result is rendered; a view that names a decorator is laid out as a page of the host
// (top navigation bar, the admin menu for "admin", the web resources the page required). HTTP
// Basic authentication as for REST, but a request without credentials is served as the anonymous
// user; a permission violation answers 401 (with the challenge) to the anonymous user, 403 to a
// user. Also serves the download resources of the <web-resource> modules under
// /download/resources/<complete key>/<name>, and users' avatars (their initial) under
// /secure/useravatar?ownerId=<user key>.
package com.atlassian.jira.standin;

import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.opensymphony.util.TextUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import webwork.action.Action;
import webwork.action.ActionSupport;

final class WebActions implements HttpHandler {
    private static final Pattern ACTION_PATH = Pattern.compile("/secure/([A-Za-z0-9_]+)(?:!([A-Za-z0-9_]+))?\\.jspa");
    private static final String PERMISSION_VIOLATION = "permissionviolation";

    private final Map<String, Class<?>> actions = new HashMap<>();
    private final Map<String, Map<String, String>> views = new HashMap<>();
    private final AutowireCapableBeanFactory beans;
    private final Map<String, String> passwords;
    private final JiraAuthenticationContext authenticationContext;

    WebActions(Element descriptor, AutowireCapableBeanFactory beans, Map<String, String> passwords) throws ClassNotFoundException {
        this.beans = beans;
        this.passwords = passwords;
        authenticationContext = beans.getBean(JiraAuthenticationContext.class);
        for (Element webwork : descriptor.elements("webwork1")) {
            for (Element action : webwork.element("actions").elements("action")) {
                String alias = action.attributeValue("alias");
                actions.put(alias, Class.forName(action.attributeValue("name")));
                Map<String, String> results = new HashMap<>();
                action.elements("view").forEach(view -> results.put(view.attributeValue("name"), view.getTextTrim()));
                views.put(alias, results);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (exchange.getRequestURI().getPath().startsWith("/download/resources/")) {
                download(exchange);
                return;
            }
            if (exchange.getRequestURI().getPath().equals("/secure/useravatar")) {
                avatar(exchange);
                return;
            }
            Matcher path = ACTION_PATH.matcher(exchange.getRequestURI().getPath());
            if (!path.matches() || !actions.containsKey(path.group(1))) {
                send(exchange, 404, "No such page");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ApplicationUser user = authorization == null ? null : authenticate(authorization);
            if (authorization != null && user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Jira\"");
                send(exchange, 401, "Wrong user name or password");
                return;
            }
            Map<String, List<String>> params = params(exchange);
            authenticationContext.setLoggedInUser(user);
            ExecutingHttpRequest.set(request(exchange, params, user));
            try {
                serve(exchange, path.group(1), path.group(2), params, user);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "The page failed: " + e);
            } finally {
                beans.getBean(PageBuilderService.class).drainResourceUrls();
                ExecutingHttpRequest.set(null);
                authenticationContext.setLoggedInUser(null);
            }
        }
    }

    private void serve(HttpExchange exchange, String alias, String command, Map<String, List<String>> params, ApplicationUser user) throws Exception {
        Object action = beans.createBean(actions.get(alias));
        setParameters(action, params);
        if (command != null) {
            ((ActionSupport) action).setCommand(command);
        }
        String result = ((Action) action).execute();
        String view = views.get(alias).get(result);
        if (view == null) {
            send(exchange, 500, "The action " + alias + " has no view for its result " + result);
            return;
        }
        Map<String, Object> context = new HashMap<>(JiraVelocityUtils.getDefaultVelocityParams(authenticationContext));
        context.put("action", action);
        String html = decorate(VelocityViews.render(view, context), user);
        int status = !PERMISSION_VIOLATION.equals(result) ? 200 : user == null ? 401 : 403;
        if (status == 401) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Jira\"");
        }
        send(exchange, status, html);
    }

    private ApplicationUser authenticate(String authorization) {
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        ApplicationUser user = credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0]))
                ? beans.getBean(UserManager.class).getUserByName(credentials[0]) : null;
        return user != null && user.isActive() ? user : null;
    }

    /**
     * Each parameter through the action's setter of its name, converted to the setter's type; a
     * value that does not convert is left unset.
     */
    private static void setParameters(Object action, Map<String, List<String>> params) throws Exception {
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            String setter = "set" + Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
            for (Method method : action.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    Object value = convert(param.getValue(), method.getParameterTypes()[0]);
                    if (value != null) {
                        try {
                            method.invoke(action, value);
                        } catch (InvocationTargetException e) {
                            throw (Exception) e.getCause();
                        }
                        break;
                    }
                }
            }
        }
    }

    private static Object convert(List<String> values, Class<?> type) {
        try {
            if (type == String.class) {
                return values.get(0);
            } else if (type == String[].class) {
                return values.toArray(new String[0]);
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(values.get(0).trim());
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(values.get(0).trim());
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(values.get(0).trim());
            } else if (type == Integer[].class) {
                return values.stream().map(v -> Integer.valueOf(v.trim())).toArray(Integer[]::new);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static Map<String, List<String>> params(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            addParams(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, List<String>> params, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            // A form's empty or blank field is dropped here, unlike a servlet container, where
            // getParameter gives "" for such a field. So the proxy's getParameter and
            // getParameterValues give null for it, and no setter of the action is called for it.
            if (!parts[0].isEmpty() && !value.isBlank()) {
                params.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(value);
            }
        }
    }

    /**
     * The request as the plug-in's code and views read it; the stand-in serves from the root.
     */
    private static HttpServletRequest request(HttpExchange exchange, Map<String, List<String>> params, ApplicationUser user) {
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(WebActions.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            return params.containsKey(args[0]) ? params.get(args[0]).get(0) : null;
                        case "getParameterValues":
                            return params.containsKey(args[0]) ? params.get(args[0]).toArray(new String[0]) : null;
                        case "getParameterNames":
                            return Collections.enumeration(params.keySet());
                        case "getContextPath":
                            // This is always the empty context path, where a servlet container
                            // gives the application's own path whenever it is not deployed at the
                            // root.
                            return "";
                        case "getRequestURI":
                            return exchange.getRequestURI().getPath();
                        case "getQueryString":
                            return exchange.getRequestURI().getRawQuery();
                        case "getMethod":
                            return exchange.getRequestMethod();
                        case "getHeader":
                            return exchange.getRequestHeaders().getFirst((String) args[0]);
                        case "getRemoteUser":
                            return user == null ? null : user.getName();
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]);
                        case "removeAttribute":
                            return attributes.remove(args[0]);
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return exchange.getRequestMethod() + " " + exchange.getRequestURI();
                        default:
                            // Every request method not handled above throws, where a servlet
                            // request implements all of them. A view or action that reads, for
                            // example, getSession, getCookies or getLocale fails with a 500 page
                            // here.
                            throw new UnsupportedOperationException("The stand-in's request has no " + method.getName());
                    }
                });
    }

    /**
     * A view with <meta name="decorator" content="..."> is laid out in the host's page: its title
     * and body with the top navigation bar (web items of system.top.navigation.bar, each with the
     * links of its web sections), the admin menu (admin_plugins_menu) for "admin", and the web
     * resources the page required.
     */
    private String decorate(String view, ApplicationUser user) {
        String decorator = meta(view, "decorator");
        if (decorator == null) {
            return view;
        }
        JiraHelper helper = new JiraHelper(ExecutingHttpRequest.get());
        Map<String, Object> fragmentContext = new HashMap<>(helper.getContextParams());
        fragmentContext.put("user", user);
        fragmentContext.put("helper", helper);
        WebInterfaceManager webInterfaceManager = beans.getBean(WebInterfaceManager.class);
        SimpleLinkManager linkManager = beans.getBean(SimpleLinkManager.class);
        List<Map<String, Object>> topNavigation = new ArrayList<>();
        for (WebItemModuleDescriptor item : webInterfaceManager.getDisplayableItems("system.top.navigation.bar", fragmentContext)) {
            topNavigation.add(menu(authenticationContext.getI18nHelper().getText(item.getWebLabel().getKey()), item.getLink().getRenderedUrl(fragmentContext),
                    sections(item.getKey(), fragmentContext, helper, user, webInterfaceManager, linkManager)));
        }
        Map<String, Object> page = new HashMap<>(JiraVelocityUtils.getDefaultVelocityParams(authenticationContext));
        page.put("titleHtml", match(view, "<title>(.*?)</title>"));
        page.put("bodyHtml", match(view, "(?s)<body[^>]*>(.*)</body>"));
        page.put("user", user);
        page.put("topNavigation", topNavigation);
        page.put("adminMenu", "admin".equals(decorator) ? sections("admin_plugins_menu", fragmentContext, helper, user, webInterfaceManager, linkManager) : null);
        page.put("activeTab", meta(view, "admin.active.tab"));
        page.put("resources", beans.getBean(PageBuilderService.class).drainResourceUrls());
        return VelocityViews.render("standin/page.vm", page);
    }

    private List<Map<String, Object>> sections(String location, Map<String, Object> context, JiraHelper helper, ApplicationUser user,
                                               WebInterfaceManager webInterfaceManager, SimpleLinkManager linkManager) {
        List<Map<String, Object>> sections = new ArrayList<>();
        for (WebSectionModuleDescriptor section : webInterfaceManager.getDisplayableSections(location, context)) {
            String label = section.getWebLabel() == null ? null : authenticationContext.getI18nHelper().getText(section.getWebLabel().getKey());
            sections.add(menu(label, null, linkManager.getLinksForSection(location + "/" + section.getKey(), user, helper)));
        }
        return sections;
    }

    private static Map<String, Object> menu(String label, String url, List<?> entries) {
        Map<String, Object> menu = new HashMap<>();
        menu.put("label", label);
        menu.put("url", url);
        menu.put("entries", entries);
        return menu;
    }

    private static String meta(String html, String name) {
        return match(html, "<meta name=\"" + Pattern.quote(name) + "\" content=\"([^\"]*)\"");
    }

    private static String match(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/download/resources/".length()).split("/", 2);
        for (WebResourceModuleDescriptor resource : beans.getBean(PluginAccessor.class).getEnabledModuleDescriptorsByClass(WebResourceModuleDescriptor.class)) {
            String location = parts.length == 2 && resource.getCompleteKey().equals(parts[0]) ? resource.getResourceLocation(parts[1]) : null;
            InputStream in = location == null ? null : WebActions.class.getClassLoader().getResourceAsStream(location);
            if (in != null) {
                try (in) {
                    byte[] body = in.readAllBytes();
                    // Every resource whose location does not end in ".css" is sent as JavaScript,
                    // even an image or font, where the host serves each resource with its own
                    // content type.
                    exchange.getResponseHeaders().add("Content-Type", location.endsWith(".css") ? "text/css" : "application/javascript");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                return;
            }
        }
        send(exchange, 404, "No such resource");
    }

    private void avatar(HttpExchange exchange) throws IOException {
        List<String> owner = params(exchange).getOrDefault("ownerId", List.of());
        ApplicationUser user = owner.isEmpty() ? null : beans.getBean(UserManager.class).getUserByKey(owner.get(0));
        String initial = user == null ? "?" : user.getDisplayName().substring(0, 1);
        byte[] body = ("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 48 48\"><circle cx=\"24\" cy=\"24\" r=\"24\" fill=\"#8993a4\"/>"
                + "<text x=\"24\" y=\"32\" font-size=\"24\" text-anchor=\"middle\" fill=\"#fff\">" + TextUtils.htmlEncode(initial) + "</text></svg>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "image/svg+xml");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
