/*
 * An Ant task that runs its nested sequential once for each class file under testClassDir whose
 * class carries an annotation with a type name ending in the configured suffix. Ant calls the
 * setters for the attributes and createSequential for the nested element before it calls execute.
 * execute scans the directory with getListOfTests, which reads each class's bytecode through
 * Javassist in containsMarker. It then runs a MacroInstance of the sequential for each match,
 * binding the class's simple name to the attribute named by param.
 */
package com.hp.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;

public class AnnotatedClassFinderJUnitTask extends Task {

    String testClassDir;
    /**
     * Name of the macro attribute that receives each class name; execute declares it on the
     * MacroDef and sets it on every instance.
     */
    String param;
    /**
     * Suffix that an annotation's fully qualified type name must end with; for example
     * "org.example.Dual" matches the default.
     */
    String annotation = "Dual";
    Collection<File> tests;
    List<Task> nestedTasks = new ArrayList<Task>();
    MacroDef macroDef;
    Target owningTarget;

    public static void main(final String[] args) {
        final AnnotatedClassFinderJUnitTask task = new AnnotatedClassFinderJUnitTask();
        task.execute();
    }

    public void setTestClassDir(final String testClassDir) {
        this.testClassDir = testClassDir;
    }

    public void setParam(final String param) {
        this.param = param;
    }

    public void setAnnotation(final String annotation) {
        this.annotation = annotation;
    }

    /**
     * Ant calls this for a nested <sequential> element. The returned object is filled with the
     * nested tasks, and execute refuses to run without it.
     */
    public Object createSequential() {
        macroDef = new MacroDef();
        macroDef.setProject(getProject());
        return macroDef.createSequential();
    }

    @Override
    public void setOwningTarget(final Target target) {
        super.setOwningTarget(target);
        // Kept so that each MacroInstance run by execute belongs to the same target as this task.
        this.owningTarget = target;
    }

    @Override
    public void execute() throws BuildException {
        if (macroDef == null) {
            throw new BuildException("You must supply an embedded sequential to perform");
        }
        try {
            tests = getListOfTests();
            final MacroDef.Attribute attribute = new MacroDef.Attribute();
            attribute.setName(param);
            macroDef.addConfiguredAttribute(attribute);
            for (final File file : tests) {
                // Only the file name is used, so the package is dropped: ".../com/x/FooTest.class"
                // gives "FooTest".
                final String className = file.getName().substring(0, file.getName().indexOf(".class"));
                final MacroInstance instance = new MacroInstance();
                instance.setProject(getProject());
                instance.setOwningTarget(owningTarget);
                instance.setMacroDef(macroDef);
                // The value is set under the lowercase form of param, the attribute name that was
                // registered on the MacroDef above.
                instance.setDynamicAttribute(param.toLowerCase(), className);
                instance.execute();
            }
        } catch (final Exception e) {
            throw new BuildException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected Collection<File> getListOfTests() {

        final String[] extensions = {"class"};
        Collection<File> files = FileUtils.listFiles(new File(testClassDir), extensions, true);

        // Collections2.filter returns a live view, so size() and each later iteration apply the
        // predicate again, which reads every class file again. Names containing "$" are nested or
        // anonymous classes and are skipped.
        files = Collections2.filter(files, new Predicate<File>() {

            @Override
            public boolean apply(@Nullable final File input) {
                if (!input.getName().contains("$") && containsMarker(input)) {
                    return true;
                }
                return false;
            }
        });
        System.out.println(" " + files.size() + " [DONE]");
        return files;
    }

    protected boolean containsMarker(final File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // makeClass adds the parsed class to the shared default pool; nothing is loaded into
            // the JVM.
            final ClassPool pool = ClassPool.getDefault();
            final CtClass ctClass = pool.makeClass(in);
            // The annotations' type names as the class file holds them (runtime and class
            // retention), so no annotation class needs to be loaded.
            for (final String tag : new String[] {AnnotationsAttribute.visibleTag,
                            AnnotationsAttribute.invisibleTag}) {
                final AnnotationsAttribute annotations = (AnnotationsAttribute) ctClass.getClassFile2()
                                .getAttribute(tag);
                if (annotations == null) {
                    continue;
                }
                for (final Annotation annotationObject : annotations.getAnnotations()) {
                    if (annotationObject.getTypeName().endsWith(annotation)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }

    }

}
