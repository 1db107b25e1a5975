/*
 * Ant task that reads every .xml report in dir, takes the test class's simple name and its time
 * from each file's second line, and stores the time as a float in the user preferences node for
 * this package under that name. Preferences are flushed and synced once, after all files are read.
 * Any failure is rethrown as a BuildException.
 */
package com.hp.util;

import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class HarvestTestTimes extends Task{
	
	private String dir;

	public void setDir(String dir) {
        this.dir = dir;
    }
	public void execute() throws BuildException {
		try {
			
			File reportDir = new File(dir);
			// listFiles returns null when dir is not a readable directory; the loop then throws,
			// and that becomes a BuildException.
			File[] files = reportDir.listFiles(new FilenameFilter() {				
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}
			});
			
			Preferences preferences = Preferences.userNodeForPackage(HarvestTestTimes.class);
			
			for ( File file : files){
				List<String> strings = Files.readLines(file, Charset.defaultCharset());
				
				// The second line is parsed as plain text, not as XML, so its attributes must sit
				// on that single line.
				String info = strings.get(1);//second line
				
				int nameStart = info.indexOf(" name=\"") + " name=\"".length();				 
				String testClass = info.substring(nameStart, info.indexOf("\"", nameStart+1));
				// Keeps only the text after the last dot, so "a.b.FooTest" becomes "FooTest", and
				// two classes with the same simple name overwrite each other's entry.
				testClass = testClass.substring(testClass.lastIndexOf(".")+1);
					
				// Uses the first "time=\"" on the line and reads up to the next quote.
				int timeStart = info.indexOf("time=\"") + "time=\"".length();	
				String time = info.substring(timeStart, info.indexOf("\"", timeStart+1));
				
				System.out.println(testClass + "--->" + time );
				
				preferences.putFloat(testClass, Float.parseFloat(time));
			
			}			
			
			preferences.flush();
			preferences.sync();
			
			
			
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}


}
