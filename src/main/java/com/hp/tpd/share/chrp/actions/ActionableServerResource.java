/*
 * Lets a resource run and list the actions declared by ChrpAction annotations on its public
 * methods. handleAction finds the annotated method whose action name matches the request's, checks
 * that its required parameters are given, then invokes it reflectively. listActions describes
 * every annotated method. Both scan the class by reflection on each call and keep no state between
 * calls.
 */
package com.hp.tpd.share.chrp.actions;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * A resource with actions: its public methods marked {@link ChrpAction}, which clients list and
 * run.
 */
public class ActionableServerResource extends ServerResource {

    /**
     * Runs the action's method with the ids; an unknown action or a missing parameter that is not
     * optional is a 400.
     */
    protected Response handleAction(Action action, String... ids) throws BaseException {
        // getMethods covers public methods, including inherited ones, so a subclass's actions are
        // found; with two methods of one action name, the first found runs, and getMethods gives
        // no fixed order.
        for (Method method : getClass().getMethods()) {
            ChrpAction chrpAction = method.getAnnotation(ChrpAction.class);
            if (chrpAction != null && chrpAction.action().equals(action.getAction())) {
                for (ActionParameter parameter : chrpAction.parameters()) {
                    // A parameter sent as JSON null counts as missing, since getParameter returns
                    // null both for an absent name and a null value.
                    if (!parameter.optional() && action.getParameter(parameter.name()) == null) {
                        throw new BaseException("The parameter " + parameter.name() + " of the action "
                                + action.getAction() + " is missing", HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                }
                try {
                    // The ids go as one array to the method's String... parameter, so the target
                    // must take (Action, String...) and return a Response.
                    return (Response) method.invoke(this, action, ids);
                } catch (InvocationTargetException e) {
                    // Unwrapping keeps a BaseException thrown by the action with its own status;
                    // any other cause is wrapped in a new BaseException.
                    if (e.getCause() instanceof BaseException) {
                        throw (BaseException) e.getCause();
                    }
                    throw new BaseException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new BaseException(e);
                }
            }
        }
        // Reached when no annotated method matches, which includes a request whose action name is
        // null, since equals(null) is false.
        throw new BaseException("Unknown action " + action.getAction(), HttpURLConnection.HTTP_BAD_REQUEST);
    }

    /**
     * The actions: each with its name ("action") and parameters (name, type, description,
     * optional).
     */
    protected List<Map<String, Object>> listActions() {
        List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
        for (Method method : getClass().getMethods()) {
            ChrpAction chrpAction = method.getAnnotation(ChrpAction.class);
            if (chrpAction != null) {
                List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
                for (ActionParameter parameter : chrpAction.parameters()) {
                    Map<String, Object> description = new LinkedHashMap<String, Object>();
                    description.put("name", parameter.name());
                    description.put("type", parameter.type());
                    description.put("description", parameter.description());
                    description.put("optional", parameter.optional());
                    parameters.add(description);
                }
                // LinkedHashMap keeps the keys in insertion order, so each description lists
                // "action" before "parameters".
                Map<String, Object> description = new LinkedHashMap<String, Object>();
                description.put("action", chrpAction.action());
                description.put("parameters", parameters);
                actions.add(description);
            }
        }
        return actions;
    }
}
