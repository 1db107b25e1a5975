/*
 * Holds metadata gathered for one request: its type, request-level and parameter-level
 * annotations, code reference and comments, parameter types, a doc path, and the class and schema
 * names it returns and consumes. The map-valued getters create an empty map on first call, so
 * callers can add to the result without null checks, and the add methods build their maps on
 * demand. Requests order by request type, in descending order.
 */
package com.hp.util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class Request implements Comparable<Request> {

    String requestType;
    Map<String,String> requestAnnotations;
    Map<Integer,List<Pair<String,String>>> parameterAnnotations;
    String codeReference;
    String codeComments;
    Map<Integer,Pair<String,String>> parameterComments;
    /**
     * Stored and returned as given; the getters and setters do not copy these arrays.
     */
    Class[] pTypes;
    Type[] gTypes;
    String javaDocPath;
    String returnComments = null;
    String returnClassName;
    String returningSchema;

    String consumingClassName;
    String consumingSchema;

    public String getConsumingClassName() {
        return consumingClassName;
    }

    public void setConsumingClassName(String consumingClassName) {
        this.consumingClassName = consumingClassName;
    }

    public String getConsumingSchema() {
        return consumingSchema;
    }

    public void setConsumingSchema(String consumingSchema) {
        this.consumingSchema = consumingSchema;
    }

    public String getReturningSchema() {
        return returningSchema;
    }

    public void setReturningSchema(String returningSchema) {
        this.returningSchema = returningSchema;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }


    public String getReturnComments() {
        return returnComments;
    }

    public void setReturnComments(String returnComments) {
        this.returnComments = returnComments;
    }

    public String getJavaDocPath() {
        return javaDocPath;
    }

    public void setJavaDocPath(String javaDocPath) {
        this.javaDocPath = javaDocPath;
    }

    public Map<Integer,Pair<String,String>> getParameterComments() {
        // Created lazily, so this getter never returns null, even after the setter has been given
        // null.
        if( parameterComments == null ){
            parameterComments = new HashMap<>();
        }
        return parameterComments;
    }

    public void setParameterComments(Map<Integer,Pair<String,String>> parameterComments) {
        this.parameterComments = parameterComments;
    }

    public void addParameterComment(Integer paramIndex, String key, String value){
        if( parameterComments == null ){
            parameterComments = new HashMap<>();
        }
        // One comment per parameter index: a second call for the same index replaces the earlier
        // pair.
        parameterComments.put(paramIndex, new ImmutablePair(key,value));
    }

    public String getCodeComments() {
        return codeComments;
    }

    public void setCodeComments(String codeComments) {
        this.codeComments = codeComments;
    }

    public Class[] getpTypes() {
        return pTypes;
    }

    public void setpTypes(Class[] pTypes) {
        this.pTypes = pTypes;
    }

    public Type[] getgTypes() {
        return gTypes;
    }

    public void setgTypes(Type[] gTypes) {
        this.gTypes = gTypes;
    }


    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }


    public  Map<String,String> getRequestAnnotations() {
        // A map created here is a HashMap with no set iteration order, while addRequestAnnotation
        // creates a LinkedHashMap that keeps insertion order; which kind is used depends on which
        // method is called first.
        if( requestAnnotations == null ){
            requestAnnotations = new HashMap<>();
        }
        return requestAnnotations;
    }

    public void setRequestAnnotations(Map<String,String> requestAnnotations) {
        this.requestAnnotations = requestAnnotations;
    }

    public void addRequestAnnotation(String name, String value) {
        if (requestAnnotations == null) {
            requestAnnotations = new LinkedHashMap<>();
        }
        requestAnnotations.put(name, value);
    }

    public String getRequestAnnotation(String key){
        // Unlike the getter, this lookup never creates the map; it returns null for a missing key
        // or when no annotations exist.
        if( requestAnnotations != null ) return requestAnnotations.get(key);
        return null;
    }


    /**
     * Maps each parameter index to its annotations as (name, value) pairs.
     */
    public Map<Integer,List<Pair<String,String>>> getParameterAnnotations() {
        if( parameterAnnotations == null ){
            parameterAnnotations = new HashMap<>();
        }
        return parameterAnnotations;
    }

    public void setParameterAnnotations(final Map<Integer,List<Pair<String,String>>> parameterAnnotations) {
        this.parameterAnnotations = parameterAnnotations;
    }

    public void addParameterAnnotation(Integer paramIndex, String name, String value) {
        if (parameterAnnotations == null) {
            parameterAnnotations = new HashMap<>();
        }
        // Annotations for one index accumulate in call order, and repeated names are kept.
        List<Pair<String, String>> annotationList = parameterAnnotations.get(paramIndex);
        if( annotationList == null){
            annotationList = new ArrayList<>();
        }
        annotationList.add( new ImmutablePair(name,value));
        // The put matters only when the list was just created; for an existing list it reinserts
        // the same object.
        parameterAnnotations.put(paramIndex, annotationList);
    }

    public String getCodeReference() {
        return codeReference;
    }

    public void setCodeReference(String codeReference) {
        this.codeReference = codeReference;
    }

    @Override
    public int compareTo(Request other) {
        if( other.getRequestType() != null && this.getRequestType() != null ) {
            return other.getRequestType().compareTo(this.getRequestType());
        }
        return -1;
    }

}
