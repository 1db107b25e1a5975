/*
 * Rewrites a UTF-8 properties file so that every value uses Java escape sequences; blank lines and
 * comment lines are copied.
 */
package com.hp.util.l18n;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class EncodePropertyFile {
  public static void main(String[] args) {
    if (args.length != 2) {
      System.out.println("EncodePropertyFile src_path dest_path");
      System.exit(-1);
    }

    try {
      encode(args[0], args[1]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void encode(String srcPath, String destPath) throws Exception {
    List<String> entries = Files.readAllLines(new File(srcPath).toPath(), Charset.forName("UTF-8"));
    LinkedList<String> output = new LinkedList<>();
    for (String entry : entries) {
      // Whitespace-only lines become empty lines.
      if (entry.trim().length() == 0) {
        output.add("");
        continue;
      }
      if (entry.trim().startsWith("#")) {
        output.add(entry);
        continue;
      }
      // The limit of 2 splits at the first '=', so "a=b=c" gives key a and value b=c. Every other
      // line needs an '=', otherwise parts[1] throws and nothing is written.
      String[] parts = entry.split("=", 2);
      String key = parts[0];
      String utfValue = parts[1];
      String asciiValue = StringEscapeUtils.escapeJava(utfValue);
      output.add(key + "=" + asciiValue);
    }

    try (FileOutputStream fos = new FileOutputStream(new File(destPath))) {
      for (String entry : output) {
        // in the encoding the source is read in, whatever the platform's
        fos.write(entry.getBytes(Charset.forName("UTF-8")));
        // Lines always end with '\n', whatever the platform.
        fos.write('\n');
      }
    }
  }
}
