package com.hp.tpd.share.representations;

import com.hp.tpd.share.chrp.errors.ExtendedErrorMessage;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessages;
import com.hp.tpd.share.chrp.errors.ResponseMessages;
import com.hp.tpd.share.web.model.base.BaseHypermedia;

import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One object as a JSON body: {"object": ..., "messages": [...]} (messages only when set; the
 * request's {@link ResponseMessages} when there are any). An object with links gets its "self"
 * link, the request's path.
 */
public class ObjectRepresentation<T> {

    private final T object;

    private ExtendedErrorMessages messages;

    public ObjectRepresentation(T object, UriInfo uriInfo) {
        this.object = object;
        this.messages = ResponseMessages.INSTANCE.getMessages();
        if (object instanceof BaseHypermedia) {
            ((BaseHypermedia) object).addLink("self", uriInfo.getAbsolutePath().toString());
        }
    }

    @JsonProperty("object")
    public T getObject() {
        return object;
    }

    public void setMessages(ExtendedErrorMessages messages) {
        this.messages = messages;
    }

    @JsonProperty("messages")
    public List<ExtendedErrorMessage> getMessages() {
        return messages == null ? null : messages.getMessages();
    }
}
