/*
 * Generates an HTML reference of the JAX-RS resources found on the running class path, using
 * generated javadoc HTML and Jackson JSON schemas to describe them. main splits the class path and
 * loads classes from directories and from jars whose file name contains REST, recording a context
 * root for each jar class. processAnnotations turns every public method that carries an
 * HTTP-method annotation, on a class carrying @Path, into a Request, and groups the Requests by
 * resource path in a static map. printResources then writes a fresh RESTDoc.html index, and
 * printResourceDetails appends the detail tables to it, writing schema pages into a jsonSchemas
 * folder as it goes. All state is static, so main must set the paths before anything reads them,
 * and the two print steps must run in that order.
 */
package com.hp.util;

import com.hp.tpd.share.json.util.CustomSerializer;
import com.hp.tpd.share.web.model.base.BaseGet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.schema.JsonSchema;
import org.codehaus.jackson.util.DefaultPrettyPrinter;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.jboss.resteasy.annotations.Suspend;
import org.w3c.dom.Document;

public class DocumentREST
{

    // Resource path to the requests documented for it
    private static Map<String, Set<Request>> resourceDescriptions = new HashMap<String, Set<Request>>();
    private static Map<Class<?>, String>     resourceRoots        = new HashMap<Class<?>, String>();
    /**
     * First program argument: the root folder of the generated javadoc HTML. It stays null until
     * main sets it.
     */
    private static String                    javaDocPath          = null;
    /**
     * Full path of the report file: the second argument plus RESTDoc.html. printResources
     * recreates this file and printResourceDetails appends to it.
     */
    private static String                    docOutput            = null;
    /**
     * Second program argument: the output folder that holds RESTDoc.html and the schema folder.
     */
    private static String                    docPath              = null;
    /**
     * Used both as a folder on disk under docPath and as the relative link prefix in the HTML.
     * Links therefore resolve only when RESTDoc.html sits directly in docPath.
     */
    private static final String              JSON_SCHEMA_DIR      = "jsonSchemas";

