package com.hp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DocumentREST over this build's classes and the javadoc the build makes. */
class DocumentRESTTest {
    @TempDir
    Path out;

    @Test
    void writesTheResourcesWithTheirJavadoc() throws Exception {
        Run run = Run.java(out.toFile(), null, "com.hp.util.DocumentREST",
                Run.BASE + "/target/reports/apidocs", out.toString());
        assertEquals(0, run.exit, run.out);
        String doc = Files.readString(out.resolve("RESTDoc.html"));
        assertTrue(doc.contains("<A name=\"/metaservice/serveruuid@GET\">"), doc);
        assertTrue(doc.contains("This method returns the server uuid") && doc.contains("<TD>text/plain</td>"), doc);
        assertTrue(doc.contains("/metaservice/availableversions@GET"), doc);
        // a method of two parameters has its javadoc, and the method before it none of that
        int comment = doc.indexOf("DataSet must convert to an int");
        assertTrue(comment > doc.indexOf("<A name=\"testviewservice/things/{DataSet}@GET\">")
                && comment == doc.lastIndexOf("DataSet must convert to an int"), doc);
        // a parameter comment and the return comment of one method
        int method = doc.indexOf("<A name=\"/certificateservice/client/{alias}@GET\">");
        assertTrue(doc.indexOf("The alias of the certificate.", method) > method
                && doc.indexOf("the representation of a single client certificate", method) > method, doc);
    }
}
