/*
 * Builds, from the CI job's feed, a multimap from failed test name to the review submission links
 * that failed it. It takes at most SAMPLE_SIZE entries, in reverse feed order. For each failed
 * build it fetches the build page for the triggering link and the test report for failed test
 * names. execute prints tests failed by more than FAILURE_THRESHOLD submissions, and
 * FlakeyTestDetector calls the same static method. The static builder assigned in
 * failedSubmissionsByReason is used by getFailedTestNames, so that assignment must happen first.
 */
package com.hp.util;

import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RecentFailures extends Task {

	public static final String TRIGGERED_BY_GERRIT_A_HREF = "Triggered by Gerrit: <a href=";

	static HashSet<String> PASS = new HashSet<String>() {
		{
			add("stable");
			add("back to normal");
		}
	};

	/** The text in the title's parentheses, exactly one of PASS, case ignored. */
	static boolean pass(String s) {
		s = s.toLowerCase();
		// For example, "#40 (Stable)" becomes "stable" and passes, while "#41 (Stable again)" does
		// not.
		return PASS.contains(s.substring(s.indexOf("(") + 1, s.length() - 1));
	}

	/**
	 * Assigned again on each failedSubmissionsByReason call and then reused to parse each test
	 * report.
	 */
	private static DocumentBuilder builder;

	private static XPathFactory xPathfactory;

	public static void main(String[] args) {
		RecentFailures task = new RecentFailures();
		task.execute();
	}

	@Override
	public void execute() throws BuildException {
		try {
			Multimap<String, String> failedSubmissionsByReason = failedSubmissionsByReason();
			
			TreeSet<String> allFailedTestNames = new TreeSet<String>(failedSubmissionsByReason.keySet());
			allFailedTestNames.remove(FlakeyTestDetector.COMPILE_FAILURE);
						
			StringBuilder sb = null;
			// Makes sure the heading is printed once, before the first listed test.
			boolean header = false;
			for ( String failedTest : allFailedTestNames){
				
				Collection<String> submissionedFailedBy = failedSubmissionsByReason.get(failedTest);
				if ( submissionedFailedBy.size() > FlakeyTestDetector.FAILURE_THRESHOLD){
					if ( !header ){
						System.out.println("These tests failed more than 1 submission(s)");
						header = true;
					}
					System.out.println(failedTest + "-->" + submissionedFailedBy);
				}			
			}
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	@Nonnull
	public static Multimap<String, String> failedSubmissionsByReason() throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external general entities from fetched pages
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder = factory.newDocumentBuilder();
		Document doc = builder.parse("http://ci.corp.example:8090/job/GerritGate/rssAll");

		xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = xpath.compile("/feed/entry");

		// Takes link texts from the rows of the report's second table; getFailedTestNames keeps
		// every second one.
		XPathExpression failedTests = xPathfactory.newXPath()
				.compile("/html/body/div[@id='page-body']/div[@id='main-panel']/table[2]/tr[*]/td/a/text()");

		NodeList entryNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		ArrayList<Node> entries = new ArrayList<Node>();
		// Takes at most the first 32 entries; the reversal makes them run in the opposite of feed
		// order.
		for (int i = 0; i < entryNodes.getLength() && i < FlakeyTestDetector.SAMPLE_SIZE; i++) {
			Node entry = entryNodes.item(i);
			entries.add(entry);
		}
		Collections.reverse(entries);

		Multimap<String, String> multimap = HashMultimap.create();

		for (Node entry : entries) {

			NodeList childNodes = entry.getChildNodes();
			// The first child is read as the title and the second as the link. The build label is
			// the trimmed text before the first space at or after position 12; if there is no such
			// space, substring throws.
			String status = childNodes.item(0).getTextContent();
			int secondSpace = status.indexOf(" ", 12);
			String build = status.substring(0, secondSpace).trim();
			System.out.print(build + " ");

			// This build page URL has "testReport/" appended later, so it is expected to end with
			// a slash.
			String url = childNodes.item(1).getAttributes().getNamedItem("href").getNodeValue();

			String gerritSubmission = getGerritSubmission(url);
			System.out.print(" " + gerritSubmission);

			if (!pass(status)) {
				System.out.println(" [FAIL]");
				TreeSet<String> failedTestNames = getFailedTestNames(failedTests, url);
				for (String failedTestName : failedTestNames) {
					// Only links containing "http" are recorded, so the fallback text from
					// getGerritSubmission is printed but never stored.
					if ( gerritSubmission.toLowerCase().contains("http")){
						multimap.put(failedTestName, gerritSubmission);
					}
					System.out.println("\t" + failedTestName);
				}

			} else {
				System.out.println(" [PASS]");
			}

		}
		return multimap;
	}

	private static String getGerritSubmission(String url) throws IOException, SAXException, XPathExpressionException {
		URL u = new URL(url);
		InputStream inputStream = u.openStream();

		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));) {
			String line;
			while ((line = br.readLine()) != null) {
				int index = line.indexOf(TRIGGERED_BY_GERRIT_A_HREF);
				if (index != -1) {
					index += TRIGGERED_BY_GERRIT_A_HREF.length();
					int end = line.indexOf("\" target", index);
					// index + 1 skips the opening quote, so a line holding the marker, then "X"
					// and then " target" yields X.
					return line.substring(index + 1, end);
				}

			}
		}
		return "Gerrit link not found(retriggered?)";
	}

	/**
	 * Keeps the text of every second matched link, starting at index 0. If reading the report
	 * throws an IOException, the set holds only the compile-failure marker; SAX, XPath and DOM
	 * errors are rethrown unchecked.
	 */
	private static TreeSet<String> getFailedTestNames(XPathExpression failedTests, String url) {
		TreeSet<String> failedTestNames = new TreeSet<String>();
		Document testReport;
		try {
			testReport = builder.parse(url + "testReport/");

			NodeList links = (NodeList) failedTests.evaluate(testReport, XPathConstants.NODESET);
			for (int x = 0, l = links.getLength(); x < l; x += 2) {
				Node item = links.item(x);
				String s = item.getTextContent();
				failedTestNames.add(s);
			}

		} catch (SAXException e) {
			throw Throwables.propagate(e);
		} catch (IOException e) {
			failedTestNames.add(FlakeyTestDetector.COMPILE_FAILURE);
		} catch (XPathExpressionException e) {
			throw Throwables.propagate(e);
		} catch (DOMException e) {
			throw Throwables.propagate(e);
		}
		return failedTestNames;
	}
}
