package com.hp.tpd.foundation.logic.registration.interfaces;

import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredServerItemV1;
import com.hp.tpd.foundation.registration.model.megamenu.MegaMenuV1;
import com.hp.tpd.share.BaseException;

import java.net.URI;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

/**
 * The registry of plugins: GUI plugins and server plugins (all plugins share one name space),
 * each server plugin with its named services. A getter answers null for an unknown name; an
 * unregister of an unknown name is a 404.
 */
public interface RegistrationLogic {

    /** The plugins of every kind. */
    Collection<RegisteredItemV1> getPlugins() throws BaseException;

    RegisteredItemV1 getPlugin(String name) throws BaseException;

    Collection<RegisteredGuiItemV1> getGuiPlugins() throws BaseException;

    RegisteredGuiItemV1 getGuiPlugin(String name) throws BaseException;

    RegisteredServerItemV1 getServerPlugin(String name) throws BaseException;

    /** The services of the server plugin, null when there is no such plugin. */
    Collection<RegisteredServerItemV1> getServerPluginServices(String pluginName) throws BaseException;

    RegisteredServerItemV1 getServerPluginService(String pluginName, String serviceName) throws BaseException;

    /** Registers (or registers again) the plugin; answers it with its address under baseUri. */
    RegisteredServerItemV1 registerServerPlugin(URI baseUri, RegisteredServerItemV1 item) throws BaseException;

    /** Registers the service of the server plugin (404 for an unknown plugin); answers the service. */
    RegisteredServerItemV1 registerServerPluginService(String pluginName, RegisteredItemV1 item) throws BaseException;

    RegisteredGuiItemV1 registerGuiPlugin(RegisteredGuiItemV1 item) throws BaseException;

    void unregisterPlugin(String name) throws BaseException;

    void unregisterGuiPlugin(String name) throws BaseException;

    void unregisterServerPlugin(String name) throws BaseException;

    void unregisterServerPluginService(String name, String serviceName) throws BaseException;

    /** Sets the item's href: its uri as the client of the request reaches it. */
    <T extends RegisteredItemV1> T appendUriInfo(UriInfo uriInfo, T item) throws BaseException;

    Collection<RegisteredItemV1> appendUriInfoToItems(UriInfo uriInfo, Collection<RegisteredItemV1> items)
            throws BaseException;

    Collection<RegisteredGuiItemV1> appendUriInfoToGuiItems(UriInfo uriInfo, Collection<RegisteredGuiItemV1> items)
            throws BaseException;

    Collection<RegisteredServerItemV1> appendUriInfoToServerItems(UriInfo uriInfo,
            Collection<RegisteredServerItemV1> items) throws BaseException;

    /** The mega menu of the session (401 for a token that is not a session's). */
    MegaMenuV1 getMegaMenu(URI baseUri, String sessionToken) throws BaseException;
}
