package com.ralvinix.omcfg.guiutil;

import javax.swing.JTextField;

/**
 * Text field that shows one parameter.
 */
public class GuiUtilTextField extends JTextField {
}
