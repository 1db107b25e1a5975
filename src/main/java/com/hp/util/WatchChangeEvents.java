/*
 * Command-line tool that logs into a host over SSH and loops forever, running a remote getlog_wait
 * command that returns GUI events as XML. main checks the arguments and calls
 * executeInfiniteLogPolling. That method keeps one session open and opens a new exec channel for
 * each poll. The first brace pair of each reply gives the last event id. That id goes into the
 * next command, so only newer events come back. Events containing comp_sw_user_conn can be hidden
 * with -hideconn.
 */
package com.hp.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class WatchChangeEvents {

  public static int exitStatus = 0;
  /**
   * A follow-up command is commandStart + id + commandEnd + commandClose; the closing quote pairs
   * with the quote that opens the rtpd argument.
   */
  public static String commandStart = "Tpd::rtpd \"getlog_wait -max_wait 20 -last_event ";
  public static String commandEnd = " -filter_type gui -format xml";
  public static String commandClose = "\"";
  
  /**
   * Used for the first poll, before any event id is known; commandClose is still appended.
   */
  public static String getlogCommand = "Tpd::rtpd \"getlog_wait -max_wait 20 -filter_type gui -format xml";
  
  public static void main(String[] args) {
    if(args == null || args.length < 3) {
      System.out.println("Usage: java -cp \".;.\\jsch-0.1.53.jar\" WatchChangeEvents hostname username password <-hideconn>");
      System.exit(1);
    }
    
    boolean filterconn = false;
    // Filtering turns on only for exactly four arguments with -hideconn last. Any count other than
    // three or four exits.
    if(args.length == 4 && args[3].equals("-hideconn")) {
      filterconn = true;
      System.out.println(" filtering out comp_sw_user_conn events");
    }
    else if(args.length != 3) {
        System.out.println("Usage: java -cp \".;.\\jsch-0.1.53.jar\" WatchChangeEvents hostname username password <-hideconn>");
        System.exit(1);
    }
    
    System.out.println("Connecting and showing output of \"" + getlogCommand + "\" on system " + args[0]);
    System.out.println("    NOTE: ctrl-c to exit");
    executeInfiniteLogPolling(args[0], args[1], args[2], filterconn);
  }
  
  private static void executeInfiniteLogPolling(String systemHostname, String username, String password, boolean filterconn) {
    
    
    JSch jsch=new JSch();
    Session session=null;
    String command = null;
    try {
      int port=22;
      // With StrictHostKeyChecking set to yes, connect fails unless the host's key is already in
      // the user's known_hosts.
      jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
      session=jsch.getSession(username,
                              systemHostname,
                              port);
      Properties config = new Properties(); 
      config.put("StrictHostKeyChecking", "yes");
      config.put("PreferredAuthentications","password,keyboard-interactive");
      session.setConfig(config);
      session.setPassword(password);
      session.connect(60000);  //60 second timeout
      
      System.out.println("session connected");
      
      // Stays null until the first reply is parsed, which selects getlogCommand for the first
      // poll.
      String lastID = null;

      while(true) {
        
        StringBuilder sb = new StringBuilder();
        
        if(lastID != null) {
          command = commandStart + lastID + commandEnd;
        }
        else {
          command = getlogCommand;
        }
        command = command + commandClose;
        
        Channel channel=session.openChannel("exec");
        System.out.println("channel opened for command " + command);
        ((ChannelExec)channel).setCommand(command);
        // Null input means nothing is sent to the remote command's stdin.
        channel.setInputStream(null);
        ((ChannelExec)channel).setErrStream(System.err);
        InputStream in=channel.getInputStream();
        
        
        System.out.println("connecting... ");
        channel.connect();
        System.out.println("connected... ");
        
        byte[] tmp=new byte[1024];
        while(true) {
          // Drains only the bytes already available, without blocking; the loop comes back once a
          // second until the channel closes.
          while(in.available() > 0) {
            int i=in.read(tmp, 0, 1024);
            if(i < 0) {
              break;
            }
            String s = new String(tmp, 0, i);
            sb.append(s);
          }
          if(channel.isClosed()){
            // Bytes can still be buffered after close, so they are drained before parsing.
            if(in.available() > 0) continue; 
            exitStatus = channel.getExitStatus();
            channel.disconnect();
            
            // the id of the last event is between the first pair of braces
            String output = sb.toString();
            int start = output.indexOf("{");
            int end   = output.indexOf("}");
            // For example, a reply beginning "{12 34}" gives lastID "12.34", because spaces become
            // dots.
            lastID    = output.substring(start+1, end);
            lastID    = lastID.replace(' ', '.');
            
            
            // Splitting on "</Event>" leaves the closing "\n}}\n" as its own piece, and a batch
            // without events is one piece of header alone: both are skipped below.
            String[] events = output.split("</Event>");
            ArrayList<String> filteredEvents = new ArrayList<String>();
            for(String e : events) {
              if(e.contains("<Event")) {
                // Other events are printed one by one and kept. Connection events are never
                // printed singly and are kept only when filterconn is false.
                if(!e.contains("comp_sw_user_conn")) {
                  System.out.println("***" + e + "***");
                  filteredEvents.add(e);
                }
                else if(!filterconn) {

                    filteredEvents.add(e);
                }

              }
            }
            int numEvents = filteredEvents.size();
            System.out.println(new Date() + " **************** The number of events is: " + numEvents);
            if(numEvents != 0) {
              System.out.println(filteredEvents.toString());
            }
            // Leaves the read loop; the outer loop sends the next poll at once, with the new id.
            break;
          }
          try{Thread.sleep(1000);}catch(Exception ee){
            ee.printStackTrace();
          }
        }
      }
    } catch (JSchException e) {
      // Any error ends the endless loop, and finally closes the session.
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if(session != null) {
        session.disconnect();
      }
    }
    
    
    
    
  }

  
}
