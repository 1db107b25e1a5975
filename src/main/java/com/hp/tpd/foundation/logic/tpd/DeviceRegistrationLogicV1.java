/*
 * Keeps registered plugins by name in a sorted map, and each server plugin's services in a second
 * map keyed by plugin name, both per instance and in memory. Registering a plugin replaces any
 * plugin of the same name and drops that name's services. A service can only be registered under
 * an existing server plugin, and unregistering a plugin drops its services too. The typed getters
 * filter the one plugin map by subclass, while the appendUriInfo methods and getMegaMenu set each
 * item's href by resolving its uri against a base URI.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.registration.interfaces.RegistrationLogic;
import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredServerItemV1;
import com.hp.tpd.foundation.registration.model.megamenu.MegaMenuV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.logger.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.ws.rs.core.UriInfo;

/**
 * The registration logic of API version 1: the registrations are kept in memory, by name, until
 * unregistered or until the server stops.
 */
public class DeviceRegistrationLogicV1 implements RegistrationLogic {

    private static final Logger logger = Logger.getLogger(DeviceRegistrationLogicV1.class);

    /**
     * The skip-list map keeps plugins in name order, so getPlugins, getGuiPlugins and the items
     * inside each mega-menu group come out alphabetically.
     */
    private final Map<String, RegisteredItemV1> plugins = new ConcurrentSkipListMap<String, RegisteredItemV1>();

    /** The services of each server plugin that has any, by plugin name. */
    private final Map<String, Map<String, RegisteredServerItemV1>> services =
            new ConcurrentHashMap<String, Map<String, RegisteredServerItemV1>>();

    @Override
    public Collection<RegisteredItemV1> getPlugins() {
        // This is the map's live view, not a copy, so the caller sees later registrations.
        return plugins.values();
    }

    @Override
    public RegisteredItemV1 getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Collection<RegisteredGuiItemV1> getGuiPlugins() {
        List<RegisteredGuiItemV1> items = new ArrayList<RegisteredGuiItemV1>();
        // GUI and server plugins share one map, and instanceof picks out the GUI ones.
        for (RegisteredItemV1 item : plugins.values()) {
            if (item instanceof RegisteredGuiItemV1) {
                items.add((RegisteredGuiItemV1) item);
            }
        }
        return items;
    }

    @Override
    public RegisteredGuiItemV1 getGuiPlugin(String name) {
        RegisteredItemV1 item = plugins.get(name);
        // A name registered as the other kind yields null, just as an unknown name does.
        return item instanceof RegisteredGuiItemV1 ? (RegisteredGuiItemV1) item : null;
    }

    @Override
    public RegisteredServerItemV1 getServerPlugin(String name) {
        RegisteredItemV1 item = plugins.get(name);
        return item instanceof RegisteredServerItemV1 ? (RegisteredServerItemV1) item : null;
    }

    @Override
    public Collection<RegisteredServerItemV1> getServerPluginServices(String pluginName) {
        // Null marks an unknown server plugin; a plugin that exists but has no services gets an
        // empty collection from a throwaway map.
        if (getServerPlugin(pluginName) == null) {
            return null;
        }
        return services.getOrDefault(pluginName, new ConcurrentSkipListMap<String, RegisteredServerItemV1>()).values();
    }

    @Override
    public RegisteredServerItemV1 getServerPluginService(String pluginName, String serviceName) {
        // Unlike getServerPluginServices, this does not check the plugin itself, so a missing
        // services map alone gives null.
        Map<String, RegisteredServerItemV1> pluginServices = services.get(pluginName);
        return pluginServices == null ? null : pluginServices.get(serviceName);
    }

    @Override
    public RegisteredServerItemV1 registerServerPlugin(URI baseUri, RegisteredServerItemV1 item) throws BaseException {
        // The stored item and the returned one are the same object, so resolving after registering
        // also sets the href on the stored plugin.
        register(item);
        return resolve(baseUri, item);
    }

    @Override
    public RegisteredServerItemV1 registerServerPluginService(String pluginName, RegisteredItemV1 item)
            throws BaseException {
        if (getServerPlugin(pluginName) == null) {
            throw ErrorsUtil.makeObjectNotFound("server plugin", pluginName);
        }
        // Only the name and uri are copied into a new server item; any other fields of the given
        // item are not kept.
        RegisteredServerItemV1 service = new RegisteredServerItemV1();
        service.setName(item.getName());
        service.setUri(item.getUri());
        // The inner map is created with a plugin's first service, and a service registered under
        // an existing name replaces the old one.
        services.computeIfAbsent(pluginName, name -> new ConcurrentSkipListMap<String, RegisteredServerItemV1>())
                .put(service.getName(), service);
        logger.infof("Registered the service %s of the server plugin %s", service.getName(), pluginName);
        return service;
    }

