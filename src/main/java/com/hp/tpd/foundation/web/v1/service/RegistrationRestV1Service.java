/*
 * Exposes the plugin registry over REST under /registrationservice: listing, fetching, registering
 * and unregistering plugins, GUI plugins, server plugins and the services under a server plugin,
 * plus the mega menu. Every endpoint resolves a RegistrationLogic module from the X-API-Version
 * header and hands the work to it. Read endpoints fetch items first and then pass them back to the
 * logic with the request's UriInfo to add URI data. ServerResource helpers turn the results into
 * responses: a null lookup becomes 404, a registration becomes a created response, an
 * unregistration becomes no content. The Authorization header is accepted everywhere, but only the
 * mega menu forwards it.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.logic.registration.interfaces.RegistrationLogic;
import com.hp.tpd.foundation.registration.interfaces.RegistrationRestV1;
import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredServerItemV1;
import com.hp.tpd.foundation.registration.model.megamenu.MegaMenuV1;
import com.hp.tpd.foundation.resteasy.filters.Audited;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.web.annotations.RegisterService;
import com.hp.tpd.share.web.wrappers.list.WrappersList;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The class holds no fields, so each request's result depends only on its headers, path
 * parameters, body and the logic module resolved for it.
 */
@Path(value = "/registrationservice")
@Audited
@Logged
@NotNeedUserPreferences
@RegisterService("registrationservice")
public class RegistrationRestV1Service extends ServerResource implements RegistrationRestV1 {

    /**
     * Resolves the version-specific logic through the inherited generic lookup; its declared
     * BaseException is not caught by any endpoint and propagates unchanged.
     */
    private RegistrationLogic getLogicModule(String apiVersion) throws BaseException {
        return getLogicModule(apiVersion, RegistrationLogic.class);
    }

    @Override
    public Response getPlugins(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken, @Context UriInfo uriInfo)
            throws BaseException {

        // The lookup runs again before each logic step, once per call rather than once per
        // request.
        Collection<RegisteredItemV1> plugins = getLogicModule(apiVersion).getPlugins();
        // The returned collection replaces the original, so URI data is whatever the logic puts in
        // the collection it hands back.
        plugins = getLogicModule(apiVersion).appendUriInfoToItems(uriInfo, plugins);
        // Copied into a new ArrayList so the wrapper receives a list whatever Collection type the
        // logic returned.
        WrappersList<RegisteredItemV1> wrappedPlugins = new WrappersList<RegisteredItemV1>(
                new ArrayList<RegisteredItemV1>(plugins));
        return okResponse(wrappedPlugins);
    }

    @Override
    public Response registerServerPlugin(@HeaderParam(value = "X-API-Version") String apiVersion,
            @HeaderParam(value = "Authorization") String sessionToken, @Context UriInfo uriInfo,
            RegisteredServerItemV1 item) throws BaseException {
        // Server plugin registration gives the logic the request's base URI, which GUI
        // registration does not.
        RegisteredServerItemV1 regItem = getLogicModule(apiVersion).registerServerPlugin(uriInfo.getBaseUri(), item);
        // The name for the created response comes from the request body item, not from the
        // returned regItem, together with the request's absolute path.
        return createdResponse(regItem, uriInfo.getAbsolutePath().toString(), new String[] { item.getName() });
    }

    @Override
    public Response registerServerPluginService(@HeaderParam(value = "X-API-Version") String apiVersion,
            @HeaderParam(value = "Authorization") String sessionToken, @Context UriInfo uriInfo,
            @PathParam(value = "name") String pluginName, RegisteredItemV1 item) throws BaseException {
        // pluginName from the path picks the parent plugin, and the body item describes the
        // service being added to it.
        RegisteredServerItemV1 regItem = getLogicModule(apiVersion).registerServerPluginService(pluginName, item);
        return createdResponse(regItem, uriInfo.getAbsolutePath().toString(), new String[] { item.getName() });
    }

    @Override
    public Response registerGuiPlugin(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken,
            @Context UriInfo uriInfo, RegisteredGuiItemV1 item) throws BaseException {
        RegisteredGuiItemV1 regItem = getLogicModule(apiVersion).registerGuiPlugin(item);
        return createdResponse(regItem, uriInfo.getAbsolutePath().toString(), new String[] { item.getName() });
    }

    @Override
    public Response getPlugin(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken, @Context UriInfo uriInfo,
            @PathParam(value = "name") String name) throws BaseException {
        // A null result means no plugin with that name, answered with 404; URI data is added only
        // once an item was found.
        RegisteredItemV1 regItem = getLogicModule(apiVersion).getPlugin(name);
        if (regItem == null) {
            return statusResponse(Response.Status.NOT_FOUND, "No Plugins found registered with name " + name);
        }
        regItem = getLogicModule(apiVersion).appendUriInfo(uriInfo, regItem);
        return okResponse(regItem);
    }

