/*
 * Ant task that reports tests which failed for several different review submissions in recent CI
 * builds, using the test-to-submission multimap from RecentFailures.failedSubmissionsByReason. It
 * drops the compile-failure marker and keeps tests failed by more than FAILURE_THRESHOLD
 * submissions. It builds a text report sorted by test name, then by submission, prints it, and
 * mails it to each recipient unless the static testRun flag was set by main. Any exception raised
 * in execute is rethrown as a BuildException.
 */
package com.hp.util;

import com.google.common.base.Throwables;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeSet;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilder;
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

public class FlakeyTestDetector extends Task {

	public static final String TRIGGERED_BY_GERRIT_A_HREF = "Triggered by Gerrit: <a href=";

	/**
	 * A test is reported only when more submissions than this failed on it, so with 1 it needs two
	 * distinct submissions.
	 */
	public static final int FAILURE_THRESHOLD = 1;
	/**
	 * RecentFailures uses this as the cap on how many feed entries it inspects.
	 */
	public static final int SAMPLE_SIZE = 32;

	public final static String COMPILE_FAILURE = "Compile Failure";
	
	static HashSet<String> PASS = new HashSet<String>() {
		{
			add("stable");
			add("back to normal");
		}
	};

	/**
	 * Lower-cases the title and reports a pass if any PASS phrase appears anywhere in it. For
	 * example "#12 (Back to normal)" passes. This is a substring test, while RecentFailures.pass
	 * needs an exact match.
	 */
	static boolean pass(String s)
	{
		s = s.toLowerCase();
		for( String pas : PASS){
			if ( s.contains(pas))
				return true;
		}
		return false;
	}
	
	private DocumentBuilder builder;

	private XPathFactory xPathfactory;

	private static boolean testRun = false;
	
	public static void main(String[] args) {
		// Setting this before execute makes execute print the report without mailing it.
		testRun = true;
		FlakeyTestDetector task = new FlakeyTestDetector();
		task.execute();
	}

	@Override
	public void execute() throws BuildException {
		try {

			// Keys are failed test names and values are submission links; RecentFailures builds it
			// as a HashMultimap, so the links under one test are distinct.
			Multimap<String, String> submissionsByFailure = RecentFailures.failedSubmissionsByReason();

			TreeSet<String> allFailedTestNames = new TreeSet<String>(submissionsByFailure.keySet());

			// This marker stands for an unreadable test report, not for a test, so it never
			// appears in the report.
			allFailedTestNames.remove(COMPILE_FAILURE);
			
			// Stays null until the first qualifying test, so null after the loop means there is
			// nothing to report and no mail is sent.
			StringBuilder sb = null;
			for ( String failedTest : allFailedTestNames){
				
				Collection<String> submissionedFailedBy = submissionsByFailure.get(failedTest);
				// For example, a test failed by 3 submissions is listed, while one failed by a
				// single submission is not.
				if ( submissionedFailedBy.size() > FAILURE_THRESHOLD){
					if ( sb == null ){
						sb = new StringBuilder();
						sb.append("These tests failed more than " + FAILURE_THRESHOLD + " submission(s)");
						sb.append("\n\n");
					}
					sb.append(failedTest);
					sb.append("\n");
					
					// Sorting gives each test's submission list a stable order in the mailed text.
					TreeSet<String> sortedSubmissions = new TreeSet<String>(submissionedFailedBy);
					for ( String s : sortedSubmissions){
						sb.append("\t" + s);
						sb.append("\n");
					}
				}			
			}
			
			if ( sb != null ){
				System.out.println("Found some possible flakey tests -- emailing");
				System.out.println(sb.toString());
				
				// Each recipient gets a separate message, and sendMail catches its own messaging
				// errors, so one failed send does not stop the others.
				if ( testRun == false){
					sendMail("dev.one@corp.example", sb.toString() );
					sendMail("dev.two@corp.example", sb.toString() );
					sendMail("dev.three@corp.example", sb.toString() );
					sendMail("dev.four@corp.example", sb.toString() );
				}

			}
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Reads the build page line by line and, on the first line holding the trigger marker, returns
	 * the text between the marker's opening quote (skipped by index + 1) and `" target`. If no
	 * line holds the marker, it returns the fixed fallback text.
	 */
	private String getGerritSubmission(String url) throws IOException, SAXException, XPathExpressionException {
		URL u = new URL(url);
		InputStream inputStream = u.openStream();

		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));) {
			String line;
			while ((line = br.readLine()) != null) {
				int index = line.indexOf(TRIGGERED_BY_GERRIT_A_HREF);
				if (index != -1) {
					index += TRIGGERED_BY_GERRIT_A_HREF.length();
					int end = line.indexOf("\" target", index);
					return line.substring(index + 1, end);
				}

			}
		}
		return "Gerrit link not found(retriggered?)";
	}

	private void sendMail(String to, String msg) throws AddressException {
		String from = "dev.one@corp.example";
		String host = "smtp.corp.example";// change accordingly
		// The host is written into the JVM-wide system properties, and getDefaultInstance returns
		// the shared default session, which may already exist from an earlier call.
		Properties properties = System.getProperties();
		properties.setProperty("mail.smtp.host", host);

		Session session = Session.getDefaultInstance(properties);

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

			message.setSubject("Possible Flakey Test");
			message.setText(msg);

			Transport.send(message);
			System.out.println("Sent message successfully....");
		} catch (MessagingException mex) {
			mex.printStackTrace();
		}

	}

	/**
	 * Parses the build's testReport page and keeps the text of every second matched link (indexes
	 * 0, 2, 4, ...). If reading the page throws an IOException, the set holds only the
	 * compile-failure marker; other parse errors are rethrown unchecked.
	 */
	private TreeSet<String> getFailedTestNames(XPathExpression failedTests, String url) {
		TreeSet<String> failedTestNames = new TreeSet<String>();
		Document testReport;
		try {
			testReport = builder.parse( url + "testReport/");
			{
				NodeList links = (NodeList) failedTests.evaluate(testReport, XPathConstants.NODESET);
				int length = links.getLength();
				for (int x = 0; x < length; x += 2) {
					Node item = links.item(x);
					String s = item.getTextContent();
					failedTestNames.add(s);
				}
			}
		} catch (SAXException e) {
			throw Throwables.propagate(e);
		} catch (IOException e) {
			failedTestNames.add(COMPILE_FAILURE);
		} catch (XPathExpressionException e) {
			throw Throwables.propagate(e);
		} catch (DOMException e) {
			throw Throwables.propagate(e);
		}
		return failedTestNames;
	}
}
