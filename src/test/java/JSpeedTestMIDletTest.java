/*
 * Drives the speed-test MIDlet headlessly through MicroEmulator, reading and writing its form by
 * item index: 0 is the status, 2 the results and 3 the URL field. Each test instance starts with a
 * fresh null form, which launch fills by polling the display. The speed test serves a local HTTP
 * file and checks the result text and request count. Separate tests cover the Exit command and the
 * unit and rounding rules of formatBytes.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

public class JSpeedTestMIDletTest
{
  private DisplayAccess display;
  private Form form;
  private final AtomicInteger requests = new AtomicInteger();

  @Before
  public void launch() throws Exception {
    // The running MIDlet persists across test instances, so it is relaunched only when absent,
    // such as after the exit test.
    if (!(MIDletBridge.getCurrentMIDlet() instanceof JSpeedTestMIDlet)) {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "JSpeedTestMIDlet"});
    }
    // Polls at most 100 times at 50 ms, about 5 s; if no Form appears, form stays null and each
    // test then fails on it.
    for (int i = 0; i < 100 && form == null; i++) {
      Thread.sleep(50);
      display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      if (display != null && display.getCurrent() instanceof Form) {
        form = (Form)display.getCurrent();
      }
    }
  }

  /**
   * Returns null when no current command has the label, which the form test uses to check that
   * Start and Exit exist.
   */
  private Command command(String label) {
    for (Object ui : display.getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI)ui).getCommand();
      if (c.getLabel().equals(label)) {
        return c;
      }
    }
    return null;
  }

  private String status() {
    return ((StringItem)form.get(0)).getText();
  }

  private String start(String url) throws Exception {
    ((TextField)form.get(3)).setString(url);
    display.commandAction(command("Start"), form);
    // Waits at most 200 polls, about 10 s, for either final status, then returns the results text
    // whether or not one was reached.
    for (int i = 0; i < 200 && !status().equals("Done") && !status().equals("Undefined URL"); i++) {
      Thread.sleep(50);
    }
    return ((StringItem)form.get(2)).getText();
  }

  @Test
  public void launchShowsForm() {
    assertEquals("JSpeedTest", form.getTitle());
    assertEquals("http://speedtest.example/a.txt", ((TextField)form.get(3)).getString());
    assertNotNull(command("Start"));
    assertNotNull(command("Exit"));
  }

  @Test
  public void speedTestShowsResults() throws Exception {
    final byte[] body = new byte[5000];
    // Port 0 lets the system choose a free port, read back below to build the base URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
      }
      boolean found = exchange.getRequestURI().getPath().equals("/a.txt");
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      exchange.getResponseBody().write(found ? body : new byte[0]);
      exchange.close();
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      ((TextField)form.get(3)).setString(base + "/a.txt");
      display.commandAction(command("Start"), form);
      String result = start(base + "/a.txt");
      assertEquals("Done", status());
      assertEquals(1, requests.get());
      assertTrue(result, result.startsWith("Results: Downloaded " + JSpeedTestMIDlet.formatBytes(body.length) + " for "));
      assertTrue(result, result.contains("Average speed: "));

      assertTrue(start(base + "/missing.txt").startsWith("Results: Failed: "));

      // Resetting the count checks that an empty URL is rejected without contacting the server.
      requests.set(0);
      start("");
      assertEquals("Undefined URL", status());
      assertEquals(0, requests.get());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void exitDestroysMIDlet() throws Exception {
    display.commandAction(command("Exit"), form);
    // Polls up to about 5 s for the bridge to stop reporting this MIDlet as current.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof JSpeedTestMIDlet; i++) {
      Thread.sleep(50);
    }
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof JSpeedTestMIDlet);
  }

  @Test
  public void formatBytesPicksUnitAndRoundsHalfUp() {
    assertEquals("1023 bytes", JSpeedTestMIDlet.formatBytes(1023));
    assertEquals("1.0 Kbytes", JSpeedTestMIDlet.formatBytes(1024));
    assertEquals("1.0 Mbytes", JSpeedTestMIDlet.formatBytes(1048576));
    // 1152/1024 is 1.125, which rounds half up to 1.13, while 1151/1024 is about 1.124, which
    // gives 1.12.
    assertEquals("1.13 Kbytes", JSpeedTestMIDlet.formatBytes(1152));
    assertEquals("1.12 Kbytes", JSpeedTestMIDlet.formatBytes(1151));
  }
}
