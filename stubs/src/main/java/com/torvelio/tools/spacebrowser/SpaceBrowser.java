/*
 * Stand-in for the space browser, as far as it shows an error to the user: in a dialog when there
 * is a display, else on standard error (served by no registry).
 */
package com.torvelio.tools.spacebrowser;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class SpaceBrowser {

    public static void showException(String message, Throwable error) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("Space browser error: " + message);
            error.printStackTrace();
        } else {
            JOptionPane.showMessageDialog(null, message, "Space Browser Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
