package com.hp.tpd.share.converters;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.web.wrappers.util.WebUtil;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The parameters of an action: the properties of the JSON object of a request body, by name, with
 * their values as JSON gives them (text, numbers, booleans, lists). T is the model that tells
 * which parameters the action takes.
 */
public class JsonActionParameters<T> {

    private static final ObjectMapper mapper = WebUtil.initResolverObjectMapper();

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    @JsonAnySetter
    public void setParameters(String name, Object value) {
        parameters.put(name, value);
    }

    /** The parameter as text, null when it is not given. */
    public String getValue(String name) {
        Object value = parameters.get(name);
        return value == null ? null : String.valueOf(value);
    }

    /** The parameters as an object of the type; a value that does not fit it is a 400. */
    public <W> W convert(Class<W> type) throws BaseException {
        try {
            return mapper.convertValue(parameters, type);
        } catch (IllegalArgumentException e) {
            throw new BaseException(e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, e);
        }
    }
}
