/*
 * Serves test data sets of dogs and things under testviewservice, taken from the static providers
 * in CollectionRestV1. List endpoints either wrap the data in a FilterableViewCollection filtered
 * by a ChrpFilter built from the request URI, or pass the raw list to buildResponse together with
 * its element class. A single dog is found by name and returned either as the bare object or as an
 * ObjectViewRepresentation.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.collections.FilterableViewCollection;
import com.hp.tpd.share.representations.ObjectViewRepresentation;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@NotNeedUserPreferences
@Path("testviewservice")
public class CollectionViewRestV1 extends ServerResource {

    @GET
    @Path("/dogs")
    @Produces({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    public Response getDogs(@Context UriInfo uriInfo) throws BaseException {

        List<Dog> dogs = CollectionRestV1.getDogs();
        // Wrap the dog list in our filter and sort class to populate
        // viewable rows.
        FilterableViewCollection<Dog> dogCollection =
                new FilterableViewCollection<Dog>(dogs, Dog.class).filter(new com.hp.tpd.share.chrp.collections.ChrpFilter(
                        uriInfo));
        // The ChrpFilter reads its criteria from uriInfo, so the request's query parameters decide
        // which rows are kept. The filtered collection, not the raw list, is what gets serialized.
        return buildResponse(dogCollection, uriInfo);
    }

    private Dog getDogByName(String name) throws BaseException {
        List<Dog> dogs = CollectionRestV1.getDogs();
        // Find the dog with the specified name or throw a not-found error
        for (Dog dog : dogs) {
            // Runs a linear scan with exact, case-sensitive String.equals. If several dogs share a
            // name, the first match wins, and a new list is fetched for each lookup.
            if (dog.getName().equals(name)) {
                return dog;
            }
        }
        throw ErrorsUtil.makeObjectNotFound("dog", name);
    }

    @GET
    @Path("/dogs/{DogName}")
    @Consumes({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    @Produces({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    public Response getDog(@Context UriInfo uriInfo, @PathParam("DogName") String name,
            @QueryParam("getSimple") @DefaultValue("true") boolean simple) throws BaseException {
        Dog dog = getDogByName(name);
        // Create the viewable representation of the dog object
        ObjectViewRepresentation<Dog> dogRep = new ObjectViewRepresentation<Dog>(dog, uriInfo);
        // getSimple defaults to true, so a request without it gets just the wrapped Dog. Only
        // getSimple=false returns the full representation wrapper.
        if (simple) {
            return okResponse(dogRep.getObject());
        }
        return okResponse(dogRep);
    }

    @GET
    @Path("/things")
    @Produces({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    public Response getThings(@Context UriInfo uriInfo) throws BaseException {
        // Always uses data set 0 and applies no filter, unlike getThingsView.
        List<Thing> things = CollectionRestV1.getThings(0);

        return buildResponse(things, Thing.class, uriInfo);

    }

    @GET
    @Path("things/{DataSet}")
    @Produces({ MediaType.APPLICATION_JSON + ";charset=UTF-8" })
    public Response getThingsView(@Context UriInfo uriInfo, @PathParam("DataSet") int dataSet) throws BaseException {
        // DataSet is bound as an int, so JAX-RS rejects a non-numeric path segment before this
        // method runs.
        List<Thing> things = CollectionRestV1.getThings(dataSet);

        // Wrap the collection in the filter decorator
        final FilterableViewCollection<Thing> sortedThings =
                new FilterableViewCollection<Thing>(things, Thing.class).filter(new com.hp.tpd.share.chrp.collections.ChrpFilter(
                        uriInfo));

        // Build a response from the filtered collection.
        return buildResponse(sortedThings, uriInfo);

    }

}