    @Override
    public Response getGuiPlugins(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken,
            @Context UriInfo uriInfo) throws BaseException {
        Collection<RegisteredGuiItemV1> regItems = getLogicModule(apiVersion).getGuiPlugins();
        // Only null gives 404 here; an empty collection passes through as a 200 response.
        if (regItems == null) {
            return statusResponse(Response.Status.NOT_FOUND, "No Plugins found registered");
        }
        regItems = getLogicModule(apiVersion).appendUriInfoToGuiItems(uriInfo, regItems);
        // Unlike the plugin and service lists, the GUI list is returned as-is, not inside a
        // WrappersList.
        return okResponse(regItems);
    }

    @Override
    public Response getGuiPlugin(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken,
            @Context UriInfo uriInfo, @PathParam(value = "name") String name) throws BaseException {
        RegisteredGuiItemV1 regItem = getLogicModule(apiVersion).getGuiPlugin(name);
        if (regItem == null) {
            return statusResponse(Response.Status.NOT_FOUND, "No Plugins found registered with name " + name);
        }
        regItem = getLogicModule(apiVersion).appendUriInfo(uriInfo, regItem);
        return okResponse(regItem);
    }

    @Override
    public Response getServerPlugin(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken,
            @Context UriInfo uriInfo, @PathParam(value = "name") String name) throws BaseException {
        RegisteredServerItemV1 regItem = getLogicModule(apiVersion).getServerPlugin(name);
        if (regItem == null) {
            return statusResponse(Response.Status.NOT_FOUND, "No Plugins found registered with name " + name);
        }
        regItem = getLogicModule(apiVersion).appendUriInfo(uriInfo, regItem);
        return okResponse(regItem);
    }

    @Override
    public Response getServerPluginServices(@HeaderParam(value = "X-API-Version") String apiVersion,
            @HeaderParam(value = "Authorization") String sessionToken, @Context UriInfo uriInfo, @PathParam(value = "name") String pluginName)
                    throws BaseException {
        // A null collection is read as the parent plugin being absent, so the 404 message names
        // pluginName.
        Collection<RegisteredServerItemV1> services = getLogicModule(apiVersion).getServerPluginServices(pluginName);
        if (services == null) {
            return statusResponse(Response.Status.NOT_FOUND, "No services since there were no Plugins found registered with name " + pluginName);
        }
        services = getLogicModule(apiVersion).appendUriInfoToServerItems(uriInfo, services);
        // Wrapped the same way as the full plugin list, via an ArrayList copy.
        WrappersList<RegisteredServerItemV1> wrappedPlugins = new WrappersList<RegisteredServerItemV1>(
                new ArrayList<RegisteredServerItemV1>(services));
        return okResponse(wrappedPlugins);
    }

    @Override
    public Response getServerPluginService(@HeaderParam(value = "X-API-Version") String apiVersion,
            @HeaderParam(value = "Authorization") String sessionToken, @Context UriInfo uriInfo, @PathParam(value = "name") String pluginName,
            @PathParam(value = "serviceName") String serviceName) throws BaseException {
        // Needs both path parameters; any null result gives 404, and the message mentions only
        // pluginName.
        RegisteredServerItemV1 service = getLogicModule(apiVersion).getServerPluginService(pluginName, serviceName);
        if (service == null) {
            return statusResponse(Response.Status.NOT_FOUND, "No services since there were no Plugins found registered with name " + pluginName);
        }
        service = getLogicModule(apiVersion).appendUriInfo(uriInfo, service);
        return okResponse(service);
    }

    @Override
    public Response unregisterPlugin(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken,
            @PathParam(value = "name") String name) throws BaseException {
        // Returns 204 with no body once the logic call returns without throwing; the outcome for
        // an unknown name is decided by the logic.
        getLogicModule(apiVersion).unregisterPlugin(name);
        return noContentResponse();
    }

    @Override
    public Response unregisterGuiPlugin(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken,
            @PathParam(value = "name") String name) throws BaseException {
        getLogicModule(apiVersion).unregisterGuiPlugin(name);
        return noContentResponse();
    }

    @Override
    public Response unregisterServerPlugin(@HeaderParam(value = "X-API-Version") String apiVersion, @HeaderParam(value = "Authorization") String sessionToken,
            @PathParam(value = "name") String name) throws BaseException {
        getLogicModule(apiVersion).unregisterServerPlugin(name);
        return noContentResponse();
    }

    @Override
    public Response unregisterServerPluginService(@HeaderParam(value = "X-API-Version") String apiVersion,
            @HeaderParam(value = "Authorization") String sessionToken, @PathParam(value = "name") String name,
            @PathParam(value = "serviceName") String serviceName) throws BaseException {
        getLogicModule(apiVersion).unregisterServerPluginService(name, serviceName);
        return noContentResponse();
    }

    @Override
    public Response getMegaMenu(@HeaderParam(value = "X-API-Version") String apiVersion, @Context UriInfo uriInfo, @HeaderParam(value = "Authorization") String sessionToken)
            throws BaseException {
        // The only endpoint that passes the raw Authorization header to the logic, along with the
        // base URI; its parameter order puts uriInfo before the token.
        MegaMenuV1 megaMenu = getLogicModule(apiVersion).getMegaMenu(uriInfo.getBaseUri(), sessionToken);
        return okResponse(megaMenu);
    }

}
