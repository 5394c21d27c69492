package com.ralvinix.omcfg.rfpcfg;

import com.ralvinix.omcfg.GuiInfoConsole;

/**
 * Reports on the event queue that an operation for an RFP failed: it could not be registered, or
 * got no answer.
 */
public class NetworkEventSynchronizer implements Runnable {

  private final String mac;
  private final int op;

  /**
   * Constructor
   * @param op 5 config, 7 reset, 9 cookie, 10 factory reset
   */
  public NetworkEventSynchronizer(String mac, int op) {
    this.mac = mac;
    this.op = op;
  }

  /**
   * Method run
   */
  @Override
  public void run() {
    String name = op == 5 ? "config" : op == 7 ? "reset" : op == 9 ? "cookie request" : op == 10 ? "factory reset" : "operation " + op;
    GuiInfoConsole.showError("error: " + name + " for " + mac + " failed");
  }
}
