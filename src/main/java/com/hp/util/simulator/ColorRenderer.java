/*
 * Table cell renderer that returns itself, one opaque label, for every cell, resetting its
 * background from the column and text on each call. Only String values in columns 4 to 8 get
 * status colors. Non-String values get white. A String in any other column keeps the background
 * left by the previous cell.
 */
package com.hp.util.simulator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

// Colors table cells according to the simulator status they show
public class ColorRenderer extends JLabel implements TableCellRenderer {
    private final boolean isBordered;

    public ColorRenderer(boolean isBordered) {
        this.isBordered = isBordered;
        // Must do this so that background colors show up.
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        if(value instanceof String) {
            String s = (String)value;
            // Matching uses exact equality, so text that merely begins with the up-and-running
            // phrase stays white.
            if(column == 5) {
                if (s.equals(SimulatorConfig.SYSTEM_IS_UP_AND_RUNNING_FROM)) {
                    setBackground(Color.GREEN);
                }
                else if (s.equals(SimulatorConfig.CANNOT_REACH_TOC_QUORUM)) {
                    setBackground(Color.RED);
                }
                else
                    setBackground(Color.WHITE);
            }

            else if(column == 4) {
                // Green only for the fully online and integrated text; any other string is red.
                if (s.equals(SimulatorConfig.ONLINE_0X03_INTEGRATED_0X03)) {
                    setBackground(Color.GREEN);
                }
                else if(s == null)
                    setBackground(Color.WHITE);
                else
                    setBackground(Color.RED);
            }

            else if(column == 6) {

                // Red only for the exact text "123456".
                if(s.equals("123456"))
                    setBackground(Color.RED);
                else
                    setBackground(Color.GREEN);
            }

            else if(column == 7) {
                if(s.equals("FAIL"))
                    setBackground(Color.RED);
                else
                    setBackground(Color.GREEN);
            }

            else if(column == 8) {
                // Red only for exactly "1"; any other text, including "0", is green.
                if(s.equals("1"))
                    setBackground(Color.RED);
                else
                    setBackground(Color.GREEN);
            }
        }
        else
            setBackground(Color.white);

        // value + "" uses toString; a null value clears the text.
        if(value != null)
            setText(value + "");
        else
            setText(null);

        // The same instance paints every cell, so each call must set both the background and the
        // text.
        return this;
    }
}
