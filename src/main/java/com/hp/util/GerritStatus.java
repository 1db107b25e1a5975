/*
 * Ant task that reads the CI job's feed, takes the status text in parentheses from each entry
 * title in feed order, and prints a cumulative failure-rate table. A status counts as a failure
 * unless it equals one of the PASS phrases exactly. Rows are printed at counts that are powers of
 * two up to 256 and at the last entry, each as failures over entries seen so far. Any exception is
 * rethrown as a BuildException.
 */
package com.hp.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GerritStatus extends Task {

	/**
	 * Compared here by exact equality, with no lower-casing, so "Stable" with a capital letter
	 * counts as a failure.
	 */
	HashSet<String> PASS = new HashSet<String>() {
		{
			add("stable");
			add("back to normal");
		}
	};

	
	public static void main(String[] args) {
		GerritStatus gs = new GerritStatus();
		gs.execute();
	}

	@Override
	public void execute() throws BuildException {
		try {
			// read the url
			java.net.URL u = new java.net.URL("http://ci.corp.example:8090/job/GerritGate/rssAll");
			URLConnection urlConnection = u.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}

			sb.toString();

			in.close();
			
			
					
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities from the fetched feed
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse("http://ci.corp.example:8090/job/GerritGate/rssAll");
		    
		    XPathFactory xPathfactory = XPathFactory.newInstance();
		    XPath xpath = xPathfactory.newXPath();
		    // Selects the text of every entry title, in document order.
		    XPathExpression expr = xpath.compile("/feed/entry/title/text()");
		    NodeList titles = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		    
		    ArrayList<String> statuses = new ArrayList<String>();
		    for ( int i=0; i < titles.getLength(); i++){
		    	Node item = titles.item(i);
		    	String s = item.getTextContent();
		    	statuses.add(s);
		    }
		    
		    int failures = 0;
		    StringBuilder rtn = new StringBuilder();
		    
		    // Row positions for the table: 1, 2, 4 and so on up to 256.
		    final HashSet<Integer> marks = new HashSet<Integer>(){{
		    	add(1);add(2);add(4);add(8);add(16);add(32);add(64);add(128);add(256);
		    }};
		    rtn.append("Last N\tFailure rate\n__________________\n");
		    for ( int count=1; count <= statuses.size(); count++){
		    	String s = statuses.get(count-1);
		    	// Keeps the text between the first "(" and the last character. For example, "#57
		    	// (broken since build #55)" gives "broken since build #55". With no "(", indexOf
		    	// gives -1, so the whole title minus its last character is kept.
		    	s = s.substring(s.indexOf("(")+1, s.length()-1);
		    	// Exact match against PASS, as in RecentFailures.pass() (which also ignores case).
		    	if ( !PASS.contains(s)){
		    		failures++;
		    	}
		    	// With 5 entries, rows are printed at counts 1, 2, 4 and 5.
		    	if ( marks.contains(count) || count == statuses.size()){
		    		// The percentage is truncated: 1 failure in 3 gives (int) 33.33 = 33. The '%'
		    		// is passed as a %s argument so it needs no escaping in the format.
		    		rtn.append(String.format("%5d \t %d/%d (%d%s) \n", count, failures, count, (int)(100.0f * failures/count), '%'));
		    	}
		    }
		    System.out.println(rtn.toString());
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}
	

}
