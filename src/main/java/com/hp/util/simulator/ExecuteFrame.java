/*
 * Window with a command field at the top and one labelled, scrolling text area per simulator. The
 * constructor builds and shows the window, listens to the field, then calls starter on each
 * simulator with itself as consumer. Pressing Enter sends the field's text to every simulator
 * through execute. Output that comes back through consume is appended to the sender's area.
 */
package com.hp.util.simulator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

// Sends a typed command to every simulator and shows each one's output
public class ExecuteFrame extends JFrame implements ActionListener, StringConsumer {

    /**
     * Maps each simulator to its own area; consume uses it to route output by sender.
     */
    private final Map<SimulatorThread, JTextArea> areas;
    private final Collection<SimulatorThread> simulators;
    private final JTextField cmd;

    public ExecuteFrame(Collection<SimulatorThread> simulators) throws HeadlessException {
        this.simulators = simulators;
        getContentPane().setLayout(new BorderLayout());
        JPanel top = new JPanel();
        JPanel center = new JPanel();
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        top.setLayout(new GridLayout(1,1));
        cmd = new JTextField();
        top.add(cmd);
        center.setLayout(new GridLayout(simulators.size(),1));
        areas = new HashMap<SimulatorThread,JTextArea>();
        for (SimulatorThread simulator : simulators) {
            JPanel each = new JPanel();
            each.setLayout(new BorderLayout());
            each.add(new JLabel(simulator.baseName), BorderLayout.WEST);
            JTextArea area = new JTextArea();
            JScrollPane scroller = new JScrollPane(area);
            each.add(scroller, BorderLayout.CENTER);
            center.add(each);
            areas.put(simulator, area);
            DefaultCaret caret = (DefaultCaret)area.getCaret();
            // ALWAYS_UPDATE moves the caret on every append, even one made outside the event
            // thread, so the view keeps scrolling to the newest output.
            caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
            scroller.setViewportView(area);
        }

        setSize(1024, 1024);
        setLocationRelativeTo(null);
        setVisible(true);

        cmd.addActionListener(this);

        // Simulators are started only after the window is built, so consume always finds their
        // areas.
        for (SimulatorThread simulator : simulators) {
            simulator.starter(this);
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (SimulatorThread simulator : simulators) {
            // Every simulator gets the same text; the field is cleared only after all of them have
            // it.
            String text = cmd.getText();
            simulator.execute(text, this);
        }
        cmd.setText("");
    }

    @Override
	public void consume(SimulatorThread st, String msg) {
        // st must be one of the simulators passed to the constructor; otherwise get returns null
        // and append throws.
        JTextArea jTextArea = areas.get(st);
        jTextArea.append(msg);
	}

}
