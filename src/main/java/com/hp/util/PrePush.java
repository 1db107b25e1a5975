/*
 * Git pre-push hook. For each ref line on stdin whose remote ref contains a gated path, it reads
 * the local tip commit's message with git rev-list and requires a match for at least one validres
 * pattern. It exits 1, blocking the push, on the first failed check or git error, and exits 0
 * otherwise. If stdin is empty, the push is allowed.
 */
package com.hp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrePush {

	public static void main(String[] args) throws IOException, InterruptedException {
		
		BufferedReader br =new BufferedReader(new InputStreamReader(System.in));
		// Git writes "<local ref> <local sha> <remote ref> <remote sha>" per ref on stdin; each
		// line is checked.
		String moreData = br.readLine();
		if ( moreData == null){
			System.out.println("pre-push check is unable to determine what" +
					" you are about to push. I will assume it is ok.");
			System.exit(0);
		}
		
		do {
			System.out.print("Some branches require specificly formed commit messages...");
			// Input lines with fewer than three space-separated fields throw here.
			String[] input = moreData.split(" ");
			String sha = input[1]; //local sha
			String branch = input[2];//remote ref
		
			if ( isProtected(branch) ){
				System.out.println(branch + " is one such branch");
			}else{
				System.out.println(branch + " does not -- so we won't verify your commit message.");
				// In a do-while, continue goes to the condition, which reads the next ref line.
				continue;
			}
			// --max-count=1 checks only the tip commit's message, so earlier commits in the same
			// push are not checked.
			ProcessBuilder pb = new ProcessBuilder().command("git", "rev-list", "--format=%B", "--max-count=1", sha);
			Process process = pb.start();
		
			CheckCase.StreamGrabber out = new CheckCase.StreamGrabber(process.getInputStream());
			CheckCase.StreamGrabber err = new CheckCase.StreamGrabber(process.getErrorStream());

			// Waits for git to exit, then joins both grabbers so their full output is available
			// before it is read.
			int ec = process.waitFor();
		
			// get all that output
			out.join();
			err.join();

			// Lower-cased because every pattern is written in lower case, which makes the check
			// case-insensitive.
			String commitmsg = out.getOutput().toLowerCase();
		
			// Any exit code but 0 is a git error.
			if ( ec != 0){
				System.err.println("We had an error while executing: "  + pb.command());
				System.out.println("Git status on stdout: \n\t" + commitmsg);
				System.out.println("Git status on stderr: \n\t" + err.getOutput());
				System.exit(1);
			}
		
			boolean found = false;
			// find() succeeds on a match anywhere in the message, and one matching pattern is
			// enough.
			for (String re : validres.keySet() ){
				Pattern pattern = Pattern.compile(re);
				Matcher matcher = pattern.matcher(commitmsg);
				if ( matcher.find()){
					found = true;
					break;
				}
			}
			if ( !found){
				String sep = "****************************************************************************************************";
				System.err.println("Unable to find any of our valid regular expressions within your commit message.\nOur" +
						" check is NOT case sensitive and here are the regular expressions we look for\n");
				System.out.printf("\t %-25s %-25s\n", "Example", "Regular Expression");
				System.out.println(sep);
				for ( String validre : validres.keySet()){
					System.out.printf("\t %-25s %-25s\n", validres.get(validre), validre);
				}
				System.out.println(sep);
				System.err.print("\nYour commit message looked like this:\n" 
						+ commitmsg + "\nTo easily change it type:\n"
								+ "git commit --amend\n");
				System.exit(1);
			}
		
		} while ((moreData = br.readLine()) != null);
		System.exit(0);
	}

	/**
	 * A TreeMap, so the help table lists patterns in key order; values are the examples shown to
	 * the user.
	 */
	static Map<String, String> validres = new TreeMap<String, String>() {
		{
			// regular expression, example message
			put("other:", "Other:");
			put("fixes [(\\d)+\\s*,\\s*]*[(\\d)+]:","Fixes 11111,22222:");
			put("story [(\\d)+\\s*,\\s*]*[(\\d)+]:","Story 1111,2222:");			
		}
	};
	
	/**
	 * Matched as substrings of the lower-cased remote ref, so "refs/for/master%topic" is gated
	 * too.
	 */
	static String[] gated = new String[]{
			"refs/for/master", 
			"branches/ssmc",			
			"refs/publish/master"				
	};

	/**
	 * Protected branches require formatted commit messages
	 * Just check based on substrings.
	 */
	private static boolean isProtected(String branch) {
		// For example, "refs/for/MASTER" is lower-cased and matches "refs/for/master".
		branch = branch.toLowerCase();
		for ( String s : gated){
			if ( branch.contains(s))
				return true;
		}
		return false;
	}

}