    @Override
    public RegisteredGuiItemV1 registerGuiPlugin(RegisteredGuiItemV1 item) throws BaseException {
        register(item);
        return item;
    }

    /** Keeps the plugin under its name, in place of any plugin of that name and its services. */
    private void register(RegisteredItemV1 item) throws BaseException {
        plugins.put(item.getName(), item);
        // Dropping the services after the put means a server plugin re-registered under the same
        // name starts with none.
        services.remove(item.getName());
        logger.infof("Registered the plugin %s (%s)", item.getName(), item.getClass().getSimpleName());
    }

    @Override
    public void unregisterPlugin(String name) throws BaseException {
        // This accepts a plugin of any kind, whereas the GUI and server variants look up by kind,
        // so a name of the other kind is reported not found there.
        unregister(getPlugin(name), "plugin", name);
    }

    @Override
    public void unregisterGuiPlugin(String name) throws BaseException {
        unregister(getGuiPlugin(name), "GUI plugin", name);
    }

    @Override
    public void unregisterServerPlugin(String name) throws BaseException {
        unregister(getServerPlugin(name), "server plugin", name);
    }

    private void unregister(RegisteredItemV1 item, String type, String name) throws BaseException {
        // remove(name, item) removes the entry only while the map still holds this very item, so a
        // plugin re-registered under the name after the lookup survives and the call reports not
        // found.
        if (item == null || !plugins.remove(name, item)) {
            throw ErrorsUtil.makeObjectNotFound(type, name);
        }
        services.remove(name);
        logger.infof("Unregistered the %s %s", type, name);
    }

    @Override
    public void unregisterServerPluginService(String name, String serviceName) throws BaseException {
        Map<String, RegisteredServerItemV1> pluginServices = services.get(name);
        // A plugin with no services and an unknown service name both give not found, reported as
        // plugin/service.
        if (pluginServices == null || pluginServices.remove(serviceName) == null) {
            throw ErrorsUtil.makeObjectNotFound("service", name + "/" + serviceName);
        }
        logger.infof("Unregistered the service %s of the server plugin %s", serviceName, name);
    }

    @Override
    public <T extends RegisteredItemV1> T appendUriInfo(UriInfo uriInfo, T item) {
        return resolve(uriInfo.getBaseUri(), item);
    }

    /** Sets the item's href: its uri resolved against the base URI. */
    private static <T extends RegisteredItemV1> T resolve(URI baseUri, T item) {
        // URI.resolve appends a relative uri to the base, so a base of /api/ with the uri
        // plugins/a gives /api/plugins/a; an absolute uri stays as it is, and an item with no uri
        // gets a null href.
        item.setHref(item.getUri() == null ? null : baseUri.resolve(item.getUri()));
        return item;
    }

    @Override
    public Collection<RegisteredItemV1> appendUriInfoToItems(UriInfo uriInfo, Collection<RegisteredItemV1> items) {
        // Each item is changed in place, and the same collection is returned.
        items.forEach(item -> appendUriInfo(uriInfo, item));
        return items;
    }

    @Override
    public Collection<RegisteredGuiItemV1> appendUriInfoToGuiItems(UriInfo uriInfo,
            Collection<RegisteredGuiItemV1> items) {
        items.forEach(item -> appendUriInfo(uriInfo, item));
        return items;
    }

    @Override
    public Collection<RegisteredServerItemV1> appendUriInfoToServerItems(UriInfo uriInfo,
            Collection<RegisteredServerItemV1> items) {
        items.forEach(item -> appendUriInfo(uriInfo, item));
        return items;
    }

    /** The GUI plugins by category (a plugin without one is a group of its own). */
    @Override
    public MegaMenuV1 getMegaMenu(URI baseUri, String sessionToken) throws BaseException {
        // Any open session may read the menu, not only the local administrator.
        SessionCommunicator.checkSessionToken(sessionToken);
        MegaMenuV1 menu = new MegaMenuV1();
        for (RegisteredGuiItemV1 item : getGuiPlugins()) {
            // With a default, Objects.toString groups a plugin that has no category under its own
            // name, so plugin x without a category forms group x.
            menu.getGroups().computeIfAbsent(Objects.toString(item.getCategory(), item.getName()),
                    group -> new ArrayList<RegisteredGuiItemV1>()).add(resolve(baseUri, item));
        }
        return menu;
    }
}