    private static void processAnnotations(Class cls)
    {
        String name = cls.getName();

        String classPath = null;
        // classPath stays null unless a @Path annotation is found among the class annotations, and
        // the whole class is skipped in that case.
        for (Annotation a : cls.getAnnotations())
        {
            if (a instanceof Path)
            {
                // Path annotation on the class
                classPath = ((Path) a).value();
                // The root comes from the jar scan and is looked up by Class identity; a class
                // found in a directory has none.
                classPath = resourceRoots.getOrDefault(cls, "") + classPath;
            }
            else if (a instanceof Produces)
            {
                String[] b = ((Produces) a).value();
            }
        }
        if (classPath == null)
            return; // No resource on the class. Of course you can have
        // resources on other parts of the code.... Ignore;

        for (Method m : cls.getMethods())
        {
            // The declaring class, not cls, names the method. For an inherited method, the javadoc
            // lookup and the code reference therefore point at the class that defines it.
            String methodClassName = m.getDeclaringClass().getName();
            // Class.toString gives "class com.x.Y" for classes and just "void" or "int" for
            // primitives, so only the "class " prefix needs stripping. An array type gives "class
            // [Lcom.x.Y;".
            String returningClassName = m.getReturnType() != null ? m.getReturnType().toString() : "";
            if (returningClassName.startsWith("class "))
            {
                returningClassName = returningClassName.substring("class ".length());
            }
            // Two names are kept from here on. requestReturningClassName is what the report shows,
            // and returningClassName is what gets loaded to build a schema.
            String requestReturningClassName = returningClassName;

            // For a CollectionRepresentation return, the loop keeps the last type argument. Its
            // Type.toString is "class com.x.Y", so the shown name becomes
            // "CollectionRepresentation of class com.x.Y". createJsonSchemaFile strips exactly
            // that prefix again.
            if (returningClassName.contains("CollectionRepresentation"))
            {
                Type t = m.getGenericReturnType();
                if (t instanceof ParameterizedType)
                {
                    ParameterizedType pt = (ParameterizedType) t;
                    Type[] ta = pt.getActualTypeArguments();
                    for (Type individualType : ta)
                    {
                        returningClassName = individualType.toString();
                    }
                    requestReturningClassName = "CollectionRepresentation of " + returningClassName;
                }
            }

            // An object array shows as "[Lcom.x.Y;" once "class " is gone. Cutting the leading
            // "[L" and the final ";" leaves "com.x.Y".
            if (requestReturningClassName.contains("[L"))
            {
                requestReturningClassName = requestReturningClassName.substring("[L".length());
                requestReturningClassName = requestReturningClassName.substring(0,requestReturningClassName.length() - 1);
            }
            // This second strip serves the type argument taken at the CollectionRepresentation
            // step. For example, "class com.x.Y" becomes "com.x.Y" so that Class.forName can load
            // it, while the shown name keeps its wording.
            if (returningClassName.startsWith("class "))
            {
                returningClassName = returningClassName.substring("class ".length());
            }

            // A method without its own @Path is filed under the bare class path.
            String resource = classPath;

            // Collects only HTTP-verb annotations. Being non-empty after the loop is what marks
            // the method as an endpoint worth recording.
            StringBuffer methodAnnotations = new StringBuffer();

            Request r = new Request();
            // A void method gets no return class name, so no Returns section is built from a class
            // name.
            if(!requestReturningClassName.equalsIgnoreCase("void"))
            {
                r.setReturnClassName(requestReturningClassName);
            }
            for (Annotation b : m.getAnnotations())
            {
                // Turns the qualified annotation name into a short tag, for example
                // "javax.ws.rs.GET" into "@GET". These tags are what the tables and the anchors
                // later match on.
                String annoQualifiedName = b.annotationType().getName();
                String aName = "@";
                int lastPeriod = annoQualifiedName.lastIndexOf(".");
                if (lastPeriod > -1)
                {
                    aName += annoQualifiedName.substring(lastPeriod + 1);
                }
                else
                {
                    aName += annoQualifiedName;
                }
                // If a method carries more than one verb, requestType keeps the last one seen
                // while methodAnnotations lists them all.
                if (b instanceof GET || b instanceof PUT || b instanceof POST || b instanceof HEAD || b instanceof DELETE)
                {
                    methodAnnotations.append(aName + "\n");
                    r.requestType = aName;
                }
                if (b instanceof Path)
                {
                    String aValue = ((Path) b).value();
                    // Joins the paths with "/" only when the method value lacks one. For example,
                    // class "/items" with method "{id}" gives "/items/{id}", and method "/{id}"
                    // gives the same result.
                    resource = classPath + (aValue.startsWith("/") ? "" : "/") + aValue;
                }
                if (b instanceof Consumes)
                {
                    String[] aValue = ((Consumes) b).value();
                    // flatten joins the media types with no separator, for example
                    // {"a/json","a/xml"} gives "a/jsona/xml".
                    r.addRequestAnnotation("@Consumes", flatten(aValue));
                    // Loop through params to try and find POJO in request
                    Class[] params = m.getParameterTypes();
                    // Generic and raw parameter types are parallel arrays, so index walks both
                    // together.
                    Type[] types = m.getGenericParameterTypes();
                    int index = 0;
                    for (Class c : params)
                    {
                        String className = c.getName();
                        String innerClass = "";
                        if (types[index] instanceof ParameterizedType)
                        {
                            ParameterizedType pt = (ParameterizedType) types[index];
                            if (pt.getActualTypeArguments() != null)
                            {
                                // For a parameter like Wrapper<com.x.Y>, className becomes
                                // "com.x.Y". For List<Set<com.x.Y>>, className is the whole
                                // "java.util.Set<com.x.Y>" and innerClass is "com.x.Y".
                                className = getClassNameForParamterizedType(pt);
                                innerClass = getInnerClassNameForParamterizedType(pt);
                            }
                        }
                        // The test looks at the raw parameter class and at innerClass, not at
                        // className. A wrapper from the project package qualifies, as does a
                        // project type nested two levels down.
                        if (c.getName().startsWith("com.hp") || innerClass.startsWith("com.hp"))
                        {
                            String consumingSchema = "";
                            // The schema is built from the nested type when there is one,
                            // otherwise from className, which for a parameterized wrapper is its
                            // type argument.
                            if (innerClass.length() > 0)
                            {
                                consumingSchema = createJsonSchemaForClass(innerClass);
                            }
                            else
                            {
                                consumingSchema = createJsonSchemaForClass(className);
                            }
                            // Each qualifying parameter overwrites the consuming class and schema,
                            // so the last one with a schema wins. The stored name is className,
                            // which printResourceDetails later compares against each parameter.
                            if (consumingSchema != null)
                            {
                                r.setConsumingClassName(className);
                                r.setConsumingSchema(consumingSchema);
                            }
                        }
                        index++;
                    }
                }
                if (b instanceof Produces)
                {
                    String[] aValue = ((Produces) b).value();
                    r.addRequestAnnotation("@Produces", flatten(aValue));
                }
            }
            // Methods without an HTTP verb are dropped entirely, even if they carry @Path or
            // @Consumes.
            if (methodAnnotations.toString().length() > 0)
            {
                if (resource != null)
                {
                    // The reference is "declaringClass.method", and getMethodJavaDoc and
                    // printResourceDetails split it at the last period.
                    r.setCodeReference(methodClassName + "." + m.getName());
                }
                // One annotation array per parameter, in declaration order, parallel to pTypes.
                Annotation[][] paramAnnotations = m.getParameterAnnotations();
                Class[] pTypes = m.getParameterTypes();

                // Both type arrays are kept on the Request, because printResourceDetails rebuilds
                // the readable signature and the javadoc anchor from them.
                r.setgTypes(m.getGenericParameterTypes());
                r.setpTypes(pTypes);

                int i = 0;
                int annotatedArgCounter = 0;
                for (Annotation[] as : paramAnnotations)
                {
                    Class pType = pTypes[i];
                    if (as != null)
                    {
                        // The "NULL"/"NULL" placeholder is what the "Other Parameters" table
                        // selects on. It is also hidden from the annotation column, where it would
                        // read "NULL(NULL)".
                        if (as.length == 0)
                        {
                            // No annotations, record a placeholder
                            r.addParameterAnnotation(annotatedArgCounter, "NULL", "NULL");
                        }
                        StringBuffer annotations = new StringBuffer();
                        String pName = pType.getName();
                        for (Annotation a : as)
                        {
                            String annoQualifiedName = a.annotationType().getName();
                            String aName = "@";
                            int lastPeriod = annoQualifiedName.lastIndexOf(".");
                            if (lastPeriod > -1)
                            {
                                aName += annoQualifiedName.substring(lastPeriod + 1);
                            }
                            else
                            {
                                aName += annoQualifiedName;
                            }
                            // Each recognised parameter annotation adds a (value, "@Name") pair
                            // under the same parameter index, so one parameter can hold several.
                            // For example, @QueryParam("q") with @DefaultValue("5") gives
                            // ("q","@QueryParam") and ("5","@DefaultValue"). Annotations not
                            // listed here add nothing.
                            if (a instanceof PathParam)
                            {
                                String aValue = ((PathParam) a).value();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof QueryParam)
                            {
                                String aValue = ((QueryParam) a).value();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof HeaderParam)
                            {
                                String aValue = ((HeaderParam) a).value();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof MatrixParam)
                            {
                                String aValue = ((MatrixParam) a).value();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof CookieParam)
                            {
                                String aValue = ((CookieParam) a).value();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof FormParam)
                            {
                                String aValue = ((FormParam) a).value();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof DefaultValue)
                            {
                                String aValue = ((DefaultValue) a).value();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof Encoded)
                            {
                                // Encoded and Context have no value element, so the annotation's
                                // own toString text is recorded instead.
                                String aValue = ((Encoded) a).toString();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof Context)
                            {
                                String aValue = ((Context) a).toString();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                            if (a instanceof Suspend)
                            {
                                // The long value of Suspend is recorded as its decimal text.
                                String aValue = (new Long(((Suspend) a).value())).toString();
                                r.addParameterAnnotation(annotatedArgCounter, aValue, aName);
                            }
                        }
                    }
                    else
                    {
                        // No annotations, record a placeholder
                        r.addParameterAnnotation(annotatedArgCounter, "NULL", "NULL");
                    }
                    // The counter moves once per parameter, whether annotated or not. This keeps
                    // annotation indices aligned with the javadoc parameter comments, which are
                    // also numbered from zero.
                    annotatedArgCounter++;
                }
                // Requests of several methods or classes that map to the same resource path share
                // one set.
                Set<Request> requestSet = resourceDescriptions.get(resource);
                if (requestSet == null)
                {
                    requestSet = new HashSet<Request>();
                }
                // Javadoc is merged first because the fallback below reads the return comments it
                // fills in.
                r = getMethodJavaDoc(r);

                boolean jdocReturnSet = false;
                // The check uses returningClassName, which is the type argument for collections
                // and the element type for arrays, not the display name.
                if (r.getReturnClassName() != null && !returningClassName.equalsIgnoreCase("void"))
                {
                    String jsonString = createJsonSchemaForClass(returningClassName);
                    if (jsonString != null)
                    {
                        // Returning class of the method can be converted to
                        // JSON
                        r.setReturningSchema(jsonString);
                    }
                    else
                    {
                        // May be javadoc has richer description
                        String returnJDoc = r.getReturnComments();
                        // Javadoc return text that mentions Response is taken as documentation
                        // enough, and no schema is looked for.
                        if (returnJDoc != null)
                        {
                            if (returnJDoc.contains("<code>Response</code>"))
                            {
                                // Ignore
                                jdocReturnSet = true;
                            }
                            else
                            {
                                // Try to extract the class name from the
                                // javadoc, which is in an anchor
                                // look for the two quotes and start after the
                                // first quote, grabbing the class name
                                int arefPos = returnJDoc.indexOf("\"");
                                // The link target sits between the first two quotes, minus
                                // ".html". For example, `<dd>a <a href="com/x/Y.html">Y</a>` gives
                                // "com/x/Y", then "com.x.Y"; any leading dots left from relative
                                // paths are removed. The "../" parts were already stripped when
                                // the return text was read.
                                int arefPosEnd = (returnJDoc.indexOf("\"", arefPos + 1)
                                        - ".html".length());
                                // Requires both quotes to be found, the first one not at position
                                // 0, and a non-empty name between them.
                                if (arefPosEnd > arefPos && arefPosEnd > 0 && arefPos > 0)
                                {
                                    String returnClass = returnJDoc.substring(arefPos + 1, arefPosEnd);
                                    returnClass = returnClass.replace('/', '.');
                                    while (returnClass.startsWith("."))
                                    {
                                        returnClass = returnClass.substring(1);
                                    }
                                    // The flag is set once a link is found, even if no schema can
                                    // be built for it. In that case the stderr line below reports
                                    // the class name instead.
                                    jdocReturnSet = true;
                                    jsonString = createJsonSchemaForClass(returnClass);
                                    if (jsonString != null)
                                    {
                                        r.setReturningSchema(jsonString);
                                        r.setReturnClassName(returnClass);
                                    }
                                    if (jsonString == null)
                                    {
                                        System.err.println("No JSON for (Jdoc return=" + returnClass + "): " + methodClassName + ":" + m.getName());
                                    }
                                }
                            }
                        }
                    }
                }
                // The flag is set only on the two javadoc paths. The message is therefore printed
                // too when a schema was built at the first attempt, showing at most 128 characters
                // of it.
                if (!jdocReturnSet)
                {
                    System.err.println("There are no javadoc for return value from : " + methodClassName + "." + m.getName()
                            + " of type: " + r.getReturnClassName() + " "
                            + (r.getReturningSchema() != null ? r.getReturningSchema().substring(0, Math.min(128, r.getReturningSchema().length())) + "...." : "null"));
                }
                // A newly made set is not yet in the map, so the put is needed to store it. For an
                // existing set it is harmless.
                requestSet.add(r);
                resourceDescriptions.put(resource, requestSet);
            }
        }
    }

    /**
     * Returns pretty-printed JSON schema text for the named class, or null for JAX-RS Response and
     * for any failure. Failures include a class that cannot be loaded, a Jackson error, or a
     * StackOverflowError during generation, each reported on stderr.
     */
    private static String createJsonSchemaForClass(String returningClassName)
    {
        String prettyJsonSchema = null;

        if(returningClassName.compareTo("javax.ws.rs.core.Response") == 0)
        {
            return null;
        }

        Class c = null;
        try
        {
            c = Class.forName(returningClassName);
            boolean baseGet = implementsInterface(c, BaseGet.class);

            ObjectMapper om = new ObjectMapper();
            // Types that reach BaseGet through their superclasses or interfaces get a module with
            // CustomSerializer. The type is first handed over through its static setType call.
            if (baseGet)
            {
                SimpleModule sm = new SimpleModule("DocumentREST", new Version(1, 0, 0, null));
                CustomSerializer.setType(c);
                sm.addSerializer(new CustomSerializer());
                om.registerModule(sm);
            }
            om.enableDefaultTyping();
            // The schema is generated from the class alone, and no instance is needed.
            JsonSchema schema = om.generateJsonSchema(c);
            prettyJsonSchema = om.writer(new DefaultPrettyPrinter()).writeValueAsString(schema);

        }
        catch (ClassNotFoundException cnfe)
        {
            System.err.println("Cannot find class: " + returningClassName);
        }
        catch (IllegalArgumentException iae)
        {
            System.err.println(iae.getMessage());
        }
        catch (JsonMappingException jme)
        {
            jme.getCause();
            System.err.println("Cannot generate JME json from: " + returningClassName + "\n" + jme.toString());
        }
        catch (IOException ioe)
        {
            System.err.println("Cannot generate IOE json from: " + returningClassName + "\n" + ioe.getMessage());
        }
        catch (StackOverflowError soe)
        {
            System.err.println("Cannot generate SOE json from: " + returningClassName + "\n" + soe.getMessage());
        }
        catch (Exception e)
        {
            System.err.println("General exception for: " + returningClassName + " while processing " + c + "\n" + e.getMessage());
        }
        return prettyJsonSchema;
    }

    private static boolean implementsInterface(Class start, Class ifc)
    {
        boolean implIfc = false;
        Class ptr = start;
        while (!implIfc && ptr != null)
        {
            Class[] ifs = ptr.getInterfaces();
            // The superclass is fetched before the interfaces are checked so the loop always moves
            // up one level. For an interface the superclass is null, which ends the loop.
            ptr = ptr.getSuperclass();
            for (Class inf : ifs)
            {
                if (inf == ifc)
                {
                    implIfc = true;
                    break;
                }
                // An interface's own super-interfaces count too, for a class as for an interface
                implIfc = implementsInterface(inf, ifc);
                if (implIfc)
                    break;
            }
            // Object declares no interfaces, so the walk can stop there.
            if (ptr == Object.class)
                return implIfc;
        }
        return implIfc;
    }
    
    /**
     * Reads the declaring class's javadoc page and fills the Request with the method description
     * block, the parameter comments and the return text. All three come from the part of the page
     * after the method's second mention. A page that cannot be read is printed and leaves the
     * Request with only its javadoc path set.
     */
    private static Request getMethodJavaDoc(Request r)
    {
        if (javaDocPath == null) return null;
        
        if (r != null)
        {
            // Raw parameter names with a trailing comma, for example (String, int) gives
            // "java.lang.String,int,".
            StringBuffer pList = new StringBuffer();
            if (r.getpTypes() != null)
            {
                for (Class c : r.getpTypes())
                {
                    pList.append(c.getName() + ",");
                }
            }

            // "com.x.Res.find" gives the class "com.x.Res".
            String className = r.getCodeReference().substring(0, r.getCodeReference().lastIndexOf("."));
            String shortMethod = null;
            // This signature text matches javadoc's method anchors, e.g. "find(java.lang.String,int)".
            // The last "," is cut from the parameter list.
            if (pList.length() != 0)
            {
                shortMethod = r.getCodeReference().substring(r.getCodeReference().lastIndexOf(".") + 1) + "("
                        + pList.substring(0, pList.length() - 1) + ")";
            }
            else
            {
                shortMethod = r.getCodeReference().substring(r.getCodeReference().lastIndexOf(".") + 1) + "()";
            }

            // "com.x.Res" becomes the javadoc page path "com/x/Res.html" with the platform
            // separator. The same relative path is stored for the report's link.
            className = className.replace('.', File.separatorChar);

            java.nio.file.Path p = Paths.get(javaDocPath + File.separatorChar + className + ".html");
            r.setJavaDocPath(className + ".html");

            // Any exception here, including a missing page, is printed and the Request is returned
            // with what was set so far.
            try (BufferedReader reader = Files.newBufferedReader(p, Charset.defaultCharset()))
            {
                String line = null;
                boolean foundFirstRef = false;
                boolean foundSecondRef = false;
                boolean readingComment = false;
                boolean commentRead = false;
                StringBuffer methodComment = new StringBuffer();
                String parameterComments = null;
                String returnComments = null;
                int paramIndex = 0;
                while ((line = reader.readLine()) != null)
                {
                    if (line.contains(shortMethod) && !foundFirstRef)
                    {
                        // Need two of these methods as it appears twice in the
                        // file (different URLs)
                        foundFirstRef = true;
                        continue;
                    }
                    // Every mention after the first also sets foundSecondRef and is skipped as a
                    // line.
                    if (line.contains(shortMethod) && foundFirstRef)
                    {
                        foundSecondRef = true;
                        continue;
                    }
                    // Capture begins at the first block div after the detail mention and takes
                    // every line, the opening one included, until a line holding "</div>".
                    // commentRead then stops later blocks, such as those of other members, from
                    // being appended.
                    if (((line.contains("<div class=\"block\"") && foundSecondRef) || readingComment) && !commentRead)
                    {
                        readingComment = true;
                        methodComment.append(line);
                        if (line.contains("</div>"))
                        {
                            commentRead = true;
                            continue;
                        }
                    }
                    // The parameters follow their marker one <dd> line each, up to the next <dt> or
                    // </dl>. They are gathered into one text for splitting later.
                    if (line.contains("<dt>Parameters:</dt>") && foundSecondRef)
                    {
                        parameterComments = "";
                        while ((line = reader.readLine()) != null && !line.startsWith("<dt>") && !line.startsWith("</dl>"))
                        {
                            parameterComments += line;
                        }
                        // If the file ends inside the list, reading stops. Otherwise the line that
                        // ended the list, such as "<dt>Returns:</dt>", still falls through to the
                        // checks below.
                        if (line == null)
                        {
                            break;
                        }
                    }
                    // Returns text is the last thing read for a method. For example,
                    // "<dt>Returns:</dt>" followed by "<dd>the item</dd>" is joined as
                    // "<dt>Returns:</dt><BR><dd>the item</dd>", and the replacements leave "the
                    // item".
                    if (line.contains("<dt>Returns:</dt>") && foundSecondRef)
                    {
                        returnComments = line;
                        // Because the comments list can span lines
                        // check to see if this line ends with a </dd>
                        if (!(line.endsWith("</dd>") || line.endsWith("</DD>")))
                        {
                            while ((line = reader.readLine()) != null)
                            {
                                returnComments += ("<BR>" + line.trim());
                                if (line.endsWith("</dd>") || line.endsWith("</DD>"))
                                    break;
                            }
                        }
                        returnComments = returnComments.replace("<dt>Returns:</dt><BR><dd>", "");
                        returnComments = returnComments.replace("</dl>", "");
                        returnComments = returnComments.replace("</dd>", "");
                        // Strip off relative html paths to make links valid
                        returnComments = returnComments.replace("../", "");
                        break;
                    }
                    // A new detail section after the detail match starts the next member, so
                    // reading stops there.
                    if (foundSecondRef && line.contains("<section class=\"detail\""))
                    {
                        break;
                    }
                }
                if (methodComment.length() > 0)
                {
                    // Only the div wrapper is removed, and any other HTML in the description is
                    // written into the report as it is.
                    String comment = methodComment.toString();
                    comment = comment.replace("</div>", "");
                    comment = comment.replace("<div class=\"block\">", "");
                    r.setCodeComments(comment);
                }
                if (parameterComments != null)
                {
                    // For example, "<dd><code>id</code> - the key</dd><dd><code>q</code> -
                    // text</dd>" splits into two pieces, giving ("id", " the key") and ("q", "
                    // text"). A piece without "</code>" adds nothing and does not advance
                    // paramIndex.
                    String[] comments = parameterComments.split("</dd>");
                    for (String s : comments)
                    {
                        if(s.startsWith("<dd>"))
                        {
                            s = s.substring("<dd>".length());
                        }
                        if(s.startsWith("<code>"))
                        {
                            s = s.substring("<code>".length());
                        }
                        
                        int codeEndPos = s.indexOf("</code>");
                        if(codeEndPos > -1)
                        {
                            String name = s.substring(0,codeEndPos);
                            String value = s.substring(codeEndPos+"</code>".length());
                            value = value.replace("</dd>", "");
                            value = value.replace("<dd>", "");
                            value = value.replace("</dl>", "");
                            // Only the dash and the space before it are cut, so " - the key" keeps
                            // a leading space as " the key".
                            if(value.startsWith(" -"))
                            {
                                value = value.substring(2);
                            }
                            // possibly an h:ref, check if there may be javadoc for this comment, use it
                            if(value.contains("a href=\"../"))
                            {
                                // A project class link is pointed at that class's schema page. For
                                // example, `href="../com/a/Y.html"` loses "../"; the target minus
                                // ".html", with "/" turned into ".", gives "com.a.Y". If a schema
                                // builds, the href becomes "jsonSchemas/com_a_Y.html".
                                value = value.replace("../", "");
                                int namePos      = value.indexOf("a href=\"")+"a href=\"".length();
                                int nameEnd      = value.indexOf("\"",namePos);
                                String commentClassName = "";
                                if((namePos>0 && nameEnd>0) && value.contains("com/hp"))
                                {
                                    commentClassName   = value.substring(namePos,nameEnd); // e.g.   com/path/Name.html
                                    commentClassName   = commentClassName.substring(0,commentClassName.length()-".html".length());  
                                    commentClassName = commentClassName.replace("/", ".");

                                    String jsonString = createJsonSchemaForClass(commentClassName);
                                    if(jsonString != null)
                                    {
                                        String fileName = createJsonSchemaFile(jsonString, commentClassName);
                                        value            = value.substring(0,namePos) + fileName + value.substring(nameEnd);  // Replace        com/path/Name.html
                                    }
                                }
                            }
                            // Comments are numbered in page order. generateParameterTable pairs
                            // them with annotations by that number alone.
                            r.addParameterComment(paramIndex++, name, value);
                        }
                    }
                }
                if (returnComments != null)
                {
                    r.setReturnComments(returnComments);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return r;
    }


    /**
     * Concatenates the values with no separator, and returns "" for null or an empty array.
     */
    private static String flatten(String[] aValue)
    {
        StringBuffer flat = new StringBuffer();
        if (aValue != null && aValue.length > 0)
        {
            for (String entry : aValue)
            {
                flat.append(entry);
            }
        }
        return flat.toString();
    }

    /**
     * Expects the javadoc root as the first argument and the output folder as the second, and a
     * missing argument throws before any work. An IOException exits with -1, and a normal run
     * exits with 0.
     */
    public static void main(String[] args)
    {
        try
        {
            javaDocPath = args[0];
            docPath = args[1];
            docOutput = args[1] + File.separatorChar + "RESTDoc.html";
            ClassLoader systemClassLoader = DocumentREST.class.getClassLoader();
            URLClassLoader.getSystemClassLoader().getResources("/");
            String cp = System.getProperty("java.class.path");
            String cpSeperator = System.getProperty("path.separator");
            Set<Class> classes = new HashSet<Class>();

            // Each class path entry is scanned as a directory or a file, and the set merges
            // classes found more than once.
            String[] entries = cp.split(cpSeperator);
            for (String entry : entries)
            {
                classes.addAll(getClassesFromPath(entry));
            }

            // The set's iteration order decides only the order of stderr messages, because the
            // report sorts resources and requests itself.
            for (Class c : classes)
            {
                processAnnotations(c);
            }
            // printResources recreates the file and printResourceDetails appends to it, so this
            // order is required.
            printResources();
            printResourceDetails();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            System.exit(-1);
        }
        System.exit(0);
    }

    /**
     * Writes the head of RESTDoc.html, a style block, a script and a sorted index of links. Each
     * link is resource plus verb, for example "/items@GET", and matches the anchor names written
     * by printResourceDetails.
     */
    private static void printResources()
    {
        SortedSet<String> sortedKeys = new TreeSet<String>(resourceDescriptions.keySet());
        try
        {
            java.nio.file.Path p = Paths.get(docOutput);
            // Deleting and recreating gives a fresh empty file, so the append in
            // printResourceDetails never adds to an earlier run's report.
            Files.deleteIfExists(p);
            Files.createFile(p);
            BufferedWriter writer = Files.newBufferedWriter(p, Charset.defaultCharset());
            writer.write("<HTML><HEAD><CENTER>REST API Reference</CENTER></HEAD>");
            writer.newLine();
            writer.write("<style type=\"text/css\">\n#tableDescription\n{\n" +
                    "font-family:\"Trebuchet MS\", Arial, Helvetica, sans-serif;\n" +
                    "width:100%;\n" +
                    "border-collapse:collapse;\n" +
                    "}\n" +
                    "#resources td, #resources th \n" +
                    "{\n" +
                    "font-size:1em;\n" +
                    "border:1px solid #98bf21;\n" +
                    "padding:3px 7px 2px 7px;\n" +
                    "}\n" +
                    "#resources th \n" +
                    "{\n" +
                    "font-size:1.1em;\n" +
                    "text-align:left;\n" +
                    "background-color:#1E90FF;\n" +
                    "color:#ffffff;\n" +
                    "}\n"+
                    "div.scroll {\n" +
                    "height: 200px;\n" +
                    "overflow: auto;\n" +
                    "background-color: #bbb;\n" +
                    "padding: 8px;\n" +
        "}\n"+
        "</style>");
            writer.newLine();
            writer.write("<BODY>");
            writer.write("<script language=\"javascript\">\n"+
            "function showHide(component){\n" + 
            "    if(document.getElementById(component).style.display==\"none\"){\n" + 
            "        document.getElementById(component).style.display=\"block\";\n" + 
            "    }\n" + 
            "    else if(document.getElementById(component).style.display=\"none\"){\n" + 
            "        document.getElementById(component).style.display=\"none\";\n" + 
            "    }\n" + 
            "}\n" + 
            "</script>\n");
            writer.write("<BR><BR>");
            writer.newLine();
            writer.write("<TABLE ID=\"resources\" width=\"100%\"><TH width=\"100%\">Resources</th>");
            for (String resource : sortedKeys)
            {
                // A TreeSet with no comparator sorts by natural ordering, so Request has to be
                // Comparable for this to work.
                SortedSet<Request> reqs = new TreeSet<Request>(resourceDescriptions.get(resource));
                for (Request r : reqs)
                {
                    String res = resource + r.getRequestType();
                    writer.write("<TR><TD><A href=\"#" + res +"\">" + res + "</A></TD></TR>");
                    writer.newLine();
                }
            }
            writer.write("</TABLE><BR><BR>");
            writer.newLine();
            writer.close();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Appends one section per sorted resource and, inside it, one table per request. Each table
     * holds the comments, request annotations, parameter tables by kind, the return type with its
     * schema link, the signature, an optional JSON input class and the javadoc link.
     */
    private static void printResourceDetails()
    {
        java.nio.file.Path p = Paths.get(docOutput);
        int tableNumber = 0;
        try
        {
            SortedSet<String> sortedKeys = new TreeSet<String>(resourceDescriptions.keySet());
            // Opens in APPEND mode, so printResources must already have created the file.
            BufferedWriter writer = Files.newBufferedWriter(p, Charset.defaultCharset(), StandardOpenOption.APPEND);
            writer.write("<TABLE ID=\"resources\" width=\"100%\"><TH width=\"100%\">Resource Details</th>");
            writer.newLine();
            for (String resource : sortedKeys)
            {
                writer.write("<TR><TD>");
                writer.write("<UL style=\"list-style: none;\"><LI><h2>" + resource + "</h2></LI></UL>");                
                writer.newLine();
                SortedSet<Request> reqs = new TreeSet<Request>(resourceDescriptions.get(resource));
                for (Request r : reqs)
                {
                    writer.write("<TABLE width=\"100%\"><TR><TD>");                    
                    writer.write("<UL style=\"list-style: none;\"><LI><h3><A name=\"" + resource + r.getRequestType() + "\">" 
                                 + r.getRequestType() + "&nbsp;&nbsp;&nbsp" + resource + "</h3></A></LI></UL>");
                    if (r.getCodeComments() != null)
                    {
                        writer.write("<UL style=\"list-style: none;\"><LI><h4>Comments</h4>" + r.getCodeComments() + "</UL></LI>");
                    }
                    writer.write("<UL style=\"list-style: none;\"><LI><h4>Resource annotations</h4><TABLE width=\"100%\"><TH width=\"10%\">Name</TH><TH>Value</TH>");
                    writer.newLine();
                    // Request annotations are the "@Consumes" and "@Produces" entries, with values
                    // joined by flatten.
                    for (String reqAnno : r.getRequestAnnotations().keySet())
                    {
                        String value = r.getRequestAnnotation(reqAnno);
                        writer.write("<TR><TD>" + reqAnno + "</TD><TD>" + value + "</td></tr>");
                        writer.newLine();
                    }
                    writer.write("</TABLE></LI></UL>");
                    writer.newLine();
                    // Each call writes its table only when some parameter has that annotation, and
                    // a parameter with several annotations appears in each matching table. "NULL"
                    // gathers the parameters that had no annotation array entries.
                    generateParameterTable(writer,resource,r,"Headers","@HeaderParam");
                    generateParameterTable(writer,resource,r,"Path Parameters","@PathParam");
                    generateParameterTable(writer,resource,r,"Query Parameters","@QueryParam");
                    generateParameterTable(writer,resource,r,"Matrix Parameters","@MatrixParam");
                    generateParameterTable(writer,resource,r,"Other Parameters","NULL"); // Null is all of the others
                        
                    // If the method returns something, show its javadoc, its class and a link to its JSON schema
                    
                    if(r.getReturnComments()!=null || r.getReturnClassName()!=null || r.getReturningSchema() != null)
                    {
                        writer.write("<ul style=\"list-style: none;\"><li>");
                        writer.write("<h4>Returns</h4>");
                        if(r.getReturnComments()!=null) writer.write("<pre>" + r.getReturnComments() + "</pre>");
                        if(r.getReturnClassName()!=null)
                        {
                            if(r.getReturningSchema()!=null)
                            {
                                // The schema page is written the first time a class is linked, and
                                // later calls with the same name reuse the existing file.
                                String fileName = createJsonSchemaFile(r.getReturningSchema(),r.getReturnClassName());
                                writer.write("<a href=\"" + fileName + "\" target=\"_blank\"><pre>" + r.getReturnClassName() + "</pre></a>");
                            }
                            else
                            {
                                writer.write("<pre>" + r.getReturnClassName() + "</pre>");                                                                                                                                                                                        
                            }
                        }
                        writer.write("</li></ul>");
                    }
                    // pList is the readable signature, ending each entry with a separator.
                    // pListForJavaDoc holds raw class names in the javadoc anchor form.
                    StringBuffer pList = new StringBuffer();
                    StringBuffer pListForJavaDoc = new StringBuffer();
                    int index =0;
                    for(Class c: r.getpTypes())
                    {
                        String className = c.getName();                  
                        String innerClass = "";
                        boolean parameterized = false;
                        // For a parameterized parameter, className becomes the type argument. It
                        // is therefore the type argument, not the raw type, that is compared with
                        // the consuming class; the javadoc anchor names the raw type, as javadoc
                        // does, with no space after each comma.
                        if(r.getgTypes()[index] instanceof ParameterizedType)
                        {
                            ParameterizedType pt = (ParameterizedType)r.getgTypes()[index];
                            if(pt.getActualTypeArguments() != null)
                            {                           
                                className = getClassNameForParamterizedType(pt);
                                innerClass = getInnerClassNameForParamterizedType(pt);
                                parameterized = true;
                            }
                        }
                        // Are we consuming this request?  If Yes, then add a link to JsonSchema
                        if(className.equalsIgnoreCase(r.getConsumingClassName()))
                        {
                            String fileName = createJsonSchemaFile(r.getConsumingSchema(),className);
                            if(parameterized)
                            {
                                // A parameterized consumed type is shown as raw type plus the
                                // argument in angle quotes, for example
                                // "JsonActionParameters‹com.x.Y›". The input-class search below
                                // relies on this text.
                                pList.append("<a href=\"" + fileName + "\" target=\"_blank\">" + c.getName() + "&lsaquo;" + r.getConsumingClassName() + "&rsaquo;</a>, ");
                            }
                            else
                            {
                                pList.append("<a href=\"" + fileName + "\" target=\"_blank\">" + r.getConsumingClassName() + "</a>, ");
                            }
                        }
                        else
                        {
                            // Collections are shown with escaped angle brackets, and nested ones
                            // with two levels, using className and innerClass from the
                            // parameterized-type helpers.
                            if(Collection.class.isAssignableFrom(c))
                            {
                                if(innerClass.length() == 0)
                                {
                                    pList.append(c.getName() + "&lt;" + className + "&gt;," );
                                }
                                else
                                {
                                    pList.append(c.getName() + "&lt;" + className + "&lt;" + innerClass + "&gt;&gt, " );                                    
                                }
                            }
                            else
                            { 
                                pList.append(className + ", " );
                            }
                        }
                        pListForJavaDoc.append(c.getName() + "," );
                        index++;
                    }
                    writer.write("<ul style=\"list-style: none;\"><li>");
                    String methodSig           = null;
                    String methodSigForJavaDoc = null;
                    if(pList.length() != 0)
                    {
                        // Both lists end with a separator, which is cut off: two characters from
                        // the readable list and one from the javadoc list.
                        methodSig = r.getCodeReference().substring(r.getCodeReference().lastIndexOf(".")+1) + "(" + pList.substring(0,pList.length()-2) +")";
                        methodSigForJavaDoc = r.getCodeReference().substring(r.getCodeReference().lastIndexOf(".")+1) + "(" + pListForJavaDoc.substring(0,pListForJavaDoc.length()-1) +")";
                    }
                    else
                    {
                        methodSig = r.getCodeReference().substring(r.getCodeReference().lastIndexOf(".")+1) + "()";
                        methodSigForJavaDoc = r.getCodeReference().substring(r.getCodeReference().lastIndexOf(".")+1) + "()";
                    }
                    writer.write("<h4>Method</h4><pre>" + methodSig + "</pre>");
                    writer.write("</li></ul>");

                    // Link the input class if a POST or PUT passes a JsonActionParameters.  Just search for it :)
                    String jsonClass = null;
                    // Only POST and PUT requests are searched. The marker must appear after the
                    // start of the signature, which holds at least the method name and "(", so pos
                    // is above zero.
                    if((r.requestType.equals("@POST") || r.requestType.equals("@PUT")) && methodSig.contains("JsonActionParameter"))
                    {
                        // A signature holding "JsonActionParameters&lsaquo;com.hp.Foo&rsaquo;"
                        // yields "com.hp.Foo": the text after the marker, up to the next '&'. It
                        // is then linked as "com/hp/Foo.html".
                        int pos = methodSig.indexOf("JsonActionParameters&lsaquo;");
                        if(pos > 0)
                        {
                            jsonClass = methodSig.substring(pos+"JsonActionParameters&lsaquo;".length());
                            jsonClass  = jsonClass.substring(0,jsonClass.indexOf("&"));
                        }
                    }
                    if(jsonClass!=null)
                    {
                        // "com.x.Y" gives the label "Y" and the link "com/x/Y.html".
                        String jsonClassName = jsonClass.substring(jsonClass.lastIndexOf(".")+1);
                        jsonClass = jsonClass.replace(".", "/") + ".html";
                        writer.write("<ul style=\"list-style: none;\"><li>");
                        writer.write("<h4>Json Input Class</h4><pre><a href=\"" + jsonClass + "\">" + jsonClassName +"</a></pre>");
                        

                        writer.write("</LI></UL>");
                                
                        writer.newLine();
                    }

                    
                    writer.write("<ul style=\"list-style: none;\"><li>");
                    // The anchor uses javadoc's form, for example
                    // "com/x/Res.html#find(java.lang.String,int)".
                    writer.write("<h4>JavaDoc</h4><pre><a href=\"" + r.getJavaDocPath() + "#" + methodSigForJavaDoc + "\">"  +
                            r.getCodeReference().substring(r.getCodeReference().lastIndexOf(".")+1) + "</A></pre>");
                    writer.write("</LI></UL></TD></TR></TABLE>");
                    writer.newLine();
                }
                writer.write("</TD></TR>");
            }
            writer.write("</TABLE></BODY></HTML>");
            writer.newLine();
            writer.close();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    private static String getClassNameForParamterizedType(ParameterizedType pt)
    {
        // 1) This method of usually running on class Types that are Parameterized such as
        // Set<String> 
        // 2) If the parameterize class is another parameterized class (Set<Set<String>>,
        // the getActualTypeArguments[0] returns all of the classes within the parameterization
        // Set<String>.  However in a simply parameterization Set<String>, 
        // getActualTypeArguments[0] ends up actually returning the class name " java.lang.String" (note space)
        // The ways to protect against this is to look for ananymous inner classes or simply to make
        // sure that the class of interest looks like "java.lang.String" without a space
        String className = "";
        // Only the first type argument is read, so for Map<K,V> the value type is ignored. "class
        // java.lang.String" splits into two parts and gives "java.lang.String", while
        // "java.util.Set<java.lang.String>" is one part and is kept whole.
        String original = pt.getActualTypeArguments()[0].toString();
        String[] parts = original.split(" ");
        if (parts.length == 2)
        {
            className = parts[1];
        }
        else
        {
            className = original;
        }
        return className;
    }
    
    private static String getInnerClassNameForParamterizedType(ParameterizedType pt)
    {
        // 1) This method of usually running on class Types that are Parameterized such as
        // Set<String> 
        // 2) If the parameterize class is another parameterized class (Set<Set<String>>,
        // the getActualTypeArguments[0] returns all of the classes within the parameterization
        // Set<String>.  However in a simply parameterization Set<String>, 
        // getActualTypeArguments[0] ends up actually returning the class name " java.lang.String" (note space)
        // The ways to protect against this is to look for ananymous inner classes or simply to make
        // sure that the class of interest looks like "java.lang.String" without a space
        String className = "";
        // Returns "" when the first argument is a plain class. For a nested argument such as
        // Set<com.x.Y> it returns "com.x.Y", taken from the inner argument's "class com.x.Y" text.
        // Any other shape also yields "".
        String original = pt.getActualTypeArguments()[0].toString();
        String[] parts = original.split(" ");
        if (parts.length == 2)
        {
            className = "";
        }
        else if(pt.getActualTypeArguments()[0] instanceof ParameterizedType)
        { // nested
            ParameterizedType it = (ParameterizedType)pt.getActualTypeArguments()[0];
            String itypeStr = it.getActualTypeArguments()[0].toString();
            String[] partsIt = itypeStr.split(" ");
            if (partsIt.length == 2)
            {
                className = partsIt[1];
            }
        }
        return className;
    }
    
    /**
     * Writes a titled table listing the parameters whose annotation list contains the given tag.
     * Each row takes the javadoc name and comment stored at the same index, and nothing is written
     * when no parameter matches.
     */
    private static void generateParameterTable(BufferedWriter writer, String resource, Request r, String title, String annotation) throws IOException 
    {
        // Don't print anything if no values
        if(!methodHasAnnotationPresent(r,annotation))
        {
            return ;
        }
        writer.write("<UL style=\"list-style: none;\"><LI><h4>" + title + "</h4><TABLE width=\"100%\"><TH width=\"10%\">Name</TH><TH width=\"10%\">Annotation</TH><TH width=\"90%\">Comment</TH>");
        writer.newLine();
        // Annotations are counted per parameter while comments come from javadoc. A count mismatch
        // means rows may pair a parameter with another parameter's comment.
        if(r.getParameterComments().size() != r.getParameterAnnotations().size())
        {
            System.err.println("Warning: " + resource + " has only  " + r.getParameterComments().size() + " comments, but " + r.getParameterAnnotations().size() + " annotations/parameters");
        }
        if(r.getParameterAnnotations().size()>0)
        {
            // Indices run up to the larger of the two counts, so that comments beyond the
            // annotated parameters are still reached.
            int maxIndex = Math.max(r.getParameterAnnotations().size(), r.getParameterComments().size());
            for(int paramIndex=0; paramIndex < maxIndex; paramIndex++)
            {
                List<Pair<String,String>> annoPairs = r.getParameterAnnotations().get(paramIndex);
                if(annotationPresent(annoPairs,annotation))
                {
                    // The class may have some parameter javadocs, extract and keep in parallel with parameter annotations
                    // if there is an imbalance between the two, there will be trouble!
                    Pair<String,String> commentPair = r.getParameterComments().get(paramIndex);
                    // A missing comment shows as a blank cell.
                    String id        = commentPair == null ? "&nbsp" : commentPair.getLeft();
                    String comment   = commentPair == null ? "&nbsp" : commentPair.getRight();
                    
                    String annotations = "&nbsp;";
                    if(annoPairs != null && annoPairs.size()>0)
                    {
                        for(Pair<String,String> annoPair : annoPairs)
                        {
                            // Each pair is shown as tag plus value, for example "@QueryParam(q)".
                            // The placeholder pair is left out, so an unannotated parameter shows
                            // only the leading space.
                            String annotationText    = annoPair == null ? "&nbsp" : annoPair.getRight() + "(" + annoPair.getLeft() + ")";
                            if(annotationText.compareTo("NULL(NULL)")!=0)
                            {
                                annotations += annotationText + "<br>";
                            }
                        }
                    }
                    writer.write("<TR><TD width=\"5%\">" + id + "</TD><TD width=\"5%\">" + annotations + "</TD><TD width=\"90%\">&nbsp" + comment + "</td></tr>");
                    writer.newLine();
                }
            }
        }
        writer.write("</TABLE></ul></li>");
        writer.newLine();
    }

    /**
     * Runs the same index scan as generateParameterTable and stops at the first parameter that
     * carries the tag.
     */
    private static boolean methodHasAnnotationPresent(Request r, String annotation)
    {
        if(r.getParameterAnnotations().size()>0)
        {
            int maxIndex = Math.max(r.getParameterAnnotations().size(), r.getParameterComments().size());
            for(int paramIndex=0; paramIndex < maxIndex; paramIndex++)
            {
                List<Pair<String,String>> annoPairs = r.getParameterAnnotations().get(paramIndex);
                if(annotationPresent(annoPairs,annotation)) return true;
            }
        }
        return false;
    }

    private static boolean annotationPresent(List<Pair<String,String>> pairs, String annotation)
    {
        if(pairs != null)
        {
            for(Pair<String,String> pair : pairs)
            {
                if(pair.getRight().equals(annotation)) return true;
            }
        }
        return false;
    }

    /**
     * Writes one table with a row for every parameter index, whatever its annotations, with the
     * same pairing of comments and annotations as generateParameterTable.
     */
    private static void generateAllParametersTable(BufferedWriter writer, String resource, Request r) throws IOException 
    {
        writer.write("<UL style=\"list-style: none;\"><LI><h4>Parameters</h4><TABLE width=\"100%\"><TH width=\"10%\">Name</TH><TH width=\"10%\">Annotation</TH><TH width=\"90%\">Comment</TH>");
        writer.newLine();
        if(r.getParameterComments().size() != r.getParameterAnnotations().size())
        {
            System.err.println("Warning: " + resource + " has only  " + r.getParameterComments().size() + " comments, but " + r.getParameterAnnotations().size() + " annotations/parameters");
        }
        if(r.getParameterAnnotations().size()>0)
        {
            int maxIndex = Math.max(r.getParameterAnnotations().size(), r.getParameterComments().size());
            for(int paramIndex=0; paramIndex < maxIndex; paramIndex++)
            {
                // The class may have some parameter javadocs, extract and keep in parallel with parameter annotations
                // if there is an imbalance between the two, there will be trouble!
                Pair<String,String> commentPair = r.getParameterComments().get(paramIndex);
                String id        = commentPair == null ? "&nbsp" : commentPair.getLeft();
                String comment   = commentPair == null ? "&nbsp" : commentPair.getRight();
                
                String annotations = "&nbsp;";
                List<Pair<String,String>> annoPairs = r.getParameterAnnotations().get(paramIndex);
                if(annoPairs != null && annoPairs.size()>0)
                {
                    for(Pair<String,String> annoPair : annoPairs)
                    {
                        String annotation    = annoPair == null ? "&nbsp" : annoPair.getRight() + "(" + annoPair.getLeft() + ")";
                        if(annotation.compareTo("NULL(NULL)")!=0)
                        {
                            annotations += annotation + "<br>";
                        }
                    }
                }
                writer.write("<TR><TD width=\"5%\">" + id + "</TD><TD width=\"5%\">" + annotations + "</TD><TD width=\"90%\">&nbsp" + comment + "</td></tr>");
                writer.newLine();
            }
        }
        writer.write("</TABLE></ul></li>");
        writer.newLine();
    }
    
    /**
     * Makes the schema folder reset happen once per run, on the first call of
     * createJsonSchemaFile.
     */
    private static boolean init = false;
    /**
     * Writes a schema wrapped in HTML PRE tags to docPath/jsonSchemas and returns its path
     * relative to docPath, or null on an IO failure. For example, "com.x.Y" gives
     * "jsonSchemas/com_x_Y.html" on a system whose separator is "/". A file already written in
     * this run is not rewritten, so the first schema for a name wins.
     */
    private static String createJsonSchemaFile(String returningSchema, String className)
    {
        try
        {
            /* Characters used in file names on Windows, Linux, and Mac OS X. The following special characters are not allowed on windows:
                < (less than)
                > (greater than)
                : (colon — sometimes works, but is actually NTFS Alternate Data Streams)
                " (double quote)
                / (forward slash — sometimes works on Windows, as most APIs will accept it, but cmd.exe does not)
                \ (backslash)
                | (vertical bar or pipe)
                ? (question mark)
                * (asterisk)
             */
            java.nio.file.Path jsonDir          = Paths.get(docPath + File.separatorChar + JSON_SCHEMA_DIR);
            // The first call deletes any folder left by an earlier run before creating it, so
            // stale schema pages never carry over.
            if(!init)
            {
                if(Files.exists(jsonDir))
                {
                    FileUtils.deleteDirectory(jsonDir.toFile());
                }
                Files.createDirectory(jsonDir);
                init = true;
            }
            if(className.startsWith("CollectionRepresentation"))
            {
                // "CollectionRepresentation of class com.x.Y" loses its 34-character prefix and
                // becomes "com.x.Y".
                className = className.substring("CollectionRepresentation of class ".length());
            }
            String fileName = className.replace(".", "_");
            java.nio.file.Path relativeJsonSchemaPath = Paths.get(JSON_SCHEMA_DIR + File.separatorChar + fileName + ".html");
            java.nio.file.Path jsonSchemaPath = Paths.get(docPath + File.separatorChar + JSON_SCHEMA_DIR + File.separatorChar + fileName + ".html");
            if(!Files.exists(jsonSchemaPath))
            {
                BufferedWriter writer = Files.newBufferedWriter(jsonSchemaPath,Charset.defaultCharset());
                writer.write("<HTML><BODY><PRE>");
                writer.write(returningSchema);
                writer.write("</PRE></BODY></HTML>");
                writer.close();
            }
            return relativeJsonSchemaPath.toString();                
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        return null;
    }
    
    /**
     * A directory is scanned recursively, and anything else is handled as a single class or jar
     * file.
     */
    private static Set<Class> getClassesFromPath(String path)
    {
        Set<Class> classes = new HashSet<Class>();
        File f = new File(path);
        if(f.isDirectory())
        {
            classes.addAll(getClassesFromDirectory(f));
        }
        else
        {
            classes.addAll(getClassesFromFile(f)); // Jar file case
        }
        return classes;
    }

    private static Set<Class> getClassesFromDirectory(File f)
    {
        Set<Class> classes = new HashSet<Class>();
        // listFiles returns null for a folder that cannot be listed, which then adds nothing.
        File[] files = f.listFiles();
        if (files != null)
        {
            for (File ff : files)
            {
                if (ff.isDirectory())
                {
                    classes.addAll(getClassesFromDirectory(ff));
                }
                else
                {
                    classes.addAll(getClassesFromFile(ff));
                }
            }
        }
        return classes;
    }

    private static Set<Class> getClassesFromFile(File f)
    {
        Set<Class> classes = new HashSet<Class>();
        if (f.getAbsolutePath().endsWith(".class"))
        {
            // The class name is taken from the first folder named "com" in the absolute path:
            // "/build/classes/com/hp/X.class" becomes "com.hp.X". A class that cannot be loaded is
            // reported and left out.
            int comPosition = f.getAbsolutePath().indexOf(File.separatorChar + "com" + File.separatorChar) + 1;
            // indexOf gives -1 when there is no com folder, and adding one turns that into 0.
            if(comPosition == 0) return classes; // Not under a com package
            String className = f.getAbsolutePath().substring(comPosition);
            className = className.replace("" + File.separatorChar, ".");
            className = className.substring(0, className.lastIndexOf(".class"));
            // Names containing '$' are nested or anonymous classes and are skipped. Their
            // enclosing class is scanned instead.
            if (className.indexOf('$') <= -1)
            { // exclude inner classes
                if (className.startsWith("com"))
                {
                    try
                    {
                        Class c = Class.forName(className);
                        classes.add(c);
                    }
                    catch (ClassNotFoundException cnfe)
                    {
                        System.err.println("Couldn't find : " + className);
                    }
                }
            }
        }
        else if (f.getAbsolutePath().endsWith(".jar") && f.getName().contains("REST"))
        {
            // For example, display-name "shop" and @ApplicationPath("rest") give the root
            // "shop/rest". A class @Path "/items" then becomes the resource "shop/rest/items".
            String root = getRootContext(f);
            String appName = getAppName(f);
            root += "/" + appName;  // This is the root of REST, but resource may contain a "/"
            
            // Iterate over the files in the JAR Dig deep to see if we find any of
            // our ApplicationPath Objects
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f.getAbsolutePath())))
            {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null)
                {
                    Class<?> clazz = getClassFromEntry(ze);
                    if (clazz != null)
                    {
                        classes.add(clazz);
                        // Every class loaded from this jar gets the jar's root. A class found in
                        // two jars keeps the root of the last one scanned.
                        resourceRoots.put(clazz, root);
                    }
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        return classes;
    }

    /**
     * Turns an entry like "com/x/Res.class" into "com.x.Res" and loads it. Only top-level classes
     * in the project package are loaded, and anything else, or a class that cannot be loaded,
     * returns null.
     */
    private static Class<?> getClassFromEntry(ZipEntry ze)
    {
        String entry = ze.getName();
        entry = entry.replace('/', '.');
        if (entry.lastIndexOf(".class") > -1)
        {
            entry = entry.substring(0, entry.lastIndexOf(".class"));
            if (entry.indexOf('$') <= -1)
            {
                if (entry.startsWith("com.hp"))
                {
                    try
                    {
                        return Class.forName(entry);
                    }
                    catch (ClassNotFoundException cnfe)
                    {
                        cnfe.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    private static String getAppName(File f)
    {
        // Iterate over the files in the JAR Dig deep to see if we find any of
        // our ApplicationPath Objects
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f.getAbsolutePath())))
        {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null)
            {
                Class<?> clazz = getClassFromEntry(ze);
                if (clazz != null)
                {
                    if (clazz.isAnnotationPresent(ApplicationPath.class))
                    {
                        ApplicationPath ap = clazz.getAnnotation(ApplicationPath.class);
                        return ap.value();
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Reads WEB-INF/web.xml from the archive and returns the text of display-name under the
     * web-app root. Any failure, a missing descriptor included, is printed and gives "unknown", as
     * does a descriptor without that element.
     */
    private static String getRootContext(File f)
    {
        try (ZipFile zf = new ZipFile(f))
        {
            // Get the context root
            ZipEntry entry = zf.getEntry("WEB-INF/web.xml");
            InputStream is = zf.getInputStream(entry);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            // Do not resolve external entities from the descriptor
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            // The descriptor is parsed with DOM and then converted to dom4j, so that the XPath
            // query below can be used.
            Document domDocument = builder.parse(is);
            DOMReader reader = new DOMReader();
            org.dom4j.Document document = reader.read(domDocument);
            is.close();
            // Both steps match on name() rather than on plain element names, so the namespace of a
            // namespace-aware parse does not block the match for unprefixed elements.
            Node node = document.selectSingleNode("/*[name()='web-app']/*[name()='display-name']");
            if (node != null)
            {
                return node.getText();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "unknown";
    }

}
